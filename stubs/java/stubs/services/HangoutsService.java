// Stand-in for the app server's Hangouts connect page and token address and for Google's token
// revoke address, a part of the services stand-in: a plain sign-in. The connect page (HTTPS on
// 10083) links the Skype id to a new Google token, the get-token address hands the token linked to
// a Skype id, and the revoke address forgets a token.
package stubs.services;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.ralrino.Constant;
import com.sun.net.httpserver.HttpExchange;

class HangoutsService {

    /** Google tokens by Skype id. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    static void register(Services services) {
        String app = "/" + Constant.SERVER_APP_NAME + "/hangouts";

        services.hangoutsHttps.createContext(app + "/connect", HangoutsService::connect);
        services.tokens(app + "/token/get/", tokens);
        services.https.createContext("/o/oauth2/revoke", HangoutsService::revoke);
    }

    private static void connect(HttpExchange exchange) throws IOException {
        String skypeId = Services.query(exchange).get("skypeId");
        if (skypeId == null || skypeId.isBlank()) {
            Services.send(exchange, 400, "text/html", "<html><body>No Skype id</body></html>");
            return;
        }
        tokens.put(skypeId, "ya29." + UUID.randomUUID().toString().replace("-", ""));
        Services.send(exchange, 200, "text/html", "<html><body>Hangouts connected, you can close this window</body></html>");
    }

    /** Forgets the token; a token it doesn't know is refused as Google does. */
    private static void revoke(HttpExchange exchange) throws IOException {
        String token = Services.query(exchange).get("token");
        if (token != null && tokens.values().remove(token)) {
            Services.send(exchange, 200, "application/json", "{}");
        } else {
            Services.send(exchange, 400, "application/json",
                    "{\"error\":\"invalid_token\",\"error_description\":\"Token expired or revoked\"}");
        }
    }
}
