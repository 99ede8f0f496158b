/*
 * Stand-in for the CRM server, which can't be had here: a small HTTP server on this machine's
 * loopback that serves what the app calls. Accounts and cabinets come from stubs/crm.json. It
 * mails sign-in codes by printing them, hands out fresh keys, long-polls items, and offers an
 * update package with its SHA-256. Items are added, and keys forgotten, from its standard input
 * (main) or by a test calling addItem and forget.
 */
package pro.opencrm.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrmStandIn {
    public static final int CODE_TRIES = 5;

    public final HttpServer server;
    public final String url;
    public final PrintStream out;
    /** host -> company name */
    public final JSONObject cabinets;
    /** e-mail -> {host: role} */
    public final JSONObject accounts;
    /** key -> {host, role} */
    public final Map<String, String[]> keys = new HashMap<>();
    /** e-mail -> the code last mailed, with its tries left and when it was sent */
    public final Map<String, Object[]> codes = new HashMap<>();
    public final List<JSONObject> items = new ArrayList<>();
    public final SecureRandom random = new SecureRandom();
    /** Seconds before another code may be mailed to the same address. */
    public volatile int resendSeconds = 60;
    /** How long a wait with nothing new is held before its empty answer. */
    public volatile long holdMillis = 3000L;
    public File apk;
    public int apkVersionCode;
    public String apkVersionName;
    private int lastId;

    public CrmStandIn(File data, PrintStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        this.cabinets = json.getJSONObject("cabinets");
        this.accounts = json.getJSONObject("accounts");
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        for (Iterator<String> hosts = cabinets.keys(); hosts.hasNext(); ) {
            String host = hosts.next();
            String role = "";
            for (Iterator<String> emails = accounts.keys(); emails.hasNext() && role.isEmpty(); ) {
                role = accounts.getJSONObject(emails.next()).optString(host);
            }
            String link = "https://" + host + "/login?key=" + newKey(host, role);
            out.println("sign-in link for " + cabinets.getString(host) + ": " + link);
        }
    }

    /**
     * One stand-in per class loader (Robolectric gives each sandbox its own), started on first use
     * and set as the app's server through the opencrm.baseUrl and opencrm.defaultUrl properties.
     */
    public static CrmStandIn shared;

    public static synchronized CrmStandIn forApp() throws Exception {
        if (shared == null) {
            shared = new CrmStandIn(new File("stubs/crm.json"), System.out);
            System.setProperty("opencrm.baseUrl", shared.url);
            System.setProperty("opencrm.defaultUrl", shared.url);
        }
        return shared;
    }

    public synchronized String newKey(String host, String role) {
        StringBuilder key = new StringBuilder();
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 32; i++) {
            key.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        keys.put(key.toString(), new String[]{host, role});
        return key.toString();
    }

    /** The code last mailed to this address, as the mail carries it; null when none is pending. */
    public synchronized String code(String email) {
        Object[] pending = codes.get(email);
        return pending == null ? null : (String) pending[0];
    }

    public synchronized JSONObject addItem(String host, String title, String body, String path) throws JSONException {
        JSONObject item = new JSONObject().put("id", ++lastId).put("host", host).put("title", title).put("body", body)
                .put("url", path).put("at", System.currentTimeMillis() / 1000.0);
        items.add(item);
        out.println("item " + lastId + " for " + host + ": " + title);
        notifyAll();
        return item;
    }

    /** Forgets every key of the cabinet, so that its next call gets 401. */
    public synchronized void forget(String host) {
        keys.values().removeIf(cab -> cab[0].equals(host));
        out.println("keys of " + host + " forgotten");
        notifyAll();
    }

    public synchronized void offerPackage(File file, int versionCode, String versionName) {
        apk = file;
        apkVersionCode = versionCode;
        apkVersionName = versionName;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String key = exchange.getRequestHeaders().getFirst("X-Key");
            String[] cab;
            synchronized (this) {
                cab = key == null ? null : keys.get(key);
            }
            if (path.equals("/api/app/login")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Object[] answer = login(body.optString("email").trim().toLowerCase(Locale.ROOT), body.optString("code"));
                send(exchange, (Integer) answer[0], answer[1].toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.startsWith("/api/crm/") && cab == null) {
                send(exchange, 401, "{\"error\":\"unknown key\"}".getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.equals("/api/crm/boot")) {
                JSONObject boot = new JSONObject().put("salon", new JSONObject().put("name", cabinets.optString(cab[0])))
                        .put("me", new JSONObject().put("role", cab[1]));
                send(exchange, 200, boot.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.equals("/api/crm/app/hello")) {
                send(exchange, 200, new JSONObject().put("after", lastId(cab[0])).toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.equals("/api/crm/app/wait")) {
                String query = exchange.getRequestURI().getQuery();
                long after = Long.parseLong(query == null ? "0" : query.replaceAll(".*after=(-?\\d+).*", "$1"));
                JSONObject answer = waitFor(key, cab[0], after);
                send(exchange, answer == null ? 401 : 200, (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.equals("/app/version.json") && apk != null) {
                JSONObject version = new JSONObject().put("version_code", apkVersionCode).put("version_name", apkVersionName)
                        .put("url", url + "/app/opencrm.apk").put("sha256", sha256(Files.readAllBytes(apk.toPath())));
                send(exchange, 200, version.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.equals("/app/opencrm.apk") && apk != null) {
                send(exchange, 200, Files.readAllBytes(apk.toPath()), "application/vnd.android.package-archive");
            } else if (path.equals("/crm") || path.startsWith("/crm/")) {
                send(exchange, 200, "<!doctype html><meta charset=\"utf-8\"><title>CRM</title><h1>CRM</h1>".getBytes(StandardCharsets.UTF_8), "text/html");
            } else {
                send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            }
        } catch (Exception e) {
            out.println("stand-in: " + e);
            send(exchange, 500, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    /** {status, body} for a code request (no code) or a sign-in with the code. */
    private synchronized Object[] login(String email, String code) throws JSONException {
        Object[] pending = codes.get(email);
        long now = System.currentTimeMillis();
        if (code.isEmpty()) {
            if (pending != null && now - (Long) pending[2] < resendSeconds * 1000L) {
                long wait = ((Long) pending[2] + resendSeconds * 1000L - now + 999) / 1000;
                return new Object[]{429, new JSONObject().put("error", "Код уже отправлен, подождите").put("wait", wait)};
            }
            String fresh = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            codes.put(email, new Object[]{fresh, CODE_TRIES, now});
            out.println("mail to " + email + ": your sign-in code is " + fresh);
            return new Object[]{200, new JSONObject().put("to", email).put("wait", resendSeconds)};
        }
        if (pending == null) {
            return new Object[]{403, new JSONObject().put("error", "Запросите новый код")};
        }
        if (!pending[0].equals(code)) {
            pending[1] = (Integer) pending[1] - 1;
            if ((Integer) pending[1] <= 0) {
                codes.remove(email);
                return new Object[]{403, new JSONObject().put("error", "Попытки закончились, запросите новый код")};
            }
            return new Object[]{400, new JSONObject().put("error", "Неверный код").put("left", pending[1])};
        }
        codes.remove(email);
        JSONArray list = new JSONArray();
        JSONObject roles = accounts.optJSONObject(email);
        for (Iterator<String> hosts = roles == null ? new ArrayList<String>().iterator() : roles.keys(); hosts.hasNext(); ) {
            String host = hosts.next();
            list.put(new JSONObject().put("host", host).put("name", cabinets.optString(host)).put("role", roles.getString(host))
                    .put("key", newKey(host, roles.getString(host))));
        }
        return new Object[]{200, new JSONObject().put("cabinets", list)};
    }

    private synchronized int lastId(String host) {
        int id = 0;
        for (JSONObject item : items) {
            if (item.optString("host").equals(host)) {
                id = item.optInt("id");
            }
        }
        return id;
    }

    /** Items of the host above after, held until one comes or holdMillis pass; null once the key is forgotten. */
    private synchronized JSONObject waitFor(String key, String host, long after) throws JSONException, InterruptedException {
        long deadline = System.currentTimeMillis() + holdMillis;
        while (true) {
            if (!keys.containsKey(key)) {
                return null;
            }
            JSONArray fresh = new JSONArray();
            long last = after;
            for (JSONObject item : items) {
                if (item.optString("host").equals(host) && item.optLong("id") > after) {
                    fresh.put(item);
                    last = item.optLong("id");
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (fresh.length() > 0 || left <= 0) {
                return new JSONObject().put("items", fresh).put("after", last);
            }
            wait(left);
        }
    }

    public static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }

    /** "item <host> <title> | <body>" adds an item; "forget <host>" drops that cabinet's keys. */
    public void command(String line) throws JSONException {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].equals("item") && words.length == 3) {
            String[] text = words[2].split("\\|", 2);
            addItem(words[1], text[0].trim(), text.length > 1 ? text[1].trim() : "", "/crm");
        } else if (words[0].equals("forget") && words.length == 2) {
            forget(words[1]);
        } else {
            out.println("commands: item <host> <title> | <body>; forget <host>");
        }
    }

    public static void main(String[] args) throws Exception {
        CrmStandIn crm = new CrmStandIn(new File(args.length > 0 ? args[0] : "stubs/crm.json"), System.out);
        if (System.getProperty("crm.apk") != null) {
            crm.offerPackage(new File(System.getProperty("crm.apk")), Integer.getInteger("crm.apkVersion", 5), System.getProperty("crm.apkName", ""));
        }
        System.out.println("CRM stand-in at " + crm.url + "; the app reaches it with -Dopencrm.baseUrl=" + crm.url
                + " -Dopencrm.defaultUrl=" + crm.url);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            crm.command(line);
        }
        crm.stop();
    }
}
