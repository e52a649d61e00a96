// Stand-in for Dropbox (the web authorisation and the API v1 calls of the Dropbox SDK 1), a part of
// the services stand-in. Its one account is the person at this machine (display name user.name).
// Visiting the authorisation page allows access for that request token; access tokens are kept in
// the data dir's dropbox-access-tokens.properties and put files in dropbox/<uid>/, whose shared
// links are https://www.dropbox.com/s/<uid>/<path>. Tokens are checked (OAuth 1 PLAINTEXT: the
// token and its secret), nothing more.
package stubs.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class DropboxService {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String displayName = System.getProperty("user.name");
    private final String uid = String.valueOf(displayName.hashCode() & 0x7fffffff);
    private final File accountFolder;
    private final File accessTokens;
    /** Request token keys to their secrets, and the keys the person allowed. */
    private final Map<String, String> requestSecrets = new ConcurrentHashMap<>();
    private final Set<String> allowed = ConcurrentHashMap.newKeySet();

    private DropboxService(File dataDir) {
        accountFolder = new File(new File(dataDir, "dropbox"), uid);
        accessTokens = new File(dataDir, "dropbox-access-tokens.properties");
        accountFolder.mkdirs();
    }

    static void register(Services services) {
        DropboxService dropbox = new DropboxService(services.dataDir);

        services.https.createContext("/1/oauth/request_token", dropbox::requestToken);
        services.https.createContext("/1/oauth/authorize", dropbox::authorize);
        services.https.createContext("/1/oauth/access_token", dropbox::accessToken);
        services.https.createContext("/1/account/info", dropbox::accountInfo);
        services.https.createContext("/1/files_put/", dropbox::putFile);
        services.https.createContext("/1/shares/", dropbox::share);
    }

    private void requestToken(HttpExchange exchange) throws IOException {
        String key = newToken();
        String secret = newToken();
        requestSecrets.put(key, secret);
        Services.send(exchange, 200, "text/plain", "oauth_token_secret=" + secret + "&oauth_token=" + key);
    }

    /** The page the person opens in the browser: visiting it allows access for the request token. */
    private void authorize(HttpExchange exchange) throws IOException {
        String key = Services.query(exchange).get("oauth_token");
        if (key == null || !requestSecrets.containsKey(key)) {
            Services.send(exchange, 404, "text/html; charset=utf-8", "<html><body>Unknown request token</body></html>");
            return;
        }
        allowed.add(key);
        System.out.println("dropbox: access allowed for request token " + key);
        Services.send(exchange, 200, "text/html; charset=utf-8",
                "<html><body>The app can now reach the Dropbox of " + displayName + ".</body></html>");
    }

    /** Trades an allowed request token for an access token; 401 before it was allowed. */
    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = oauth(exchange);
        String key = oauth.get("oauth_token");
        String secret = key == null ? null : requestSecrets.get(key);
        if (secret == null || !secret.equals(tokenSecret(oauth)) || !allowed.contains(key)) {
            Services.send(exchange, 401, "text/plain", "request token not allowed");
            return;
        }
        requestSecrets.remove(key);
        allowed.remove(key);

        String accessKey = newToken();
        String accessSecret = newToken();
        synchronized (this) {
            Properties tokens = loadAccessTokens();
            tokens.setProperty(accessKey, accessSecret);
            try (OutputStream out = new FileOutputStream(accessTokens)) {
                tokens.store(out, "Dropbox stand-in access tokens: key=secret");
            }
        }
        Services.send(exchange, 200, "text/plain",
                "oauth_token_secret=" + accessSecret + "&oauth_token=" + accessKey);
    }

    private void accountInfo(HttpExchange exchange) throws IOException {
        if (isLinked(exchange)) {
            Services.send(exchange, 200, "application/json",
                    new JSONObject().put("display_name", displayName).toString());
        }
    }

    /** Keeps the body at the path in the account's folder, replacing any file there. */
    private void putFile(HttpExchange exchange) throws IOException {
        if (!isLinked(exchange)) {
            return;
        }
        String path = pathAfterRoot(exchange, "/1/files_put/");
        File file = new File(accountFolder, path);
        file.getParentFile().mkdirs();
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("dropbox: put " + file.getAbsolutePath());
        Services.send(exchange, 200, "application/json",
                new JSONObject().put("path", path).put("bytes", file.length()).toString());
    }

    private void share(HttpExchange exchange) throws IOException {
        if (!isLinked(exchange)) {
            return;
        }
        String path = pathAfterRoot(exchange, "/1/shares/");
        if (!new File(accountFolder, path).isFile()) {
            Services.send(exchange, 404, "application/json", new JSONObject().put("error", "Path not found").toString());
            return;
        }
        try {
            String url = new URI("https", "www.dropbox.com", "/s/" + uid + path, null).toASCIIString();
            Services.send(exchange, 200, "application/json", new JSONObject().put("url", url).toString());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The path under the root ("dropbox" or "sandbox") that follows the context, with a leading slash. */
    private static String pathAfterRoot(HttpExchange exchange, String context) {
        String rest = exchange.getRequestURI().getPath().substring(context.length());
        return rest.substring(rest.indexOf('/'));
    }

    /** Answers 401 unless the call is signed with a known access token and its secret. */
    private boolean isLinked(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = oauth(exchange);
        String key = oauth.get("oauth_token");
        String secret;
        synchronized (this) {
            secret = key == null ? null : loadAccessTokens().getProperty(key);
        }
        if (secret == null || !secret.equals(tokenSecret(oauth))) {
            Services.send(exchange, 401, "application/json", new JSONObject().put("error", "Unauthorized").toString());
            return false;
        }
        return true;
    }

    private Properties loadAccessTokens() throws IOException {
        Properties tokens = new Properties();
        if (accessTokens.exists()) {
            try (InputStream in = new FileInputStream(accessTokens)) {
                tokens.load(in);
            }
        }
        return tokens;
    }

    /** The OAuth parameters of the Authorization header, decoded. */
    private static Map<String, String> oauth(HttpExchange exchange) {
        Map<String, String> params = new ConcurrentHashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher matcher = OAUTH_PARAM.matcher(header);
            while (matcher.find()) {
                params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The PLAINTEXT signature is the app secret and the token secret joined by "&". */
    private static String tokenSecret(Map<String, String> oauth) {
        String signature = oauth.getOrDefault("oauth_signature", "");
        return signature.substring(signature.indexOf('&') + 1);
    }

    private static String newToken() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
