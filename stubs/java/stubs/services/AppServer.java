// Stand-in for the app's own server, a part of the services stand-in: as a licence server it
// always refuses (check-with-email answers valid false, the logic script is refused), and it
// counts the records registered (data dir file records-registered).
package stubs.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import com.ralrino.Constant;
import com.ralrino.tools.CryptUtil;
import com.sun.net.httpserver.HttpExchange;

class AppServer {

    static void register(Services services) {
        String app = "/" + Constant.SERVER_APP_NAME;
        File counter = new File(services.dataDir, "records-registered");

        services.http.createContext(app + "/check-with-email", exchange -> checkWithEmail(exchange));
        services.http.createContext(app + "/client/logic/",
                exchange -> Services.send(exchange, 404, "text/plain", "no licence logic"));
        services.http.createContext(app + "/records/register", exchange -> registerRecord(exchange, counter));
    }

    /** Refuses every licence: valid false, with the request's time echoed. */
    private static void checkWithEmail(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(CryptUtil.decrypt(Services.read(exchange)));
            System.out.println("licence check: " + request);
            JSONObject answer = new JSONObject().put("valid", false).put("time", request.getLong("time"));
            Services.send(exchange, 200, "text/plain", CryptUtil.encrypt(answer.toString()));
        } catch (Exception e) {
            Services.send(exchange, 400, "text/plain", "bad request: " + e);
        }
    }

    /** Counts one more record and answers the count. */
    private static synchronized void registerRecord(HttpExchange exchange, File counter) throws IOException {
        System.out.println("record registered: " + Services.read(exchange));
        long count = counter.exists() ? Long.parseLong(Files.readString(counter.toPath()).trim()) : 0;
        count++;
        Files.writeString(counter.toPath(), count + "\n", StandardCharsets.UTF_8);
        Services.send(exchange, 200, "text/plain", String.valueOf(count));
    }
}
