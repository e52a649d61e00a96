// Stand-in for the Dropbox SDK 1 (com.dropbox.client2): the HTTPS calls to the Dropbox API v1,
// signed the OAuth 1 PLAINTEXT way in the Authorization header.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.TokenPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class RESTUtility {

    public static final String API_SERVER = "api.dropbox.com";
    public static final String CONTENT_SERVER = "api-content.dropbox.com";
    public static final String WEB_SERVER = "www.dropbox.com";

    /**
     * Calls https://host/1/path (the path is encoded here) and answers the body of a 200 answer;
     * a 401 (no or unknown token) throws DropboxUnlinkedException, any other status or a failed
     * connection DropboxException.
     */
    public static String request(String method, String host, String path, AppKeyPair app, TokenPair token,
            InputStream body, long length) throws DropboxException {
        try {
            URL url = new URL(new URI("https", host, "/1" + path, null).toASCIIString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", authorization(app, token));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(length);
                try (OutputStream out = connection.getOutputStream()) {
                    IOUtils.copyLarge(body, out);
                }
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new DropboxUnlinkedException();
            }
            if (status != HttpURLConnection.HTTP_OK) {
                // Any other status gives a plain DropboxException holding only the status line,
                // where the SDK throws its DropboxServerException subclass carrying the parsed
                // error body.
                throw new DropboxException(method + " " + host + path + ": " + status + " "
                        + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (IOException | URISyntaxException e) {
            // A failed connection or a bad URI also becomes a plain DropboxException here, where
            // the SDK reports I/O failures with its DropboxIOException subclass.
            throw new DropboxException(e);
        }
    }

    public static Map<String, String> parseAsQueryString(String text) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : text.trim().split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String authorization(AppKeyPair app, TokenPair token) {
        StringBuilder header = new StringBuilder("OAuth oauth_version=\"1.0\", oauth_signature_method=\"PLAINTEXT\"");
        header.append(", oauth_consumer_key=\"").append(encode(app.key)).append('"');
        if (token != null) {
            header.append(", oauth_token=\"").append(encode(token.key)).append('"');
        }
        header.append(", oauth_signature=\"").append(encode(app.secret)).append('&')
                .append(token != null ? encode(token.secret) : "").append('"');
        return header.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
