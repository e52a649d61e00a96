// Stand-in for Facebook (sign-in dialog, Graph API, logout) and the app server's Facebook token
// addresses, a part of the services stand-in: a plain sign-in with one local user. The dialog
// sends the browser on to the redirect URL with a new code and the state; the app's server turns
// the code into a token kept for that state and hands it at .../facebook/token/get/{state}; /me
// answers the user of a known token; the uploads keep what they get in the data dir's facebook
// folder and answer its id.
package stubs.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;

import com.ralrino.Constant;
import com.sun.net.httpserver.HttpExchange;

class FacebookService {

    static final String USER_ID = "100000000000001";
    static final String USER_NAME = "Stand-in User";

    /** Codes the dialog gave and the tokens they stand for. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Tokens the app's server got, by state. */
    private static final Map<String, String> states = new ConcurrentHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    static void register(Services services) {
        String app = "/" + Constant.SERVER_APP_NAME + "/facebook/token";
        File folder = new File(services.dataDir, "facebook");
        folder.mkdirs();

        services.https.createContext("/dialog/oauth", FacebookService::dialog);
        services.http.createContext(app + "/add/new", FacebookService::addToken);
        services.tokens(app + "/get/", states);
        services.https.createContext("/me", exchange -> graph(exchange, folder));
        services.https.createContext("/logout.php", exchange -> {
            String next = Services.query(exchange).get("next");
            if (next != null) {
                Services.redirect(exchange, next);
            } else {
                Services.send(exchange, 200, "text/html", "<html><body>Logged out</body></html>");
            }
        });
    }

    /** Signs the local user in: a new code stands for a new token; on to the redirect URL. */
    private static void dialog(HttpExchange exchange) throws IOException {
        Map<String, String> query = Services.query(exchange);
        String redirect = query.get("redirect_uri");
        if (redirect == null || query.get("state") == null) {
            Services.send(exchange, 400, "text/plain", "redirect_uri and state are needed");
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, "EAA" + UUID.randomUUID().toString().replace("-", ""));
        Services.redirect(exchange, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
    }

    /** The app's server: turns the code into its token and keeps it for the state. */
    private static void addToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = Services.query(exchange);
        String token = query.get("code") == null ? null : codes.remove(query.get("code"));
        if (token == null || query.get("state") == null) {
            Services.send(exchange, 400, "text/html", "<html><body>Sign-in failed</body></html>");
            return;
        }
        tokens.add(token);
        states.put(query.get("state"), token);
        Services.send(exchange, 200, "text/html", "<html><body>Signed in, you can close this window</body></html>");
    }

    /** /me answers the user; /me/videos, /me/photos and /me/feed keep the post and answer its id. */
    private static void graph(HttpExchange exchange, File folder) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            Map<String, byte[]> fields = "POST".equals(exchange.getRequestMethod())
                    ? multipart(exchange) : new LinkedHashMap<>();
            String token = fields.containsKey("access_token")
                    ? new String(fields.get("access_token"), StandardCharsets.UTF_8)
                    : Services.query(exchange).get("access_token");

            if (token == null || !tokens.contains(token)) {
                JSONObject error = new JSONObject().put("message", "Invalid OAuth access token.")
                        .put("type", "OAuthException").put("code", 190);
                Services.send(exchange, 400, "application/json", new JSONObject().put("error", error).toString());

            } else if ("/me".equals(path)) {
                Services.send(exchange, 200, "application/json",
                        new JSONObject().put("id", USER_ID).put("name", USER_NAME).toString());

            } else if (path.equals("/me/videos") || path.equals("/me/photos") || path.equals("/me/feed")) {
                String id = String.valueOf(ids.incrementAndGet());
                StringBuilder text = new StringBuilder(path + "\n");
                for (Map.Entry<String, byte[]> field : fields.entrySet()) {
                    if (field.getKey().startsWith("source:")) {
                        String name = field.getKey().substring("source:".length());
                        Files.write(new File(folder, id + "-" + new File(name).getName()).toPath(), field.getValue());
                    } else if (!"access_token".equals(field.getKey())) {
                        text.append(field.getKey()).append(": ")
                                .append(new String(field.getValue(), StandardCharsets.UTF_8)).append("\n");
                    }
                }
                Files.writeString(new File(folder, id + ".txt").toPath(), text, StandardCharsets.UTF_8);
                Services.send(exchange, 200, "application/json", new JSONObject().put("id", id).toString());

            } else {
                Services.send(exchange, 404, "application/json", "{\"error\":{\"message\":\"Unknown path\"}}");
            }
        } catch (Exception e) {
            Services.send(exchange, 400, "application/json",
                    new JSONObject().put("error", new JSONObject().put("message", e.toString())).toString());
        }
    }

    /** The fields of a multipart/form-data body; a file field's key is "source:" and its file name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws Exception {
        MimeMultipart parts = Services.multipart(exchange);
        Map<String, byte[]> fields = new LinkedHashMap<>();
        for (int i = 0; i < parts.getCount(); i++) {
            BodyPart part = parts.getBodyPart(i);
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            try (InputStream in = part.getInputStream()) {
                fields.put(part.getFileName() != null ? name + ":" + part.getFileName() : name, in.readAllBytes());
            }
        }
        return fields;
    }
}
