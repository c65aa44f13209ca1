/*
 * Stand-in for the gate controller (models "0", "2" and "4") that com.miratra.core.XML and the UDP listener talk to.
 * A device is not rebuilt: this is a plain stand-in that lets the app's code run. It plays one controller on a
 * loopback address of its own, announces itself over UDP as UDP.analizaTrama reads it, and answers the HTTP requests
 * that com.miratra.core.XML sends from the state it keeps in memory. JDK only.
 *
 * Run:   java stubs/device/standin/GateDevice.java [options]
 * Tests: GateDevice d = GateDevice.start("--port", "8080", ...); ... d.stop();
 * Options (defaults in brackets):
 *   --address 127.0.0.2   --port 80   --udp-port 8003 (target on 127.0.0.1)   --model 0|2|4 [0]
 *   --udi <10 chars> [sd + last three address bytes]   --name <device name> [Home Gate]
 *   --login admin   --password admin   --user login:password (another user, repeatable)
 *   --doors <count> | "Name[:gate|:front],..." [model 0: Garage,Gate:gate; 2 and 4: Garage]
 *   --firmware <version> [0: 245, 2/4: 130]   --update (a newer release is available)
 *   --ap (access-point mode, not set up yet)   --events <past events per door> [6]   --delay <door move ms> [1000]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

public class GateDevice {

    static class User { String login, pass, email = "", lang = "en", pin = "NO-PIN", type, apicode; }
    static class Event { int id; long time; boolean open; String by; }
    static class Door { String name, serial, apiCode; boolean front, gate, enabled = true, open; int nextId = 1; final List<Event> events = new ArrayList<>(); }
    static class Alert { int id, door; String user, type = "m", openClose = "1", still = "0"; }

    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
    static final DateTimeFormatter UTC_DAY = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter UTC_KEY = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneOffset.UTC);
    static final Set<String> XML_OPS = Set.of("info", "activation", "events", "updatefirmware", "pushregister", "video");
    static final String[][] NETWORKS = {{"HomeWifi", "-61", "3"}, {"Office-2G", "-74", "3"}, {"Cafe Free", "-83", "0"}};

    final String address, model, udi;
    final int port, udpPort, delay;
    String name, ssid, wifiPass = "", remote = "1", support = "0", alexaMode = "0", pushToken = "";
    int firmware, learnPolls = -1, learnState, alertIds, counter;
    boolean ap;
    final List<Integer> releases = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Door> doors = new ArrayList<>();
    final List<Alert> alerts = new ArrayList<>();
    final Random rnd = new Random();
    HttpServer http;
    DatagramSocket udp;
    ScheduledExecutorService timer;
    ExecutorService pool;

    public static void main(String[] args) throws Exception {
        GateDevice d = start(args);
        System.out.println("Gate controller stand-in, model " + d.model + ", UDI " + d.udi + ", at http://" + d.address
                + ":" + d.port + ", announcing to 127.0.0.1:" + d.udpPort);
    }

    public static GateDevice start(String... args) throws IOException {
        GateDevice d = new GateDevice(args);
        d.run();
        return d;
    }

    public GateDevice(String... args) throws IOException {
        Map<String, String> o = new HashMap<>();
        List<String> extra = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String k = args[i];
            if (!k.startsWith("--")) throw new IllegalArgumentException("unknown argument " + k);
            k = k.substring(2);
            String v = k.contains("=") ? k.substring(k.indexOf('=') + 1) : null;
            if (v != null) k = k.substring(0, k.indexOf('='));
            else if (!k.equals("ap") && !k.equals("update")) v = args[++i];
            if (k.equals("user")) extra.add(v); else o.put(k, v == null ? "1" : v);
        }
        address = o.getOrDefault("address", "127.0.0.2");
        byte[] b = InetAddress.getByName(address).getAddress();
        if (b.length != 4 || b[0] != 127) throw new IllegalArgumentException("only loopback addresses: " + address);
        port = Integer.parseInt(o.getOrDefault("port", "80"));
        udpPort = Integer.parseInt(o.getOrDefault("udp-port", "8003"));
        model = o.getOrDefault("model", "0");
        if (!Set.of("0", "2", "4").contains(model)) throw new IllegalArgumentException("model is 0, 2 or 4");
        udi = o.getOrDefault("udi", String.format("sd%08d", ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255)));
        if (udi.length() != 10) throw new IllegalArgumentException("a UDI has 10 characters");
        name = o.getOrDefault("name", "Home Gate");
        delay = Integer.parseInt(o.getOrDefault("delay", "1000"));
        ap = o.containsKey("ap");
        ssid = ap ? "" : NETWORKS[0][0];
        firmware = Integer.parseInt(o.getOrDefault("firmware", model.equals("0") ? "245" : "130"));
        releases.add(firmware - 1);
        releases.add(firmware);
        if (o.containsKey("update")) releases.add(firmware + 1);
        addUser(o.getOrDefault("login", "admin"), o.getOrDefault("password", "admin"), "1");
        users.values().iterator().next().email = "admin@example.org";
        for (String u : extra) addUser(u.substring(0, u.indexOf(':')), u.substring(u.indexOf(':') + 1), "2");
        String spec = o.getOrDefault("doors", model.equals("0") ? "Garage,Gate:gate" : "Garage");
        List<String> names = new ArrayList<>();
        if (spec.matches("\\d+")) for (int i = 1; i <= Integer.parseInt(spec); i++) names.add("Door " + i);
        else names.addAll(Arrays.asList(spec.split(",")));
        for (String n : names.subList(0, Math.min(10, names.size()))) {
            Door d = addDoor(n.replaceAll(":(gate|front)$", "").trim());
            d.gate = n.endsWith(":gate");
            d.front = n.endsWith(":front");
        }
        int past = Integer.parseInt(o.getOrDefault("events", "6"));
        long now = System.currentTimeMillis();
        for (int i = 0; i < doors.size(); i++)
            for (int k = past; k >= 1; k--) addEvent(doors.get(i), k % 2 == 0, users.keySet().iterator().next(), now - k * 9 * 3600_000L - i * 420_000L);
    }

    void run() throws IOException {
        timer = Executors.newScheduledThreadPool(1, r -> { Thread t = new Thread(r, "gate-timer"); t.setDaemon(true); return t; });
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "gate-http"); t.setDaemon(true); return t; });
        udp = new DatagramSocket(new InetSocketAddress(address, 0));
        http = HttpServer.create(new InetSocketAddress(address, port), 16);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        timer.scheduleAtFixedRate(this::announce, 0, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        http.stop(0);
        timer.shutdownNow();
        pool.shutdownNow();
        udp.close();
    }

    // State for tests.
    public synchronized String getPushToken() { return pushToken; }
    public synchronized String getDoorStatus(int i) { return doors.get(i).open ? "opened" : "closed"; }
    public synchronized int getDoorEvents(int i) { return doors.get(i).events.size(); }
    public synchronized String getName() { return name; }
    public synchronized boolean isApMode() { return ap; }
    public synchronized boolean isLearning() { return learnPolls >= 0; }
    public synchronized List<Long> getEventTimes(int i) { List<Long> l = new ArrayList<>(); for (Event e : doors.get(i).events) l.add(e.time); return l; }
    public synchronized boolean checkLogin(String login, String pass) { return auth(Map.of("loginAPP", login, "passAPP", pass)) != null; }
    public synchronized void setDoorEnabled(int i, boolean on) { doors.get(i).enabled = on; }

    // ---- UDP announce: 0xAA, L, name (L-4 bytes), three counter digits, model byte, 10-byte UDI, XOR ----
    void announce() {
        byte[] n;
        synchronized (this) { n = name.getBytes(StandardCharsets.ISO_8859_1); }
        n = Arrays.copyOf(n, Math.min(n.length, 80));
        int l = n.length + 4;
        byte[] f = new byte[l + 13];
        f[0] = (byte) 0xAA;
        f[1] = (byte) l;
        System.arraycopy(n, 0, f, 2, n.length);
        byte[] c = String.valueOf(200 + counter++ % 800).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(c, 0, f, l - 2, 3);
        f[l + 1] = (byte) Integer.parseInt(model);
        System.arraycopy(udi.getBytes(StandardCharsets.ISO_8859_1), 0, f, l + 2, 10);
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        try {
            udp.send(new DatagramPacket(f, f.length, InetAddress.getByName("127.0.0.1"), udpPort));
        } catch (IOException e) {
            System.err.println("announce: " + e);
        }
    }

    // ---- HTTP ----
    void handle(HttpExchange ex) throws IOException {
        String[] r;
        int code = 200;
        try {
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equals(ex.getRequestMethod())) form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            synchronized (this) { r = route(ex.getRequestURI().getPath(), p.getOrDefault("op", ""), p); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new String[]{"text/plain", "error " + e};
            code = 500;
        }
        byte[] body = (r == null ? "not found" : r[1]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r == null ? "text/plain" : r[0]);
        ex.sendResponseHeaders(r == null ? 404 : code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static void form(String s, Map<String, String> m) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    String[] route(String path, String op, Map<String, String> p) {
        if (path.equals("/blank.html")) return new String[]{"text/html", "<html><body></body></html>"};
        if (path.equals("/first_installation.php")) {
            User a = admin();
            if (op.equals("info")) return xml("<error>1</error><errorcode>0</errorcode>" + t("onlyhomekit", "no") + t("name", name)
                    + t("address", udi) + t("login", a.login) + t("pass", a.pass));
            if (op.equals("restart")) { ap = false; return xml("<error>1</error><errorcode>0</errorcode>"); }
            return page("First installation", null);
        }
        User u = auth(p);
        if (path.equals("/") || path.equals("/index.php") && (op.isEmpty() || op.equals("config"))) return page("Configuration", u);
        if (!path.equals("/index.php")) return null;
        if (u == null) return XML_OPS.contains(op)
                ? xml("<error>-1</error><errorcode>11</errorcode>" + t("name", "Wrong user or password"))
                : json("\"error\":\"-1\",\"errorcode\":\"11\",\"name\":\"Wrong user or password\"");
        boolean admin = u.type.equals("1"), key = u.apicode.equals(p.get("apicode"));
        switch (op) {
            case "info": return info();
            case "activation": return activation(door(p.get("opc")), p.get("apicode"), u);
            case "events": return events(door(p.get("opc")), num(p.get("from"), 1), num(p.get("to"), 1));
            case "updatefirmware": {
                int n = Collections.max(releases);
                if (n <= firmware) return xml("<error>-1</error><errorcode>0</errorcode>" + t("name", "No update available"));
                firmware = n;
                return xml("<error>1</error><errorcode>0</errorcode>" + t("name", name));
            }
            case "pushregister": {
                if (p.getOrDefault("token", "").isEmpty()) return xml("<error>-1</error><errorcode>0</errorcode>" + t("name", "No token"));
                pushToken = p.get("token");
                return xml("<error>1</error><errorcode>0</errorcode>" + t("name", name));
            }
            case "firmwarelist": return firmwareList("1".equals(p.get("beta")));
            case "forceupdate": {
                int beta = Collections.max(releases) + 1;
                if (fwId(beta, true).equals(p.get("id"))) { firmware = beta; return ok(); }
                for (int v : releases) if (fwId(v, false).equals(p.get("id"))) { firmware = v; return ok(); }
                return err("-1");
            }
            case "getinfosettings": return settings(u);
            case "getinfoalertssettings": {
                StringBuilder s = new StringBuilder();
                for (Alert a : alerts) if (admin || a.user.equals(u.login))
                    s.append(s.length() > 0 ? "," : "").append("{\"id\":").append(q("" + a.id)).append(",\"name\":").append(q(doors.get(a.door).name))
                            .append(",\"user\":").append(q(a.user)).append(",\"type\":").append(q(a.type)).append(",\"notify_open_close\":")
                            .append(q(a.openClose)).append(",\"notify_still\":").append(q(a.still)).append('}');
                return json("\"error\":\"1\",\"apicode\":" + q(u.apicode) + ",\"devices\":[" + s + "]");
            }
            case "geteventlistsettings": {
                TreeSet<String> days = new TreeSet<>(Comparator.reverseOrder());
                for (Door d : doors) for (Event e : d.events) days.add(UTC_DAY.format(Instant.ofEpochMilli(e.time)));
                StringBuilder s = new StringBuilder();
                for (String day : days) s.append(s.length() > 0 ? "," : "").append(q(day + ".json")).append(":{\"show\":\"1\"}");
                return json("\"error\":\"1\",\"result\":{" + s + "}");
            }
            case "geteventsforaday": {
                String day = p.getOrDefault("file", "").replace(".json", "");
                TreeMap<Long, String> found = new TreeMap<>();
                for (Door d : doors) for (Event e : d.events) if (UTC_DAY.format(Instant.ofEpochMilli(e.time)).equals(day)) {
                    long k = e.time;
                    while (found.containsKey(k)) k++;
                    found.put(k, (doors.size() > 1 ? d.name + ": " : "") + (e.open ? "__D_O__" : "__D_C__") + " __BY__ " + e.by);
                }
                StringBuilder s = new StringBuilder();
                for (Map.Entry<Long, String> e : found.descendingMap().entrySet())
                    s.append(s.length() > 0 ? "," : "").append(q(UTC_KEY.format(Instant.ofEpochMilli(e.getKey())))).append(":{\"t\":").append(q(e.getValue())).append('}');
                return json("\"error\":\"1\",\"result\":{" + s + "}");
            }
            case "deleteevents":
                if (!admin) return err("-52");
                for (Door d : doors) d.events.clear();
                return ok();
            case "getinfouser": {
                User x = users.get(p.getOrDefault("login", "").toLowerCase());
                if (x == null) return err("-1");
                if (!admin && x != u) return err("-52");
                return json("\"error\":\"1\",\"user\":{\"login\":" + q(x.login) + ",\"email\":" + q(x.email) + ",\"pin\":" + q(x.pin)
                        + ",\"lang\":" + q(x.lang) + ",\"apicode\":" + q(x.apicode) + "}");
            }
            case "scanssid": {
                StringBuilder s = new StringBuilder();
                for (String[] n : NETWORKS)
                    s.append(s.length() > 0 ? "," : "").append("{\"ssid\":").append(q(n[0])).append(",\"RSSI\":").append(q(n[1])).append(",\"authmode\":").append(q(n[2])).append('}');
                return json("\"error\":\"1\",\"tipo\":" + q(ap ? "5" : "1") + ",\"result\":[" + s + "]");
            }
            case "startfinddoor": learnPolls = 0; learnState = 0; return ok();
            case "statusbindunbind":
                if (learnPolls >= 0) {
                    learnPolls++;
                    learnState = learnPolls == 1 ? 10 : learnPolls == 2 ? 20 : doors.size() >= 10 ? 41 : 40;
                    if (learnState == 40) addDoor("Door " + (doors.size() + 1));
                    if (learnState > 20) learnPolls = -1;
                }
                return json("\"error\":\"1\",\"Learn_state\":" + q("" + learnState));
            case "cleanfind": learnPolls = -1; learnState = 0; return ok();
            case "write-config":
            case "write-config-matter": {
                if (!ap) return err("-52");
                boolean wifi = op.equals("write-config");
                if (blank(p.get("name")) || blank(p.get("password")) || wifi && blank(p.get("ssid")) || !pinOk(p.get("pin"))
                        || p.containsKey("dname") && blank(p.get("dname"))) return err("-1");
                name = p.get("name").trim();
                if (wifi) { ssid = p.get("ssid"); wifiPass = p.getOrDefault("wifipass", ""); }
                if (p.containsKey("dname") && !doors.isEmpty()) { doors.get(0).name = p.get("dname").trim(); doors.get(0).gate = "1".equals(p.get("is_gate")); }
                User a = admin();
                a.pass = p.get("password");
                a.email = p.getOrDefault("email", a.email);
                a.lang = p.getOrDefault("lang", a.lang);
                if (p.containsKey("pin")) a.pin = p.get("pin");
                ap = false; // the device restarts on its network
                return ok();
            }
            case "write-device":
                if (!admin || !key) return err("-52");
                if (blank(p.get("name"))) return err("-1");
                name = p.get("name").trim();
                remote = p.getOrDefault("remote_access", remote);
                support = p.getOrDefault("support_access", support);
                return ok();
            case "write-wifi":
                if (!admin || !key) return err("-52");
                if (blank(p.get("ssid"))) return err("-1");
                ssid = p.get("ssid");
                wifiPass = p.getOrDefault("wifipass", "");
                return ok();
            case "write-door": {
                if (!admin || !key) return err("-52");
                Door d = door(p.getOrDefault("num_door", "0"));
                if (d == null || blank(p.get("dname"))) return err("-1");
                d.name = p.get("dname").trim();
                d.gate = "1".equals(p.getOrDefault("is_gate", d.gate ? "1" : "0"));
                alexaMode = p.getOrDefault("alexa_mode", alexaMode);
                return ok();
            }
            case "write-alerts":
            case "delete-alerts": {
                if (!key) return err("-52");
                Alert a = null;
                for (Alert x : alerts) if (String.valueOf(x.id).equals(p.get("id")) && (admin || x.user.equals(u.login))) a = x;
                if (a == null) return err("-1");
                if (op.equals("delete-alerts")) alerts.remove(a);
                else { a.openClose = p.getOrDefault("notify_open_close", a.openClose); a.still = p.getOrDefault("notify_still", a.still); }
                return ok();
            }
            case "write-user":
            case "write-user2": {
                User x = op.equals("write-user") ? u : users.get(p.getOrDefault("login", "").toLowerCase());
                if (x == null) return err("-1");
                if (!x.apicode.equals(p.get("apicode")) || x != u && !admin) return err("-52");
                if (!pinOk(p.get("pin"))) return err("-1");
                if (!blank(p.get("password"))) x.pass = p.get("password");
                x.email = p.getOrDefault("email", x.email);
                x.lang = p.getOrDefault("lang", x.lang);
                x.pin = p.getOrDefault("pin", x.pin);
                return ok();
            }
            case "create-user": {
                if (!admin || !key) return err("-52");
                String login = p.getOrDefault("login", "");
                if (!login.matches("[a-zA-Z0-9_-]{1,10}") || blank(p.get("password")) || !pinOk(p.get("pin"))) return err("-1");
                if (users.containsKey(login.toLowerCase())) return err("-51");
                User x = addUser(login, p.get("password"), "2");
                x.email = p.getOrDefault("email", "");
                x.lang = p.getOrDefault("lang", "en");
                x.pin = p.getOrDefault("pin", "NO-PIN");
                return ok();
            }
            case "delete-user": {
                if (!admin || !key) return err("-52");
                User x = users.get(p.getOrDefault("login", "").toLowerCase());
                if (x == null) return err("-1");
                if (x.type.equals("1")) return err("-52");
                users.remove(x.login);
                alerts.removeIf(a -> a.user.equals(x.login));
                return ok();
            }
            default:
                return XML_OPS.contains(op) ? xml("<error>-1</error><errorcode>0</errorcode>" + t("name", "Not available"))
                        : err("-1");
        }
    }

    String[] info() {
        StringBuilder s = new StringBuilder("<error>1</error><errorcode>0</errorcode>" + t("name", name) + t("model", model)
                + t("swversion", "" + firmware) + t("firmwareavailable", Collections.max(releases) > firmware ? "yes" : "no"));
        String today = DAY.format(Instant.now());
        for (int i = 0; i < doors.size(); i++) {
            Door d = doors.get(i);
            long n = d.events.stream().filter(e -> DAY.format(Instant.ofEpochMilli(e.time)).equals(today)).count();
            s.append("<door id=\"").append(i).append("\">").append(t("enabled", d.enabled ? "yes" : "no")).append(t("permission", "yes"))
                    .append(t("apiCode", d.apiCode)).append(t("name", d.name)).append(t("modo", d.front ? "front door" : "garage"))
                    .append(t("gate", d.gate ? "yes" : "no")).append(t("status", d.open ? "opened" : "closed")).append(t("camera", "no"))
                    .append(t("customImage", "no")).append(t("events", "" + d.events.size())).append(t("todayEventMini", "" + n)).append("</door>");
        }
        return xml(s.toString());
    }

    String[] activation(Door d, String apicode, User u) {
        if (d == null || !d.enabled) return xml("<error>-1</error><errorcode>0</errorcode>" + t("name", "Door not available"));
        if (apicode != null && !apicode.isEmpty() && !apicode.equals(d.apiCode))
            return xml("<error>-1</error><errorcode>0</errorcode>" + t("name", "Wrong door code"));
        boolean target = d.front || !d.open;
        addEvent(d, target, u.login, System.currentTimeMillis());
        timer.schedule(() -> move(d, target), delay, TimeUnit.MILLISECONDS);
        return xml("<error>1</error><errorcode>0</errorcode>" + t("name", target ? "Opening" : "Closing"));
    }

    synchronized void move(Door d, boolean open) {
        d.open = open;
        if (open && d.front) timer.schedule(() -> move(d, false), 5L * delay, TimeUnit.MILLISECONDS); // a front door closes itself
    }

    // from/to: 1-based, inclusive, newest first; events for model 0, days with events for models 2 and 4.
    String[] events(Door d, int from, int to) {
        if (d == null) return xml("<error>-1</error><errorcode>0</errorcode>" + t("name", "Door not available"));
        List<Event> all = new ArrayList<>(d.events);
        Collections.reverse(all);
        List<Event> page = new ArrayList<>();
        int total;
        if (model.equals("0")) {
            total = all.size();
            page.addAll(all.subList(Math.max(0, Math.min(from - 1, total)), Math.max(0, Math.min(to, total))));
        } else {
            List<String> days = new ArrayList<>();
            for (Event e : all) if (!days.contains(DAY.format(Instant.ofEpochMilli(e.time)))) days.add(DAY.format(Instant.ofEpochMilli(e.time)));
            total = days.size();
            List<String> want = days.subList(Math.max(0, Math.min(from - 1, total)), Math.max(0, Math.min(to, total)));
            for (Event e : all) if (want.contains(DAY.format(Instant.ofEpochMilli(e.time)))) page.add(e);
        }
        StringBuilder s = new StringBuilder("<error>1</error><errorcode>0</errorcode>" + t("total", "" + total));
        for (Event e : page)
            s.append("<event>").append(t("id", "" + e.id)).append(t("txt", (e.open ? "Opening door" : "Closing door") + " by <b>" + e.by + "</b>"))
                    .append(t("date", LOCAL.format(Instant.ofEpochMilli(e.time)))).append("</event>");
        return xml(s.toString());
    }

    String[] firmwareList(boolean beta) {
        StringBuilder s = new StringBuilder();
        List<Integer> vs = new ArrayList<>(releases);
        if (beta) vs.add(Collections.max(releases) + 1);
        for (int v : vs) {
            boolean b = v > Collections.max(releases);
            s.append(s.length() > 0 ? "," : "").append("{\"version\":").append(q("" + v)).append(",\"firmware.id\":").append(q(fwId(v, b)))
                    .append(",\"commit\":").append(q(String.format("%07x", (fwId(v, b).hashCode() & 0xfffffff))))
                    .append(",\"date\":").append(q(LocalDate.of(2024, 1, 1).plusDays(v % 100 * 7L).toString())).append('}');
        }
        return json("\"error\":\"1\",\"result\":[" + s + "]");
    }

    String fwId(int v, boolean beta) {
        return (model.equals("0") ? "classic-" : model.equals("2") ? "light-" : "s2-") + v + (beta ? "-beta" : "");
    }

    String[] settings(User u) {
        boolean admin = u.type.equals("1");
        StringBuilder us = new StringBuilder(), ds = new StringBuilder();
        for (User x : users.values()) if (admin || x == u) us.append(us.length() > 0 ? "," : "").append(q(x.login)).append(":{\"type\":").append(q(x.type)).append('}');
        int enabled = 0;
        for (int i = 0; i < doors.size(); i++) {
            Door d = doors.get(i);
            if (d.enabled) enabled++;
            ds.append(i > 0 ? "," : "").append("{\"num_door\":").append(q("" + i)).append(",\"dname\":").append(q(d.name))
                    .append(",\"mode\":").append(q(d.front ? "2" : "1")).append(",\"is_gate\":").append(q(d.gate ? "1" : "0"))
                    .append(",\"enabled\":").append(q(d.enabled ? "1" : "0")).append(",\"serial_number\":").append(q(d.serial)).append('}');
        }
        String rssi = "0";
        for (String[] n : NETWORKS) if (n[0].equals(ssid)) rssi = n[1];
        return json("\"error\":\"1\",\"login\":" + q(u.login) + ",\"apicode\":" + q(u.apicode) + ",\"name\":" + q(name) + ",\"udi\":" + q(udi)
                + ",\"remote_access\":" + q(remote) + ",\"support_access\":" + q(support) + ",\"firmware\":" + q("" + firmware)
                + ",\"ip\":" + q(address) + ",\"ssid\":" + q(ssid) + ",\"RSSI\":" + q(rssi) + ",\"alexa_linked\":\"1\",\"alexa_mode\":" + q(alexaMode)
                + ",\"users\":{" + us + "},\"doors\":[" + ds + "],\"doors_enabled\":" + q("" + enabled));
    }

    String[] page(String title, User u) {
        StringBuilder s = new StringBuilder("<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(name) + "</h1><p>"
                + esc(title) + " &middot; model " + model + " &middot; UDI " + udi + " &middot; firmware " + firmware + "</p>");
        if (u != null) {
            s.append("<ul>");
            for (Door d : doors) s.append("<li>").append(esc(d.name)).append(": ").append(d.open ? "opened" : "closed").append("</li>");
            s.append("</ul><p>Users:");
            for (User x : users.values()) if (u.type.equals("1") || x == u) s.append(' ').append(esc(x.login));
            s.append("</p>");
        }
        return new String[]{"text/html; charset=utf-8", s.append("</body></html>").toString()};
    }

    // ---- state helpers ----
    User addUser(String login, String pass, String type) {
        User x = new User();
        x.login = login.toLowerCase();
        x.pass = pass;
        x.type = type;
        x.apicode = code(6);
        users.put(x.login, x);
        for (int i = 0; i < doors.size(); i++) addAlert(x.login, i);
        return x;
    }

    Door addDoor(String n) {
        Door d = new Door();
        d.name = n;
        d.apiCode = code(4);
        d.serial = code(6).toUpperCase();
        doors.add(d);
        for (String login : users.keySet()) addAlert(login, doors.size() - 1);
        return d;
    }

    // Each user has, for each door, an alert by e-mail (type "m") and one on the phone (type "a").
    void addAlert(String login, int door) {
        for (String type : new String[]{"m", "a"}) {
            Alert a = new Alert();
            a.id = ++alertIds;
            a.user = login;
            a.door = door;
            a.type = type;
            alerts.add(a);
        }
    }

    void addEvent(Door d, boolean open, String by, long time) {
        Event e = new Event();
        e.id = d.nextId++;
        e.open = open;
        e.by = by;
        e.time = time;
        d.events.add(e);
    }

    User admin() {
        for (User x : users.values()) if (x.type.equals("1")) return x;
        throw new IllegalStateException("no admin");
    }

    User auth(Map<String, String> p) {
        User x = users.get(p.getOrDefault("loginAPP", "").toLowerCase());
        return x != null && x.pass.equals(p.get("passAPP")) ? x : null;
    }

    Door door(String opc) {
        int i = num(opc, -1);
        return i >= 0 && i < doors.size() ? doors.get(i) : null;
    }

    String code(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(rnd.nextInt(32)));
        return s.toString();
    }

    static int num(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return def; }
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    static boolean pinOk(String pin) { return pin == null || pin.equals("NO-PIN") || pin.matches("\\d{4,6}"); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String t(String tag, String v) { return "<" + tag + ">" + esc(v) + "</" + tag + ">"; }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String[] xml(String inner) {
        return new String[]{"text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + inner + "</response>"};
    }

    static String[] json(String inner) { return new String[]{"application/json; charset=utf-8", "{\"response\":{" + inner + "}}"}; }

    static String[] ok() { return json("\"error\":\"1\""); }

    static String[] err(String code) { return json("\"error\":" + q(code)); }
}
