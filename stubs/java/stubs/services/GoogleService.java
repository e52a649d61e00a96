// Stand-in for Google's sign-in and YouTube, a part of the services stand-in: a plain sign-in (no
// real OAuth security): the consent page sends the browser on to the redirect_uri with a new code,
// the token address trades each code once for a new access token, the channel address answers the
// channel's name for a known token (401 otherwise), the upload address keeps the video of a
// multipart upload with its metadata in the data dir's folder youtube/ and answers its new id.
package stubs.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class GoogleService {

    /** The name of the one channel every sign-in connects. */
    static final String CHANNEL_NAME = "Stand-in Channel";

    static void register(Services services) {
        File folder = new File(services.dataDir, "youtube");
        folder.mkdirs();
        Set<String> codes = ConcurrentHashMap.newKeySet();
        Set<String> tokens = ConcurrentHashMap.newKeySet();

        services.https.createContext("/o/oauth2/auth", exchange -> consent(exchange, codes));
        services.https.createContext("/o/oauth2/token", exchange -> token(exchange, codes, tokens));
        services.https.createContext("/youtube/v3/channels", exchange -> channels(exchange, tokens));
        services.https.createContext("/upload/youtube/v3/videos", exchange -> upload(exchange, tokens, folder));
    }

    /** Signs in at once and sends the browser on to the redirect_uri with a new code. */
    private static void consent(HttpExchange exchange, Set<String> codes) throws IOException {
        String redirect = Services.query(exchange).get("redirect_uri");
        if (redirect == null) {
            Services.send(exchange, 400, "text/plain", "redirect_uri missing");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.add(code);
        Services.redirect(exchange, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
    }

    /** Trades a code given out by the consent page, once, for a new access token. */
    private static void token(HttpExchange exchange, Set<String> codes, Set<String> tokens) throws IOException {
        Map<String, String> form = Services.fields(Services.read(exchange));
        if (!"authorization_code".equals(form.get("grant_type")) || !codes.remove(form.get("code"))) {
            Services.send(exchange, 400, "application/json", new JSONObject().put("error", "invalid_grant").toString());
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JSONObject answer = new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
        Services.send(exchange, 200, "application/json", answer.toString());
    }

    /** The signed-in channel, for a known token. */
    private static void channels(HttpExchange exchange, Set<String> tokens) throws IOException {
        if (!signedIn(exchange, tokens)) {
            return;
        }
        JSONObject channel = new JSONObject().put("kind", "youtube#channel")
                .put("snippet", new JSONObject().put("title", CHANNEL_NAME));
        Services.send(exchange, 200, "application/json", new JSONObject().put("items", new JSONArray().put(channel)).toString());
    }

    /** Keeps the video part as youtube/<id>.mp4 and the JSON part as youtube/<id>.json. */
    private static void upload(HttpExchange exchange, Set<String> tokens, File folder) throws IOException {
        if (!signedIn(exchange, tokens)) {
            return;
        }
        JSONObject metadata = null;
        byte[] video = null;
        try {
            MimeMultipart parts = Services.multipart(exchange);
            for (int i = 0; i < parts.getCount(); i++) {
                BodyPart part = parts.getBodyPart(i);
                try (InputStream in = part.getInputStream()) {
                    if (part.isMimeType("application/json")) {
                        metadata = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } else if (part.isMimeType("video/*")) {
                        video = in.readAllBytes();
                    }
                }
            }
        } catch (Exception e) {
            Services.send(exchange, 400, "text/plain", "multipart upload expected");
            return;
        }
        if (metadata == null || video == null) {
            Services.send(exchange, 400, "text/plain", "metadata and video parts expected");
            return;
        }

        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
        Files.write(new File(folder, id + ".mp4").toPath(), video);
        Files.writeString(new File(folder, id + ".json").toPath(), metadata.toString(2), StandardCharsets.UTF_8);
        System.out.println("youtube: kept video " + id + " (" + video.length + " bytes): " + metadata);
        Services.send(exchange, 200, "application/json", metadata.put("kind", "youtube#video").put("id", id).toString());
    }

    /** True for a known Bearer token; answers 401 otherwise. */
    private static boolean signedIn(HttpExchange exchange, Set<String> tokens) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (authorization.startsWith("Bearer ") && tokens.contains(authorization.substring("Bearer ".length()))) {
            return true;
        }
        exchange.getRequestBody().close();
        Services.send(exchange, 401, "application/json", new JSONObject().put("error", "invalid_token").toString());
        return false;
    }
}
