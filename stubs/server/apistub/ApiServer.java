/*
 * Stand-in for the app's web API (a server that can't be had here): a small HTTPS server on
 * 127.0.0.1:443 written from the requests the app sends and the answers it reads. Its data
 * (accounts, people with passwords, the client lists) is stubs/api-data.json; its certificate is
 * stubs/server.p12. The app's ".example" host names reach it through stubs/hosts. It issues and
 * checks its own tokens and answers with real PDFs and images.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request goes through handle, which picks an answer by path and method from the fixed file
 * data. Issued tokens and registered printers are kept only in memory and are lost when the
 * process stops. Only the routes handled there exist, and every other path answers 404 with a JSON
 * error.
 */
public class ApiServer {

    private static final String STUBS = System.getProperty("apistub.dir", "stubs");

    private final JSONObject mData;
    /** Issued token -> "account/username". */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final List<JSONObject> mPrinters = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer mServer;

    public ApiServer() throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(STUBS, "api-data.json")), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        new ApiServer().start();
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get(STUBS, "server.p12").toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The printers registered through POST v1/android/brother_printer, oldest first. */
    public List<JSONObject> registeredPrinters() {
        return new ArrayList<>(mPrinters);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            boolean staging = exchange.getRequestHeaders().getFirst("Host").contains(".staging.");
            String account = header(exchange, "X-Account");
            if (path.equals("/v1/authenticate") && method.equals("POST")) {
                JSONObject answer = authenticate(account, header(exchange, "X-Username"), header(exchange, "X-Password"), staging);
                send(exchange, answer != null ? 200 : 401, answer != null ? answer : error("Incorrect username or password"));
            } else if (path.equals("/v1/private/client_ids_names") && method.equals("GET")) {
                if (!isPrivateCaller(exchange, staging)) {
                    send(exchange, 401, error("Not allowed"));
                    return;
                }
                send(exchange, 200, new JSONObject().put("clients", mData.getJSONObject("clients"))
                        .put("excluded_clients", mData.getJSONObject("excluded_clients")));
            } else if (path.equals("/v1/private/branding") && method.equals("GET")) {
                JSONObject client = mData.getJSONObject("accounts").optJSONObject(account);
                if (!isPrivateCaller(exchange, staging) || client == null) {
                    send(exchange, client == null ? 404 : 401, error("Unknown client"));
                    return;
                }
                Object emblem = client.isNull("emblem") ? JSONObject.NULL : new JSONObject().put("sf_128", emblemUrl(exchange, account));
                send(exchange, 200, new JSONObject().put("emblem_images", emblem));
            } else if (path.startsWith("/images/") && method.equals("GET")) {
                JSONObject client = mData.getJSONObject("accounts").optJSONObject(path.substring(8).replace(".png", ""));
                if (client == null || client.isNull("emblem")) {
                    send(exchange, 404, error("No such image"));
                    return;
                }
                send(exchange, 200, "image/png", png(Integer.parseInt(client.getString("emblem"), 16)));
            } else if (path.equals("/v1/android/user") && method.equals("POST")) {
                String who = owner(exchange, account);
                if (who == null) {
                    send(exchange, 401, error("Invalid token"));
                    return;
                }
                String username = who.substring(who.indexOf('/') + 1);
                JSONObject person = personJson(account, username, staging);
                person.put("images", new JSONObject().put("square_100", emblemUrl(exchange, account)));
                send(exchange, 200, new JSONObject().put("account", accountJson(exchange, account)).put("person", person));
            } else if (path.equals("/v1/children/checkin_pdf") && method.equals("GET")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String ids = query.containsKey("attendance_member_id") ? query.get("attendance_member_id") : query.get("uids");
                if (owner(exchange, account) == null || ids == null) {
                    send(exchange, owner(exchange, account) == null ? 401 : 422, error("Invalid request"));
                    return;
                }
                send(exchange, 200, "application/pdf", labels(query.get("session_id"), ids.split(",")));
            } else if (path.equals("/v1/android/brother_printer") && method.equals("POST")) {
                mPrinters.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                send(exchange, 200, new JSONObject().put("registered", true));
            } else {
                send(exchange, 404, error("Not found"));
            }
        } catch (JSONException e) {
            send(exchange, 500, ("{\"error\": \"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Checks a password and answers as POST v1/authenticate does, issuing a new token; null when
     * the account, the person or the password is wrong.
     */
    public JSONObject authenticate(String account, String username, String password, boolean staging) throws JSONException {
        for (int i = 0; i < mData.getJSONArray("people").length(); i++) {
            JSONObject person = mData.getJSONArray("people").getJSONObject(i);
            if (person.getString("account").equals(account) && person.getString("username").equals(username)
                    && person.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                mTokens.put(token, account + "/" + username);
                String expires = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ROOT).format(new Date(System.currentTimeMillis() + 86400000L));
                JSONObject personJson = personJson(account, username, staging)
                        .put("images", new JSONObject().put("thumb", new JSONObject().put("url", "https://api.service.com.example/images/" + account + ".png")));
                return new JSONObject()
                        .put("account", accountJson(null, account).put("id", account))
                        .put("auth", new JSONObject().put("token", token).put("refresh_token", UUID.randomUUID().toString()).put("expires", expires))
                        .put("person", personJson);
            }
        }
        return null;
    }

    private JSONObject personJson(String account, String username, boolean staging) throws JSONException {
        JSONArray people = mData.getJSONArray("people");
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            if (person.getString("account").equals(account) && person.getString("username").equals(username)) {
                return new JSONObject().put("username", username).put("name", person.getString("name"))
                        .put("connect_redirect_uri", "https://" + account + (staging ? ".staging" : "") + ".cydatix.example/connect/sso?user=" + username);
            }
        }
        throw new JSONException("no person " + username);
    }

    private JSONObject accountJson(HttpExchange exchange, String account) throws JSONException {
        JSONObject data = mData.getJSONObject("accounts").getJSONObject(account);
        JSONObject json = new JSONObject().put("name", data.getString("name")).put("url", data.getString("url"))
                .put("colors", data.getJSONObject("colors"));
        if (!data.isNull("emblem")) {
            json.put("emblem", new JSONObject().put("url", emblemUrl(exchange, account)));
        }
        return json;
    }

    private static String emblemUrl(HttpExchange exchange, String account) {
        String host = exchange != null ? exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "") : "api.service.com.example";
        return "https://" + host + "/images/" + account + ".png";
    }

    /** The "account/username" a valid X-Auth token was issued to for this account, else null. */
    private String owner(HttpExchange exchange, String account) {
        String who = mTokens.get(header(exchange, "X-Auth"));
        return who != null && who.startsWith(account + "/") ? who : null;
    }

    /** Private calls carry md5(caller + "+" + salt); the staging host's callers keep ".staging". */
    private boolean isPrivateCaller(HttpExchange exchange, boolean staging) throws JSONException {
        String caller = header(exchange, "X-Account") + (staging ? ".staging" : "");
        return md5(caller + "+" + mData.getString("api_salt")).equals(header(exchange, "X-Auth"));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value != null ? value : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        send(exchange, status, "application/json", body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A PDF with one page per id, each page naming its id and the session. */
    static byte[] labels(String session, String[] ids) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (String id : ids) {
            String text = "BT /F1 18 Tf 20 40 Td (Label " + id.trim() + " - session " + session + ") Tj ET";
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
            kids.append(objects.size() + 1).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 176 82] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (objects.size()) + " 0 R >>");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + ids.length + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A 32 x 32 PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 32; y++) {
            raw.write(0);
            for (int x = 0; x < 32; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[8192];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 32, 0, 0, 0, 32, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        long value = crc.getValue();
        out.write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }
}
