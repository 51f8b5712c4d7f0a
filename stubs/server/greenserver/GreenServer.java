/*
 * Stand-in for the app's "greenServer" (the PHP service the app calls over HTTP POST).
 * It is NOT that server rebuilt: it is a small working replacement, used only by the
 * tests and the start command. It keeps all state in memory, answers the calls the app
 * makes (and nothing more), and listens on 127.0.0.1 only. The app reaches it through
 * the JVM proxy setting, so requests arrive in proxy form (absolute URI on the request line).
 */
package greenserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

public class GreenServer {

    /** A coach (role "44"), school ("33") or student ("22", created by addLesson). */
    public static class User {
        public final String id;
        public final String role;
        public String phone;
        public String password;          // null for a coach added by a school
        public String name;
        public String headImage;         // URL or null
        public final List<String> imgs = new ArrayList<String>();
        /** Other stored fields by their form/JSON name: email, teach_type, cert_id, iden_id, school_id,
         *  address, details, information, tags, otof, lsf, area, star, device_token, contact_token. */
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        User(String id, String role) { this.id = id; this.role = role; }
    }

    /** A booked lesson (order). status: 0 pending, 1 done, 2 cancelled. */
    public static class Lesson {
        public final String payId;
        public final String coachId;
        public String studentId, studentName, studentPhone, type, date, time, fee;
        public int status;
        public String reason, otherReason;
        Lesson(String payId, String coachId) { this.payId = payId; this.coachId = coachId; }
    }

    static final String[] SLOTS = new String[14];
    static { for (int i = 0; i < 14; i++) SLOTS[i] = (6 + i) + ":00-" + (7 + i) + ":00"; }

    public int pageSize = 10;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<User>();
    private final List<Lesson> lessons = new ArrayList<Lesson>();
    private final Map<String, String> sessions = new HashMap<String, String>();   // session -> user id
    private final Map<String, String> codes = new HashMap<String, String>();      // phone -> code
    private final Map<String, List<String>> dayTables = new HashMap<String, List<String>>(); // coach|date
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();     // "7.jpg" -> bytes
    private int nextUser = 1, nextLesson = 1, nextImage = 1;
    private HttpServer server;

    public static GreenServer start() throws IOException {
        final GreenServer gs = new GreenServer();
        gs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gs.server.createContext("/", ex -> {
            try { gs.handle(ex); } catch (Exception e) { e.printStackTrace(); ex.close(); }
        });
        gs.server.start();
        return gs;
    }

    public int port() { return server.getAddress().getPort(); }

    public synchronized String issuedCode(String phone) { return codes.get(phone); }

    public synchronized User user(String role, String phone) {
        for (User u : users) if (u.role.equals(role) && u.phone != null && u.phone.equals(phone)) return u;
        return null;
    }

    public synchronized Lesson lesson(String payId) {
        for (Lesson l : lessons) if (l.payId.equals(payId)) return l;
        return null;
    }

    public synchronized List<String> dayTable(String coachId, String date) {
        List<String> t = dayTables.get(coachId + "|" + date);
        return t == null ? null : new ArrayList<String>(t);
    }

    /** A student books a lesson in the student app (not part of this project); returns its pay_id. */
    public synchronized String addLesson(String coachId, String studentName, String studentPhone, String type,
                                         String date, String time, String fee, int status) {
        User coach = byId(coachId);
        if (coach == null || !coach.role.equals("44")) throw new IllegalArgumentException("no such coach " + coachId);
        User student = user("22", studentPhone);
        if (student == null) { student = newUser("22"); student.phone = studentPhone; student.name = studentName; }
        Lesson l = new Lesson(String.valueOf(nextLesson++), coachId);
        l.studentId = student.id; l.studentName = studentName; l.studentPhone = studentPhone;
        l.type = type; l.date = date; l.time = time; l.fee = fee; l.status = status;
        lessons.add(l);
        return l.payId;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/greenServer")) path = path.substring("/greenServer".length());
        if (path.startsWith("/index.php")) path = path.substring("/index.php".length());
        if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/img/")) {
            byte[] img;
            synchronized (this) { img = images.get(path.substring(5)); }
            if (img == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            send(ex, img);
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = new HashMap<String, String>();
        byte[] file = null;
        if (ctype != null && ctype.toLowerCase().startsWith("multipart/form-data")) {
            file = parseMultipart(body, ctype, p);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        JsonObject answer;
        synchronized (this) { answer = route(path, p, file, host(ex)); }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] b) throws IOException {
        ex.sendResponseHeaders(200, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private static String host(HttpExchange ex) {
        URI u = ex.getRequestURI();
        if (u.getHost() != null) return u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null ? h : "127.0.0.1";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> p) throws UnsupportedEncodingException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Puts the text parts into p and returns the bytes of the part named "file" (or null). */
    private static byte[] parseMultipart(byte[] body, String ctype, Map<String, String> p) {
        int bi = ctype.indexOf("boundary=");
        String b = ctype.substring(bi + 9).trim();
        byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String heads = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4, dataEnd = next - 2; // CRLF before the boundary
            String name = null;
            for (String h : heads.split("\r\n")) {
                if (!h.toLowerCase().startsWith("content-disposition")) continue;
                int ni = h.indexOf("name=\"");
                if (ni >= 0) name = h.substring(ni + 6, h.indexOf('"', ni + 6));
            }
            if (name != null && dataEnd >= dataStart) {
                byte[] data = new byte[dataEnd - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                if (name.equals("file")) file = data;
                else p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return file;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- calls

    private JsonObject route(String path, Map<String, String> p, byte[] file, String host) {
        String[] parts = path.replaceAll("^/+", "").split("/");
        String call = parts.length >= 2 ? parts[0] + "/" + parts[1] : path;
        String role = parts.length >= 4 && parts[2].equals("role") ? parts[3] : null;
        if (call.equals("user/identityCode")) return identityCode(p);
        if (call.equals("user/register")) return register(role, p);
        if (call.equals("user/login")) return login(role, p);
        if (call.equals("user/regilist")) return ok(schoolList());
        if (!sessions.containsKey(p.get("auth_code"))) return fail("not logged in");
        if (call.equals("user/getprofile")) return getProfile(role, p);
        if (call.equals("user/profileUpdate")) return profileUpdate(role, p);
        if (call.equals("user/postImage")) return postImage(role, p, file, host);
        if (call.equals("user/delImage")) return delImage(role, p);
        if (call.equals("TutorTer/postTimeTable")) return postTimeTable(p);
        if (call.equals("TutorTer/getDayTable")) return getDayTable(p);
        if (call.equals("TutorTer/getTimeTable")) return coachLessons(p);
        if (call.equals("TutorTer/getTimeDetail")) return lessonDetail(p);
        if (call.equals("TutorTer/cancelTime")) return cancel(p);
        if (call.equals("SchoolTer/addTutor")) return addTutor(p);
        if (call.equals("SchoolTer/getTutorList")) return tutorList(p);
        if (call.equals("SchoolTer/tutorDetail")) return tutorDetail(p);
        if (call.equals("SchoolTer/getTimeTable")) return schoolLessons(p);
        return fail("unknown call");
    }

    private JsonObject identityCode(Map<String, String> p) {
        String phone = p.get("info[contact_no]");
        int digits = 4 + random.nextInt(3);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) code.append(random.nextInt(10));
        codes.put(phone, code.toString());
        return ok(null);
    }

    private JsonObject register(String role, Map<String, String> p) {
        String phone = p.get("info[contact_no]"), pw = p.get("info[password]"), name = p.get("info[full_name]");
        if (user(role, phone) != null) return fail("registered");
        if (role.equals("44")) {
            String code = codes.get(phone);
            if (code == null || !code.equals(p.get("info[icode]"))) return fail("wrong code");
            String school = p.get("info[school_id]");
            User s = byId(school);
            if (s == null || !s.role.equals("33")) return fail("no such school");
            codes.remove(phone);
        }
        User u = newUser(role);
        u.phone = phone; u.password = pw; u.name = name;
        String[] keys = role.equals("44")
                ? new String[]{"email", "teach_type", "cert_id", "iden_id", "school_id"}
                : new String[]{"email", "address"};
        for (String k : keys) u.fields.put(k, p.get("info[" + k + "]"));
        return ok(u.id);
    }

    private JsonObject login(String role, Map<String, String> p) {
        User u = user(role, p.get("info[contact_no]"));
        if (u == null || u.password == null || !u.password.equals(p.get("info[password]")))
            return fail("wrong phone or password");
        u.fields.put("device_token", p.get("info[device_token]"));
        if (u.fields.get("contact_token") == null) u.fields.put("contact_token", hex(16));
        String session = hex(16);
        sessions.put(session, u.id);
        return obj("error", "no error", "status", "OK", "data", null,
                "session", session, "id", u.id, "contact_token", u.fields.get("contact_token"));
    }

    private JsonElement schoolList() {
        JsonArray a = new JsonArray();
        for (User u : users) {
            if (!u.role.equals("33")) continue;
            a.add(obj("id", u.id, "name", u.name));
        }
        return orNull(a);
    }

    private JsonObject getProfile(String role, Map<String, String> p) {
        User u = byIdRole(p.get("id"), role);
        if (u == null) return fail("no such user");
        JsonObject o = obj("full_name", u.name, "head_image", u.headImage, "star", u.fields.get("star"));
        JsonArray imgs = new JsonArray();
        for (String s : u.imgs) imgs.add(s);
        if (role.equals("44")) {
            List<Lesson> done = lessonsOf(u.id, 1);
            o.addProperty("salary", sum(done));
            o.addProperty("training_times", done.size());
            for (String k : new String[]{"tags", "otof", "lsf", "information", "area"}) o.addProperty(k, u.fields.get(k));
        } else {
            List<Lesson> done = new ArrayList<Lesson>();
            for (User c : coachesOf(u.id)) done.addAll(lessonsOf(c.id, 1));
            for (String k : new String[]{"address", "details"}) o.addProperty(k, u.fields.get(k));
            o.addProperty("salary", sum(done));
        }
        o.add("imgs", imgs);
        return ok(o);
    }

    private JsonObject profileUpdate(String role, Map<String, String> p) {
        User u = byIdRole(p.get("id"), role);
        if (u == null) return fail("no such user");
        String[] keys = role.equals("44") ? new String[]{"information", "tags", "otof", "lsf", "area"}
                : new String[]{"details"};
        for (String k : keys) if (p.containsKey("info[" + k + "]")) u.fields.put(k, p.get("info[" + k + "]"));
        return ok(null);
    }

    private JsonObject postImage(String role, Map<String, String> p, byte[] file, String host) {
        User u = byIdRole(p.get("info[id]"), role);
        if (u == null) return fail("no such user");
        String type = p.get("info[type]");
        String name = (nextImage++) + ".jpg";
        images.put(name, file);
        String url = "http://" + host + "/greenServer/img/" + name;
        if (type.equals("head")) u.headImage = url; else u.imgs.add(url);
        return ok(url);
    }

    private JsonObject delImage(String role, Map<String, String> p) {
        User u = byIdRole(p.get("info[id]"), role);
        if (u == null) return fail("no such user");
        String img = p.get("info[img]");
        if (img != null && img.equals(u.headImage)) u.headImage = null;
        else if (!u.imgs.remove(img)) return fail("no such image");
        return ok(null);
    }

    private JsonObject postTimeTable(Map<String, String> p) {
        User c = byIdRole(p.get("info[id]"), "44");
        String date = p.get("info[date]");
        if (c == null) return fail("no such user");
        JsonObject t = JsonParser.parseString(p.get("timetable")).getAsJsonObject();
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < SLOTS.length; i++) {
            codes.add(t.get(String.valueOf(i)).getAsString());
        }
        dayTables.put(c.id + "|" + date, codes);
        return ok(null);
    }

    private JsonObject getDayTable(Map<String, String> p) {
        List<String> t = dayTables.get(p.get("info[id]") + "|" + p.get("info[date]"));
        if (t == null) return ok(null);
        JsonArray a = new JsonArray();
        for (int i = 0; i < SLOTS.length; i++) {
            a.add(obj("time", SLOTS[i], "type", t.get(i)));
        }
        return ok(a);
    }

    private JsonObject coachLessons(Map<String, String> p) {
        List<Lesson> all = lessonsOf(p.get("info[id]"), Integer.parseInt(p.get("info[status]")));
        int from = Integer.parseInt(p.get("info[startindex]"));
        JsonArray a = new JsonArray();
        for (int i = from; i < all.size() && i < from + pageSize; i++) {
            JsonObject o = lessonRow(all.get(i));
            o.addProperty("pay_id", all.get(i).payId);
            a.add(o);
        }
        JsonObject r = ok(orNull(a));
        r.addProperty("total_length", all.size());
        return r;
    }

    private JsonObject lessonDetail(Map<String, String> p) {
        Lesson l = lesson(p.get("info[pay_id]"));
        if (l == null) return fail("no such lesson");
        return ok(obj("student_id", l.studentId, "contact_no", l.studentPhone, "type", l.type,
                "date", l.date, "time", l.time, "fee", l.fee));
    }

    private JsonObject cancel(Map<String, String> p) {
        Lesson l = lesson(p.get("info[pay_id]"));
        if (l == null) return fail("no such lesson");
        if (l.status != 0) return fail("not pending");
        l.status = 2;
        l.reason = p.get("info[reason]");
        l.otherReason = p.get("info[otherreason]");
        return ok(null);
    }

    private JsonObject addTutor(Map<String, String> p) {
        User s = byIdRole(p.get("info[id]"), "33");
        if (s == null) return fail("no such school");
        String phone = p.get("info[tutor_contact]"), name = p.get("info[tutor_name]");
        if (user("44", phone) != null) return fail("registered");
        String t = p.get("info[tutor_type]");
        String type = "C1".equals(t) ? "41" : "C2".equals(t) ? "42" : "C5".equals(t) ? "45" : t;
        User c = newUser("44");
        c.phone = phone; c.name = name;
        c.fields.put("teach_type", type);
        c.fields.put("cert_id", p.get("info[tutor_teachid]"));
        c.fields.put("iden_id", p.get("info[tutor_certid]"));
        c.fields.put("school_id", s.id);
        return ok(c.id);
    }

    private JsonObject tutorList(Map<String, String> p) {
        List<User> all = coachesOf(p.get("info[id]"));
        int from = Integer.parseInt(p.get("info[startindex]"));
        JsonArray a = new JsonArray();
        for (int i = from; i < all.size() && i < from + pageSize; i++) {
            User c = all.get(i);
            a.add(obj("id", c.id, "head_image", c.headImage, "tutor_name", c.name,
                    "order_count", monthCount(c.id), "contact_no", c.phone));
        }
        JsonObject r = ok(orNull(a));
        r.addProperty("total_length", all.size());
        return r;
    }

    private JsonObject tutorDetail(Map<String, String> p) {
        User c = byIdRole(p.get("info[tutor_id]"), "44");
        if (c == null) return fail("no such user");
        return ok(obj("head_image", c.headImage, "tutor_name", c.name, "contact_no", c.phone,
                "order_count", monthCount(c.id), "teach_type", c.fields.get("teach_type")));
    }

    private JsonObject schoolLessons(Map<String, String> p) {
        JsonArray a = new JsonArray();
        for (Lesson l : lessonsOf(p.get("info[id]"), Integer.parseInt(p.get("info[status]")))) a.add(lessonRow(l));
        return ok(orNull(a));
    }

    // ---------------------------------------------------------------- helpers

    /** A JSON object from key, value pairs; values are JsonElements, Numbers, Strings or null. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonObject ok(Object data) { return obj("error", "no error", "status", "OK", "data", data); }

    private static JsonObject fail(String why) { return obj("error", why, "status", "fail", "data", null); }

    private static JsonElement orNull(JsonArray a) { return a.size() == 0 ? JsonNull.INSTANCE : a; }

    private static JsonObject lessonRow(Lesson l) {
        return obj("student_name", l.studentName, "type", l.type, "date", l.date, "time", l.time);
    }

    private User newUser(String role) {
        User u = new User(String.valueOf(nextUser++), role);
        if (!role.equals("22")) u.fields.put("star", "5.0");
        users.add(u);
        return u;
    }

    private User byId(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    private User byIdRole(String id, String role) {
        User u = byId(id);
        return u != null && u.role.equals(role) ? u : null;
    }

    private List<Lesson> lessonsOf(String coachId, int status) {
        List<Lesson> r = new ArrayList<Lesson>();
        for (Lesson l : lessons) if (l.coachId.equals(coachId) && l.status == status) r.add(l);
        return r;
    }

    private List<User> coachesOf(String schoolId) {
        List<User> r = new ArrayList<User>();
        for (User u : users) if (u.role.equals("44") && schoolId != null && schoolId.equals(u.fields.get("school_id"))) r.add(u);
        return r;
    }

    private int monthCount(String coachId) {
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        int n = 0;
        for (Lesson l : lessons) if (l.coachId.equals(coachId) && l.date != null && l.date.startsWith(month)) n++;
        return n;
    }

    private static String sum(List<Lesson> ls) {
        BigDecimal s = BigDecimal.ZERO;
        for (Lesson l : ls) s = s.add(new BigDecimal(l.fee));
        return s.signum() == 0 ? "0" : s.stripTrailingZeros().toPlainString();
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }
}
