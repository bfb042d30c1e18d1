// Stand-in for the host media server (not the real server), used to run and test the plug-ins:
// the StandInServer's REST answers over HTTP on 127.0.0.1, with the host's session login, for
// service plug-ins that run standalone and reach their host only over HTTP.
package telvabex.catdv.host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves /catdv/api/info and /catdv/api/{version}/{path};jsessionid={id}?{query} through the same
 * routing as StandInServer.callRESTAPI. GET session/key opens a session with its own RSA key pair
 * (public key sent as "modulus:exponent"); GET session?usr=&epwd= logs it in when the name and the
 * decrypted password are the one login this front is given; DELETE session logs off. Any other
 * request without a logged-in session answers status AUTH.
 */
public class StandInHttpFront {
    private final StandInServer server;
    private final String user;
    private final String password;
    private final Map<String, KeyPair> sessions = new ConcurrentHashMap<>();
    private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
    private HttpServer http;

    public StandInHttpFront(StandInServer server, String user, String password) {
        this.server = server;
        this.user = user;
        this.password = password;
    }

    /** Starts serving on 127.0.0.1 at the port (0 for a free one); returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/catdv/api/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath().substring("/catdv/api/".length());
        String sessionID = null;
        int s = path.indexOf(";jsessionid=");
        if (s >= 0) {
            sessionID = path.substring(s + ";jsessionid=".length());
            path = path.substring(0, s);
        }
        if (!path.equals("info")) {
            path = path.substring(path.indexOf('/') + 1);
        }
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            if (path.equals("session/key") && method.equals("GET")) {
                reply = openSession();
            } else if (path.equals("session") && method.equals("GET")) {
                Map<String, String> params = StandInServer.queryParams(query);
                reply = login(sessionID, params.get("usr"), params.get("epwd"));
            } else if (path.equals("session") && method.equals("DELETE")) {
                loggedIn.remove(sessionID);
                sessions.remove(sessionID);
                reply = envelope("OK", "data", true);
            } else if (!path.equals("info") && (sessionID == null || !loggedIn.contains(sessionID))) {
                reply = envelope("AUTH", "errorMessage", "Not logged in");
            } else {
                reply = server.callRESTAPI(method, "/" + path + (query == null ? "" : "?" + query), body);
            }
        } catch (GeneralSecurityException e) {
            reply = envelope("ERROR", "errorMessage", e.toString());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String openSession() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String sessionID = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionID, keys);
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("jsessionid", sessionID);
        data.put("key", key.getModulus() + ":" + key.getPublicExponent());
        return envelope("OK", "data", data);
    }

    /** epwd is the Base64 RSA/ECB/PKCS1Padding cipher text of the password, or "0" for an empty one. */
    private String login(String sessionID, String usr, String epwd) {
        KeyPair keys = sessionID == null ? null : sessions.get(sessionID);
        String given = null;
        try {
            if (keys != null && epwd != null) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                given = epwd.equals("0") ? "" : new String(cipher.doFinal(Base64.getDecoder().decode(epwd)), StandardCharsets.UTF_8);
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            given = null;
        }
        if (given == null || !user.equals(usr) || !password.equals(given)) {
            return envelope("AUTH", "errorMessage", "Invalid user name or password");
        }
        loggedIn.add(sessionID);
        return envelope("OK", "data", Map.of("name", user));
    }

    private static String envelope(String status, String key, Object value) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put(key, value);
        return JSONValue.toJSONString(reply);
    }
}
