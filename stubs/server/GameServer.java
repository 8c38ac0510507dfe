// Stand-in for the game's servers, which cannot be had here: the account server
// (fs-japicore[test].pridera.com.tw, api/v5/...) and the log server (jlogcore[test].pridera.com.tw,
// api/v5/log). A small HTTPS server on 127.0.0.1:443 that the code reaches by its own host names
// through a setting (-Djdk.net.hosts.file, a certificate made at build time and trusted through
// javax.net.ssl.trustStore, the server's key store named by -Dstandin.keystore). It prints each
// request and answers in the SDK's reply format, computed from the request and what it stored.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {

    /** One request as received: the last segment of its path (e.g. "ThirdPartyLogin"), its JSON body and the reply. */
    public static final class Request {
        public final String name;
        public final JSONObject body;
        public JSONObject reply;

        Request(String name, JSONObject body) {
            this.name = name;
            this.body = body;
        }
    }

    private static final class Account {
        final String jbsn;
        String token;
        final List<JSONObject> sources = new ArrayList<>();

        Account(String jbsn) {
            this.jbsn = jbsn;
        }
    }

    private static final char[] PASSWORD = "standin".toCharArray();

    private static HttpsServer server;
    private static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, Account> accountsByJbsn = new HashMap<>();
    private static final Map<String, Account> accountsBySource = new HashMap<>();
    private static final Map<String, JSONObject> trades = new HashMap<>();
    private static final Map<String, String> tradesByOrder = new HashMap<>();

    private GameServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", GameServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Every request received since the JVM started, oldest first. */
    public static List<Request> requests() {
        return requests;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println("stand-in server: " + path + " " + body);
        String name = path.substring(path.lastIndexOf('/') + 1);
        JSONObject reply;
        try {
            Request request = new Request(name, new JSONObject(body));
            synchronized (GameServer.class) {
                reply = answer(name, request.body);
            }
            request.reply = reply;
            requests.add(request);
        } catch (JSONException e) {
            reply = fail(-1, "bad request: " + e.getMessage());
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject answer(String name, JSONObject in) throws JSONException {
        switch (name) {
            case "ThirdPartyLogin":
                return login(in);
            case "ThirdPartyBinding":
                return bind(in);
            case "AccountVerification":
                return verification(in);
            case "FCMToken":
            case "log":
                return ok(null);
            case "GetTradeID":
                return tradeId(in);
            case "AndroidIABRV":
            case "AndroidSubIABRV":
                return verifyReceipt(in);
            case "AndroidConsume":
                return consume(in);
            case "AndroidPromoCode":
                return accountsByJbsn.containsKey(in.getString("JBSN")) ? ok(null) : fail(-2001, "Unknown JBSN");
            default:
                return null;
        }
    }

    /** The account of (SourceType, SourceID), made the first time, logged in with a new token. */
    private static JSONObject login(JSONObject in) throws JSONException {
        String source = in.getInt("SourceType") + ":" + in.getString("SourceID");
        Account account = accountsBySource.get(source);
        if (account == null) {
            account = new Account(String.valueOf(10000001 + accountsByJbsn.size()));
            accountsByJbsn.put(account.jbsn, account);
            link(account, source, in);
        }
        account.token = UUID.randomUUID().toString();
        return ok(sources(account));
    }

    private static JSONObject bind(JSONObject in) throws JSONException {
        Account account = accountsByJbsn.get(in.getString("JBSN"));
        if (account == null) {
            return fail(-2001, "Unknown JBSN");
        }
        String source = in.getInt("SourceType") + ":" + in.getString("SourceID");
        Account owner = accountsBySource.get(source);
        if (owner != null && owner != account) {
            return fail(-2005, "This account is already bound to another player.");
        }
        if (owner == null) {
            link(account, source, in);
        }
        return ok(sources(account));
    }

    private static void link(Account account, String source, JSONObject in) throws JSONException {
        accountsBySource.put(source, account);
        account.sources.add(new JSONObject()
                .put("sourceType", in.getInt("SourceType"))
                .put("sourceID", in.getString("SourceID"))
                .put("eMail", in.getString("Email")));
    }

    private static JSONArray sources(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject source : account.sources) {
            list.put(new JSONObject(source.toString()).put("jbsn", account.jbsn).put("token", account.token));
        }
        return list;
    }

    private static JSONObject verification(JSONObject in) throws JSONException {
        Account account = accountsByJbsn.get(in.getString("JBSN"));
        if (account == null) {
            return fail(-2001, "Unknown JBSN");
        }
        boolean email = false;
        for (JSONObject source : account.sources) {
            email |= !source.getString("eMail").isEmpty();
        }
        return ok(new JSONObject().put("mIsEmailVerification", email).put("isMobilePhoneVerification", false));
    }

    /** A new trade for the account's game order; a game order already traded keeps its trade. */
    private static JSONObject tradeId(JSONObject in) throws JSONException {
        if (!accountsByJbsn.containsKey(in.getString("JBSN"))) {
            return fail(-2001, "Unknown JBSN");
        }
        String order = in.getString("JBSN") + ":" + in.getString("GameOrderID");
        String tradeId = tradesByOrder.get(order);
        if (tradeId == null) {
            tradeId = "T" + (100001 + trades.size());
            trades.put(tradeId, in);
            tradesByOrder.put(order, tradeId);
        }
        return ok(new JSONObject().put("tradeID", tradeId));
    }

    /** Delivers a known trade of that game order once, answering the payload given at GetTradeID. */
    private static JSONObject verifyReceipt(JSONObject in) throws JSONException {
        JSONObject trade = trades.get(in.getString("TradeID"));
        if (trade == null || !trade.getString("GameOrderID").equals(in.getString("GameOrderID"))) {
            return fail(-1101, "Unknown trade");
        }
        if (trade.optBoolean("delivered")) {
            return fail(-1102, "Trade already delivered");
        }
        trade.put("delivered", true);
        return ok(new JSONObject().put("payload", trade.getString("Payload")));
    }

    /** Consumes an owned purchase whose obfuscated profile id names a known trade. */
    private static JSONObject consume(JSONObject in) throws JSONException {
        String tradeId = new JSONObject(in.getString("PurchaseInfo")).optString("obfuscatedProfileId");
        return trades.containsKey(tradeId) ? ok(null) : fail(-1101, "Unknown trade");
    }

    private static JSONObject ok(Object data) throws JSONException {
        JSONObject reply = new JSONObject().put("resultCode", 1).put("resultMessage", "OK");
        return data == null ? reply : reply.put("resultData", data);
    }

    private static JSONObject fail(int code, String message) {
        try {
            return new JSONObject().put("resultCode", code).put("resultMessage", message).put("resultData", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
