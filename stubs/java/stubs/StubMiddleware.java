// The stub middleware: a small working stand-in for the IPTV provider's server, on this machine only.
// HTTPS 443: the /android/rpc/* calls, the shop and the images; HTTP 80: tickets, subtitles and the
// WAV streams; the binary TLS socket on 8043 (BinarySocket). Its catalogue is in stubs/data.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the provider's middleware, serving the app from the data files in stubs/data and
 * keeping what customers change (settings, sessions, purchases) in memory while it runs.
 * Billing stays unpaid unless test code calls setPaid or addValidPrepaidCard.
 */
public class StubMiddleware {
    static final String HOST = "localhost";
    static final int BINARY_PORT = 8043;
    static final int NOT_FOUND = 262209, NOT_PAID = 262188, SESSION_LIMIT = 262190;
    static final File DIR = new File("stubs");

    /** One element of the data files: its attributes, and "@in", the id or login of the element around it. */
    static final class Row extends HashMap<String, String> {
        String a(String key) { return getOrDefault(key, ""); }
        long n(String key) { return a(key).isEmpty() ? 0 : Long.parseLong(a(key)); }
    }

    static final Map<String, List<Row>> data = new HashMap<>();
    static final Map<String, String> certs = new ConcurrentHashMap<>();    // issued certificate -> login
    static final Map<String, Map<String, String>> settings = new ConcurrentHashMap<>();
    static final Map<String, Map<String, Long>> sessions = new ConcurrentHashMap<>();
    static final Set<String> bought = ConcurrentHashMap.newKeySet();       // "login/code"
    static final Map<String, Double> cards = new ConcurrentHashMap<>();    // "series/number/pin" -> value
    static final Map<String, List<String[]>> topUps = new ConcurrentHashMap<>(); // login -> {date, amount, text}
    static final List<Map<String, Integer>> orders = new CopyOnWriteArrayList<>();
    static volatile boolean paid;
    static boolean started;
    static final SecureRandom RANDOM = new SecureRandom();

    /** The copy of this class on the JVM's class path: Robolectric loads test classes anew in its sandbox. */
    static final Class<?> HOME = home();

    static Class<?> home() {
        try {
            return Class.forName(StubMiddleware.class.getName(), false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StubMiddleware.class;
        }
    }

    /** Runs the named public method in HOME when this is another copy (so one server serves the JVM); else null. */
    static Object[] inHome(String name, Object... args) throws Exception {
        if (HOME == StubMiddleware.class) return null;
        for (Method m : HOME.getMethods())
            if (m.getName().equals(name)) return new Object[] { m.invoke(null, args) };
        throw new NoSuchMethodException(name);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub middleware: https://" + HOST + ":443, http://" + HOST + ":80, binary " + HOST + ":" + BINARY_PORT);
        Thread.currentThread().join();
    }

    /** Starts the stub once per JVM (tests call it freely); later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (inHome("start") != null || started) return;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        File[] files = new File(DIR, "data").listFiles((d, n) -> n.endsWith(".xml"));
        Arrays.sort(files);
        for (File f : files) {
            NodeList all = dbf.newDocumentBuilder().parse(f).getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                Row row = new Row();
                NamedNodeMap attrs = e.getAttributes();
                for (int j = 0; j < attrs.getLength(); j++) row.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
                Element up = e.getParentNode() instanceof Element ? (Element) e.getParentNode() : null;
                row.put("@in", up == null ? "" : up.getAttribute("id") + up.getAttribute("login"));
                data.computeIfAbsent(e.getTagName(), k -> new ArrayList<>()).add(row);
            }
        }
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "keys/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        // Any client certificate passes the handshake; customer() knows only the ones activate-user issued.
        X509TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        // The default provider: under Robolectric that is Conscrypt, as the JDK's own TLS fails to initialise there.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, null);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress(local, 80), 0), https }) {
            server.createContext("/", StubMiddleware::handle);
            server.setExecutor(Executors.newCachedThreadPool(BinarySocket::daemon));
            server.start();
        }
        BinarySocket.listen(ssl, local, BINARY_PORT);
        started = true;
    }

    /** Test hook: makes movie buys and shop orders paid (true) or unpaid again (false). */
    public static void setPaid(boolean isPaid) throws Exception {
        if (inHome("setPaid", isPaid) == null) paid = isPaid;
    }

    /** Test hook: a prepaid card that activate-prepaid-card then accepts once, adding value to the balance. */
    public static void addValidPrepaidCard(long series, long number, long pin, double value) throws Exception {
        if (inHome("addValidPrepaidCard", series, number, pin, value) == null) cards.put(series + "/" + number + "/" + pin, value);
    }

    /** Test hook: the paid shop orders recorded so far, each item uri -> quantity in order. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Integer>> orders() throws Exception {
        Object[] r = inHome("orders");
        return r != null ? (List<Map<String, Integer>>) r[0] : new ArrayList<>(orders);
    }

    /** Test hook: back to the data files' state (certificates issued stay valid), and unpaid. */
    public static void reset() throws Exception {
        if (inHome("reset") != null) return;
        paid = false;
        for (Map<?, ?> m : Arrays.asList(settings, sessions, cards, topUps)) m.clear();
        bought.clear();
        orders.clear();
    }

    static List<Row> all(String tag) { return data.getOrDefault(tag, new ArrayList<>()); }

    static Row find(String tag, String key, String value) {
        for (Row r : all(tag)) if (r.a(key).equals(value)) return r;
        return null;
    }

    static List<Row> children(String tag, String parent) {
        List<Row> list = new ArrayList<>();
        for (Row r : all(tag)) if (r.a("@in").equals(parent)) list.add(r);
        return list;
    }

    /** The customer whose certificate, issued by activate-user, the peer presented; null if none. */
    static String customer(SSLSession session) {
        try {
            return certs.get(Base64.getEncoder().encodeToString(session.getPeerCertificates()[0].getEncoded()));
        } catch (Exception e) {
            return null;
        }
    }

    static String p(Map<String, List<String>> q, String key) { return q.containsKey(key) ? q.get(key).get(0) : ""; }

    static String esc(Object v) {
        return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
    }

    /** An XML element with a text value. */
    static String f(String name, Object value) { return "<" + name + ">" + esc(value) + "</" + name + ">"; }

    /** Elements named by pairs (element, data attribute), of the attributes that r has. */
    static String fields(Row r, String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) if (!r.a(pairs[i + 1]).isEmpty()) sb.append(f(pairs[i], r.a(pairs[i + 1])));
        return sb.toString();
    }

    /** XML attributes named by pairs (attribute, value), of the non-empty values. */
    static String attrs(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) if (!pairs[i + 1].isEmpty()) sb.append(' ').append(pairs[i]).append("=\"").append(esc(pairs[i + 1])).append('"');
        return sb.toString();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws Exception {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            Map<String, List<String>> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.computeIfAbsent(URLDecoder.decode(p[0], "UTF-8"), k -> new ArrayList<>()).add(p.length < 2 ? "" : URLDecoder.decode(p[1], "UTF-8"));
            }
            String login = ex instanceof HttpsExchange ? customer(((HttpsExchange) ex).getSSLSession()) : null;
            String reply = null, type = "text/xml";
            if (path.startsWith("/android/rpc/")) {
                String name = path.substring(13);
                if (login == null && !name.equals("activate-user")) {
                    send(ex, 403, "text/plain", "no known client certificate");
                    return;
                }
                reply = rpc(name, q, login);
                if (reply != null) reply = "<reply>" + reply + "</reply>";
            } else if (path.equals("/shop/movies/buy")) {
                if (login == null) {
                    send(ex, 403, "text/plain", "no known client certificate");
                    return;
                }
                reply = buy(login, p(q, "id"));
                type = "application/json";
            } else if (path.startsWith("/shop/")) {
                reply = shop(path.substring(6), q);
                type = path.endsWith(".txt") ? "text/plain" : type;
            } else if (path.matches("/(logos|posters|icons)/\\w+\\.png")) {
                send(ex, 200, "image/png", Media.png(path));
                return;
            } else if (path.matches("/\\w+/[\\w/]+\\.wav")) {
                Row movie = path.startsWith("/vod/") ? find("movie", "code", path.substring(5, path.length() - 4)) : null;
                send(ex, 200, "audio/wav", Media.wav(movie == null ? 10 : (int) movie.n("runtime")));
                return;
            } else if (path.matches("/subtitles/\\d+/\\w+\\.srt")) {
                reply = srt(path.split("/")[2], path.split("/")[3].replace(".srt", ""));
                type = "text/plain";
            }
            if (reply == null) send(ex, 404, "text/plain", "not found");
            else send(ex, 200, type, reply);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    static List<String> planMovies(Row customer) {
        return Arrays.asList(find("plan", "id", customer.a("plan")).a("movies").split(","));
    }

    static boolean mayWatch(String login, String code) {
        return planMovies(find("customer", "login", login)).contains(code) || bought.contains(login + "/" + code);
    }

    /** The stream URL of the OTT TV channel or radio station with that code, for a binary ticket; else null. */
    static String ottUrl(String code) {
        for (String tag : new String[] { "channel", "station" }) {
            Row r = find(tag, "code", code);
            if (r != null && (r.n("flags") & 4) != 0) return r.a("url");
        }
        return null;
    }

    /** The EPG of a channel: {since, duration, show} of each programme inside since..till, within 3 days of now. */
    static List<long[]> programmes(Row channel, long since, long till, long now) {
        List<long[]> list = new ArrayList<>();
        long from = Math.max(since, now - 3 * 86400), to = Math.min(till, now + 3 * 86400);
        for (long h = Math.floorDiv(from, 3600); h * 3600 < to; h++) {
            int parts = (h + channel.n("code")) % 3 == 0 ? 2 : 1;
            for (int i = 0; i < parts; i++) {
                long start = h * 3600 + i * 3600 / parts, duration = 3600 / parts;
                if (start + duration > from && start < to) list.add(new long[] { start, duration, h * 2 + i });
            }
        }
        return list;
    }

    static String rpc(String name, Map<String, List<String>> q, String login) throws Exception {
        Row c = find("customer", "login", login == null ? p(q, "username") : login);
        long now = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder();
        Map<String, String> mine = login == null ? null : settings.computeIfAbsent(login, k -> {
            Map<String, String> m = new ConcurrentHashMap<>();
            for (Row s : children("setting", k)) m.put(s.a("name"), s.a("value"));
            return m;
        });
        switch (name) {
            case "activate-user":
                return c == null || !c.a("password").equals(p(q, "password")) ? f("error_code", NOT_FOUND) : activate(c.a("login"));
            case "get-customer-info":
                return f("login", login) + fields(c, "fio", "fio", "personal_account_id", "account");
            case "get-customer-settings":
                for (Map.Entry<String, String> s : mine.entrySet()) sb.append("<setting>").append(f("name", s.getKey())).append(f("value", s.getValue())).append("</setting>");
                return "<settings>" + sb + "</settings>";
            case "set-customer-setting":
                mine.put(p(q, "name"), p(q, "value"));
                return f("error_code", 0);
            case "get-tv-contents":
            case "get-radio-contents":
                for (Row ch : all(name.equals("get-tv-contents") ? "channel" : "station")) {
                    sb.append("<channel>").append(fields(ch, "media_content_code", "code", "name", "name", "number", "number", "genre_mask", "genre",
                            "service_flags", "flags", "media_groups", "groups")).append(f("logo_url", "/logos/" + ch.a("code") + ".png"));
                    if ((ch.n("flags") & 4) == 0) sb.append(fields(ch, "url", "url"));
                    sb.append("</channel>");
                }
                return "<channels>" + sb + "</channels>";
            case "get-media-groups":
                for (Row g : all("group")) if (g.a("type").equals(p(q, "type")))
                    sb.append("<media_group>").append(fields(g, "id", "id", "group_code", "code", "parent_id", "parent", "name", "name", "type", "type")).append("</media_group>");
                return "<media_groups>" + sb + "</media_groups>";
            case "get-epg": {
                List<String> codes = q.get("mcc[]");
                for (Row ch : all("channel")) if (codes == null || codes.contains(ch.a("code"))) {
                    String[] shows = ch.a("shows").split("\\|");
                    for (long[] pr : programmes(ch, Long.parseLong(p(q, "since")), Long.parseLong(p(q, "till")), now)) {
                        String title = shows[(int) (pr[2] % shows.length)];
                        sb.append("<program>").append(f("media_content_code", ch.a("code"))).append(f("title", title))
                                .append(f("info", title + " on " + ch.a("name") + "\n" + pr[1] / 60 + " min")).append(f("since", pr[0])).append(f("duration", pr[1])).append("</program>");
                    }
                }
                return "<programs>" + sb + "</programs>";
            }
            case "get-vod-contents":
                for (Row m : all("movie")) if (mayWatch(login, m.a("code")))
                    sb.append("<movie>").append(fields(m, "media_content_code", "code", "title", "title", "genre_mask", "genre", "runtime", "runtime"))
                            .append(f("service_type", 6553617)).append(f("since", now - 30 * 86400)).append(f("till", now + 365 * 86400))
                            .append(f("poster_url", "/posters/" + m.a("code") + ".png")).append("</movie>");
                return "<movies>" + sb + "</movies>";
            case "get-vod-ticket": {
                String code = p(q, "media_content_code");
                if (find("movie", "code", code) == null) return f("error_code", NOT_FOUND);
                return mayWatch(login, code) ? f("error_code", 0) + f("link", "/vod/" + code + ".wav") : f("error_code", NOT_PAID);
            }
            case "get-catchup-ticket": {
                Row ch = find("channel", "code", p(q, "media_content_code"));
                long since = Long.parseLong(p(q, "since")), till = Long.parseLong(p(q, "till"));
                if (ch != null && (ch.n("flags") & 2) != 0 && till <= now)
                    for (long[] pr : programmes(ch, since, since + 1, now))
                        if (pr[0] == since && pr[0] + pr[1] == till) return f("url", "http://" + HOST + "/catchup/" + ch.a("code") + "/" + since + ".wav");
                return "";
            }
            case "get-subtitles": {
                Row m = find("movie", "code", p(q, "media_content_code"));
                if (m != null) for (String lang : m.a("subtitles").split(",")) if (!lang.isEmpty())
                    sb.append("<subtitle>").append(f("language", lang)).append(f("url", "/subtitles/" + m.a("code") + "/" + lang + ".srt")).append("</subtitle>");
                return "<subtitles>" + sb + "</subtitles>";
            }
            case "is-movie-bought":
                return f("movie_bought", mayWatch(login, p(q, "media_content_code")) ? 1 : 0) + f("is_required_financial_password", 0) + f("since", 0) + f("till", 0);
            case "content-watching": {
                Map<String, Long> mySessions = sessions.computeIfAbsent(login, k -> new HashMap<>());
                synchronized (mySessions) {
                    long ms = System.currentTimeMillis();
                    mySessions.values().removeIf(t -> ms - t > 120_000);
                    String id = p(q, "id");
                    if (p(q, "action").equals("stop")) mySessions.remove(id);
                    else if (!mySessions.containsKey(id) && mySessions.size() >= c.n("sessions")) return f("error_code", SESSION_LIMIT);
                    else mySessions.put(id, ms);
                }
                return f("error_code", 0);
            }
            case "get-personal-account-info": {
                String cur = " " + c.a("currency");
                double balance = Double.parseDouble(c.a("balance"));
                List<String[]> added = topUps.getOrDefault(login, new ArrayList<>());
                for (int i = added.size() - 1; i >= 0; i--) {
                    balance += Double.parseDouble(added.get(i)[1]);
                    sb.append("<payment>").append(f("date", added.get(i)[0])).append(f("amount", added.get(i)[1] + cur)).append(f("description", added.get(i)[2])).append("</payment>");
                }
                for (Row r : children("payment", login))
                    sb.append("<payment>").append(f("date", now - r.n("days") * 86400)).append(f("amount", r.a("amount") + cur)).append(fields(r, "description", "description")).append("</payment>");
                StringBuilder charges = new StringBuilder();
                for (Row r : children("charge", login))
                    charges.append("<charge>").append(f("date", now - r.n("days") * 86400)).append(f("cost", r.a("cost") + cur)).append(fields(r, "description", "description")).append("</charge>");
                Row plan = find("plan", "id", c.a("plan")), next = find("plan", "id", c.a("next_plan"));
                return fields(c, "id", "account", "state", "state", "access_card_number", "card") + f("balance", String.format(Locale.ROOT, "%.2f", balance) + cur)
                        + f("credit", c.a("credit") + cur) + f("current_tariff_plan", plan.a("name")) + f("current_tariff_plan_id", plan.a("id"))
                        + f("current_tariff_plan_till", c.n("plan_days") == 0 ? 0 : now + c.n("plan_days") * 86400)
                        + (next == null ? "" : f("next_tariff_plan", next.a("name")) + f("next_tariff_plan_id", next.a("id")))
                        + "<charges>" + charges + "</charges><payments>" + sb + "</payments>";
            }
            case "activate-prepaid-card": {
                Double value = cards.remove(p(q, "series_number") + "/" + p(q, "card_number") + "/" + p(q, "pin"));
                if (value == null) return f("error_code", NOT_FOUND);
                topUps.computeIfAbsent(login, k -> new CopyOnWriteArrayList<>())
                        .add(new String[] { "" + now, String.format(Locale.ROOT, "%.2f", value), "Prepaid card " + p(q, "card_number") });
                return f("error_code", 0);
            }
            default:
                return null;
        }
    }

    /** A new RSA key and certificate for the customer, made by the JDK's keytool, as a PKCS12 with one password. */
    static String activate(String login) throws Exception {
        String pass = new BigInteger(80, RANDOM).toString(36);
        File file = File.createTempFile("stub-", ".p12");
        file.delete();
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", login, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + login,
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", pass).redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            byte[] p12 = Files.readAllBytes(file.toPath());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(p12), pass.toCharArray());
            Certificate cert = ks.getCertificate(login);
            certs.put(Base64.getEncoder().encodeToString(cert.getEncoded()), login);
            return f("error_code", 0) + f("password", pass) + f("keystore", Base64.getEncoder().encodeToString(p12));
        } finally {
            file.delete();
        }
    }

    /** The buy-url: JSON, an error object unless test code made billing paid. */
    static String buy(String login, String code) {
        if (find("movie", "code", code) == null) return "{\"error\":{\"code\":" + NOT_FOUND + ",\"message\":\"No such movie\"}}";
        if (!paid) return "{\"error\":{\"code\":" + NOT_PAID + ",\"message\":\"Payment declined\"}}";
        bought.add(login + "/" + code);
        long now = System.currentTimeMillis() / 1000;
        return "{\"since\":" + now + ",\"till\":" + (now + 2 * 86400) + "}";
    }

    static String item(String tag, String name, String uri, String url, Row r, String... more) {
        return "<" + tag + attrs(more) + attrs("name", name, "uri", uri, "url", url, "price", r.a("price"), "currency", r.a("currency"), "price-unit", r.a("unit"), "show-cents", r.a("price").isEmpty() ? "" : "true") + "/>";
    }

    /** The shop under /shop/: catalogues, movie details, descriptions, payment methods and orders. */
    static String shop(String path, Map<String, List<String>> q) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (path.isEmpty()) {
            sb.append("<catalog><category name=\"Movies\" uri=\"shop://movies/\" url=\"movies/index.php?genre=-1\"/>");
            for (Row cat : all("category")) sb.append(item("category", cat.a("name"), "shop://" + cat.a("id") + "/", cat.a("id") + "/index.php", new Row()));
            return sb.append(items("")).append("</catalog>").toString();
        } else if (path.equals("movies/index.php")) {
            long genre = Long.parseLong(p(q, "genre").isEmpty() ? "-1" : p(q, "genre"));
            sb.append("<catalog>");
            for (Row m : all("movie")) if ((m.n("genre") & genre) != 0) {
                String code = m.a("code");
                sb.append(item("movie", m.a("title"), "shop://movies/" + code, "/shop/movies/" + code + ".xml", m, "icon", "/posters/" + code + ".png",
                        "buy-url", "/shop/movies/buy?id=" + code, "media-content-code", code, "genre", m.a("genre"), "media-group-mask", m.a("groups"), "runtime", m.a("runtime")));
            }
            return sb.append("</catalog>").toString();
        } else if (path.matches("movies/\\d+\\.xml")) {
            Row m = find("movie", "code", path.substring(7, path.length() - 4));
            if (m == null) return null;
            return sb.append("<movie>").append(fields(m, "id", "code", "title", "title", "summary", "summary", "slogan", "slogan", "director", "director",
                    "writer", "writer", "star", "star", "storyline", "storyline", "genre_mask", "genre", "rating", "rating"))
                    .append(m.a("trailer").equals("0") ? "" : f("trailer_url", "/trailers/" + m.a("code") + ".wav"))
                    .append(f("poster_url", "/posters/" + m.a("code") + ".png")).append("</movie>").toString();
        } else if (path.matches("items/\\w+\\.txt")) {
            Row it = find("item", "id", path.substring(6, path.length() - 4));
            return it == null ? null : it.a("description");
        } else if (path.matches("\\w+/index.php") && find("category", "id", path.split("/")[0]) != null) {
            return sb.append("<catalog>").append(items(path.split("/")[0])).append("</catalog>").toString();
        } else if (path.equals("payment-methods.xml")) {
            sb.append("<payment_methods>");
            for (Row r : all("payment_method")) sb.append("<payment_method").append(attrs("type", r.a("type"), "name", r.a("name"))).append("/>");
            return sb.append("</payment_methods>").toString();
        } else if (path.equals("new-order")) {
            List<String> uris = q.getOrDefault("uri[]", new ArrayList<>()), counts = q.getOrDefault("quanity[]", new ArrayList<>());
            Map<String, Integer> order = new LinkedHashMap<>();
            boolean valid = find("payment_method", "type", p(q, "payment_method")) != null && !uris.isEmpty() && uris.size() == counts.size();
            for (int i = 0; valid && i < uris.size(); i++) {
                valid = uris.get(i).startsWith("shop://items/") && find("item", "id", uris.get(i).substring(13)) != null && counts.get(i).matches("[1-9]\\d{0,5}");
                if (valid) order.merge(uris.get(i), Integer.parseInt(counts.get(i)), Integer::sum);
            }
            if (valid && paid) orders.add(order);
            return sb.append("<result><order").append(valid && paid ? attrs("id", "" + orders.size(), "status", "ok") : attrs("status", "error")).append("/></result>").toString();
        }
        return null;
    }

    /** Catalogue entries of the shop items directly in the category id ("" for the root). */
    static String items(String category) {
        StringBuilder sb = new StringBuilder();
        for (Row it : children("item", category))
            sb.append(item("item", it.a("name"), "shop://items/" + it.a("id"), "/shop/items/" + it.a("id") + ".txt", it, "icon", "/icons/" + it.a("id") + ".png"));
        return sb.toString();
    }

    /** A subtitle file: a numbered line every 5 seconds of the movie. */
    static String srt(String code, String lang) {
        Row m = find("movie", "code", code);
        if (m == null || !Arrays.asList(m.a("subtitles").split(",")).contains(lang)) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0, s = 1; s + 3 <= m.n("runtime"); i++, s += 5)
            sb.append(String.format(Locale.ROOT, "%d\n00:%02d:%02d,000 --> 00:%02d:%02d,000\n%s (%s) %d\n\n", i + 1, s / 60, s % 60, (s + 3) / 60, (s + 3) % 60, m.a("title"), lang, i + 1));
        return sb.toString();
    }
}
