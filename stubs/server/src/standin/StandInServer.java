/*
 * Stands in for the organisation's server (and for Google Drive's upload endpoint), on the JDK's
 * HTTP server. It serves, under /<company>/api/: the password check (login), the entity downloads,
 * the upload and the map files; and Drive's upload at /upload/drive/v3/files. Its data are the
 * files in stubs/server/data (companies.json, <company>/basicdata.json, projects.json,
 * locations.json, maps/), read into memory at start; uploads change only the memory, reset()
 * reads the files again. Keys starting with "_" in the data files are the stand-in's own (who may
 * see a project, which projects a location belongs to, visits only sent with extended=1); they
 * are never sent.
 *
 * Standalone: mvn -q -o test-compile; java -cp target/test-classes standin.StandInServer 8080
 * (run in the project folder, or give -Dstandin.data=<data folder>).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class StandInServer {

    /** A file that arrived through Drive's upload endpoint. */
    public static final class DriveFile {
        public final String id, name, mimeType, token;
        public final byte[] content;

        DriveFile(String id, String name, String mimeType, String token, byte[] content) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.token = token;
            this.content = content;
        }
    }

    private static final int PAGE = 1000;
    private static final int SPECIESLIST_PAGE = 2;

    private final File dataDir;
    private HttpServer http;
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final Map<String, Map<String, Object>> basic = new HashMap<>();
    private final Map<String, List<Object>> projects = new HashMap<>();
    private final Map<String, List<Object>> locations = new HashMap<>();
    private final Map<String, Object> tracks = new HashMap<>();
    private final Map<String, Map<String, Object>> resumable = new HashMap<>();
    private final List<DriveFile> driveFiles = new ArrayList<>();
    private final Set<String> failing = new HashSet<>();
    private int lastId;

    public StandInServer(File dataDir) {
        this.dataDir = dataDir;
        reset();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(System.getProperty("standin.data", "stubs/server/data")));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server: http://127.0.0.1:" + server.port() + "/%COMPANY%/ (organisatie demo)");
    }

    public void start(int port) throws IOException {
        // The app makes an OkHttpClient per call, each leaving its connection open; past 200 idle
        // connections the JDK server closes a connection after its answer, and a client that sends
        // its next request on it (Drive's upload) gets no answer.
        System.setProperty("sun.net.httpserver.maxIdleConnections", "100000");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Reads the data files again and forgets uploads, Drive files and failing entities. */
    public synchronized void reset() {
        try {
            users.clear();
            basic.clear();
            projects.clear();
            locations.clear();
            for (Map.Entry<String, Object> company : Json.object(read("companies.json")).entrySet()) {
                String name = company.getKey();
                users.put(name, Json.object(Json.object(company.getValue()).get("users")));
                basic.put(name, Json.object(read(name + "/basicdata.json")));
                projects.put(name, Json.array(read(name + "/projects.json")));
                locations.put(name, Json.array(read(name + "/locations.json")));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Gegevens van de stand-in niet leesbaar: " + e);
        }
        tracks.clear();
        resumable.clear();
        driveFiles.clear();
        failing.clear();
        lastId = 5000;
    }

    /** Makes an entity (activity, scale, login, upload, map, ...) answer 500 with a JSON error until the next reset. */
    public synchronized void failEntity(String entity) {
        failing.add(entity);
    }

    /** Sends a project's data with the server's "Error" field (e.g. TMO_PROJECT) until the next reset. */
    public synchronized void projectError(String company, String id, String error) {
        findProject(company, id).put("Error", error);
    }

    /** The project as the server holds it now (JSON text, the stand-in's own keys included), or null. */
    public synchronized String project(String company, String id) {
        Map<String, Object> p = findProject(company, id);
        return p == null ? null : Json.write(p);
    }

    /** The "Track" array uploaded for a visit or sample (by its server id), as JSON text, or null. */
    public synchronized String track(String id) {
        return tracks.containsKey(id) ? Json.write(tracks.get(id)) : null;
    }

    public synchronized List<DriveFile> driveFiles() {
        return new ArrayList<>(driveFiles);
    }

    private Object read(String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    // --- HTTP ---

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            reply = answer(ex, body);
        } catch (RuntimeException e) {
            reply = text(500, "Interne serverfout: " + e);
        }
        if (reply.location != null) ex.getResponseHeaders().add("Location", reply.location);
        ex.getResponseHeaders().add("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private synchronized Reply answer(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/upload/drive/v3/files")) {
            return drive(ex, q, body);
        }
        String[] seg = path.split("/");
        if (seg.length < 4 || !seg[2].equals("api")) return text(404, "Onbekend adres: " + path);
        String company = seg[1];
        String entity = seg[3];
        if (!users.containsKey(company)) return text(404, "Onbekende organisatie: " + company);
        if (failing.contains(entity)) return json(500, map("error", "Interne serverfout"));
        boolean post = ex.getRequestMethod().equals("POST");
        switch (entity) {
            case "login":
                if (!post) return text(200, "NOK");
                Map<String, String> form = form(ex, body);
                return text(200, "password".equals(form.get("grant_type")) && valid(company, form.get("username"), urlDecode(form.get("password")))
                        ? "OK" : "Onjuiste gebruikersnaam of wachtwoord");
            case "upload":
                return text(200, post ? upload(company, form(ex, body)) : "Alleen POST");
            case "map":
                return map(q.get("name"));
            case "project":
            case "projectdata":
            case "location":
                if (!valid(company, q.get("username"), q.get("password"))) {
                    return json(401, map("error", "Onjuiste gebruikersnaam of wachtwoord"));
                }
                return json(200, userData(company, entity, q));
            default:
                List<Object> rows = Json.array(basic.get(company).get(entity));
                if (!basic.get(company).containsKey(entity)) return json(404, map("error", "Onbekende entiteit: " + entity));
                int offset = toInt(q.get("offset"));
                if (entity.equals("specieslist")) {
                    int end = Math.min(offset + SPECIESLIST_PAGE, rows.size());
                    Map<String, Object> page = page(rows.subList(Math.min(offset, end), end), offset, rows.size());
                    if (end < rows.size()) {
                        Json.object(page.get("meta")).put("next", "/" + company + "/api/specieslist/?format=json&offset=" + end);
                    }
                    return json(200, page);
                }
                if (entity.equals("species")) {
                    return json(200, page(rows.subList(Math.min(offset, rows.size()), Math.min(offset + PAGE, rows.size())), offset, rows.size()));
                }
                return json(200, page(rows, 0, rows.size()));
        }
    }

    private Reply map(String name) {
        String file = "osm".equals(name) ? "maps/demo.map" : "top25".equals(name) ? "maps/top25.sqlitedb" : null;
        if (file == null) return text(404, "Onbekende kaart: " + name);
        try {
            return new Reply(200, "application/octet-stream", Files.readAllBytes(new File(dataDir, file).toPath()));
        } catch (IOException e) {
            return text(500, "Kaart niet leesbaar: " + e);
        }
    }

    // --- projects and locations of a user ---

    private Object userData(String company, String entity, Map<String, String> q) {
        String user = q.get("username");
        List<Object> rows = new ArrayList<>();
        if (entity.equals("project")) {
            for (Object o : projects.get(company)) {
                Map<String, Object> p = Json.object(o);
                if (Json.array(p.get("_users")).contains(user)) {
                    rows.add(map("id", p.get("Id"), "key", p.get("Key"), "name", p.get("Name")));
                }
            }
            return page(rows, 0, rows.size());
        }
        if (entity.equals("projectdata")) {
            Map<String, Object> p = findProject(company, q.get("id"));
            if (p != null && Json.array(p.get("_users")).contains(user)) {
                Map<String, Object> out = Json.object(Json.copy(p));
                List<Object> visits = new ArrayList<>();
                for (Object v : Json.array(out.get("Visits"))) {
                    Object owner = Json.object(v).get("User");
                    boolean own = owner == null || owner.equals("") || owner.equals(user);
                    if ((own || "1".equals(q.get("other_users")))
                            && (!Boolean.TRUE.equals(Json.object(v).get("_extended")) || "1".equals(q.get("extended")))) {
                        visits.add(v);
                    }
                }
                out.put("Visits", visits);
                rows.add(withoutOwnKeys(out));
            }
            return page(rows, 0, rows.size());
        }
        String projectId = q.get("project_mobile");
        for (Object o : locations.get(company)) {
            List<Object> linked = Json.array(Json.object(o).get("_projects"));
            boolean mine = false;
            for (Object id : linked) {
                Map<String, Object> p = findProject(company, id.toString());
                mine |= p != null && Json.array(p.get("_users")).contains(user) && (projectId == null || projectId.equals(id));
            }
            if (mine) rows.add(withoutOwnKeys(Json.copy(o)));
        }
        int offset = toInt(q.get("offset"));
        return page(rows.subList(Math.min(offset, rows.size()), Math.min(offset + PAGE, rows.size())), offset, rows.size());
    }

    private Map<String, Object> findProject(String company, String id) {
        for (Object o : projects.getOrDefault(company, new ArrayList<>())) {
            if (Json.object(o).get("Id").toString().equals(id)) return Json.object(o);
        }
        return null;
    }

    // --- upload ---

    private String upload(String company, Map<String, String> form) {
        String user = form.get("username");
        if (!valid(company, user, urlDecode(form.get("password")))) return "Onjuiste gebruikersnaam of wachtwoord";
        Map<String, Object> sent;
        try {
            byte[] zipped = Base64.getMimeDecoder().decode(form.get("projectdata"));
            sent = Json.object(Json.parse(new String(readAll(new GZIPInputStream(new ByteArrayInputStream(zipped))), StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            return "Ongeldige projectgegevens: " + e;
        }
        String sentId = String.valueOf(sent.get("Id"));
        boolean isNew = isUuid(sentId);
        Map<String, Object> stored = isNew ? sent : findProject(company, sentId);
        if (stored == null || !isNew && !Json.array(stored.get("_users")).contains(user)) return "Onbekend project: " + sentId;
        String projectId = isNew ? newId() : sentId;

        Map<String, String> ids = new HashMap<>();
        for (Object o : Json.array(sent.remove("Locations"))) {
            Map<String, Object> l = Json.object(o);
            String id = String.valueOf(l.get("Id"));
            ids.put(id, isUuid(id) ? newId() : id);
            Object geoJson = l.get("JSON");
            locations.get(company).add(map("id", ids.get(id), "description", "", "key", l.get("Key"), "name", l.get("Name"),
                    "geom", l.get("Geom"), "json", geoJson instanceof String ? Json.parse((String) geoJson) : geoJson,
                    "_projects", new ArrayList<>(Arrays.asList(projectId))));
        }
        List<Object> visits = Json.array(sent.get("Visits"));
        if (isNew) {
            stored.put("Id", projectId);
            stored.put("_users", new ArrayList<>(Arrays.asList(user)));
            stored.put("Visits", new ArrayList<>());
            newLocation(stored, ids);
            projects.get(company).add(stored);
        }
        List<Object> storedVisits = Json.array(stored.get("Visits"));
        for (Object o : visits) {
            Map<String, Object> v = Json.object(o);
            Object track = v.remove("Track");
            Map<String, Object> old = find(storedVisits, v.get("Id"));
            if (old == null) {
                if (String.valueOf(v.getOrDefault("User", "")).isEmpty()) v.put("User", user);
                List<Object> samples = Json.array(v.put("Samples", new ArrayList<>()));
                newItem(v, ids);
                storedVisits.add(v);
                old = v;
                v = map("Samples", samples);
            }
            mergeSamples(old, v, ids);
            if (track != null) tracks.put(old.get("Id").toString(), track);
        }
        return isNew ? "OK;P" + projectId : "OK";
    }

    private void mergeSamples(Map<String, Object> visit, Map<String, Object> sent, Map<String, String> ids) {
        for (Map.Entry<String, Object> e : sent.entrySet()) {
            if (!e.getKey().equals("Samples")) visit.put(e.getKey(), e.getValue());
        }
        newLocation(visit, ids);
        List<Object> samples = Json.array(visit.get("Samples"));
        for (Object o : Json.array(sent.get("Samples"))) {
            Map<String, Object> s = Json.object(o);
            Object track = s.remove("Track");
            Map<String, Object> old = find(samples, s.get("Id"));
            if (old == null) {
                newItem(s, ids);
                samples.add(s);
                old = s;
            } else {
                List<Object> observations = Json.array(old.get("Observations"));
                for (Object obs : Json.array(s.remove("Observations"))) {
                    Map<String, Object> ob = Json.object(obs);
                    Map<String, Object> known = find(observations, ob.get("Id"));
                    if (known != null) observations.remove(known);
                    newItem(ob, ids);
                    observations.add(ob);
                }
                old.putAll(s);
                newLocation(old, ids);
            }
            if (track != null) tracks.put(old.get("Id").toString(), track);
        }
        visit.put("Samples", samples);
    }

    /** Gives a new (UUID) visit, sample or observation and its children server ids. */
    private void newItem(Map<String, Object> item, Map<String, String> ids) {
        if (isUuid(String.valueOf(item.get("Id")))) item.put("Id", newId());
        newLocation(item, ids);
        for (String children : new String[]{"Samples", "Observations"}) {
            for (Object child : Json.array(item.get(children))) newItem(Json.object(child), ids);
        }
    }

    private static void newLocation(Map<String, Object> item, Map<String, String> ids) {
        Object id = item.get("LocationId");
        if (id != null && ids.containsKey(id.toString())) item.put("LocationId", ids.get(id.toString()));
    }

    private static Map<String, Object> find(List<Object> items, Object id) {
        for (Object o : items) {
            if (String.valueOf(Json.object(o).get("Id")).equals(String.valueOf(id))) return Json.object(o);
        }
        return null;
    }

    private String newId() {
        return Integer.toString(++lastId);
    }

    private static boolean isUuid(String id) {
        return id != null && id.length() == 36;
    }

    // --- Drive ---

    private Reply drive(HttpExchange ex, Map<String, String> q, byte[] body) {
        // Any bearer token is accepted here and only kept with the stored file; Drive checks the
        // token and answers 401 to one that is invalid or expired.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return json(401, map("error", map("code", 401L, "message", "Login Required")));
        }
        String token = auth.substring(7);
        if ("multipart".equals(q.get("uploadType"))) {
            List<Part> parts = parts(ex.getRequestHeaders().getFirst("Content-Type"), body);
            Map<String, Object> meta = Json.object(Json.parse(new String(parts.get(0).data, StandardCharsets.UTF_8)));
            return stored(meta, parts.get(1).type, parts.get(1).data, token);
        }
        // The request method is not checked in this branch or the ones after it, while Drive
        // starts an upload only on a POST to this path.
        if ("resumable".equals(q.get("uploadType")) && q.get("upload_id") == null) {
            Map<String, Object> meta = body.length == 0 ? map() : Json.object(Json.parse(new String(body, StandardCharsets.UTF_8)));
            meta.put("_type", ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
            String uploadId = newId();
            resumable.put(uploadId, meta);
            Reply reply = text(200, "");
            reply.location = "http://" + ex.getRequestHeaders().getFirst("Host") + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId;
            return reply;
        }
        // Any request with an upload_id is taken as the whole file in one piece: Content-Range is
        // ignored and the session ends at once. Drive also accepts a resumable upload in chunks,
        // answering 308 until the last chunk has arrived. A simple upload with uploadType=media,
        // which Drive stores, ends here with 404 because it has no upload_id.
        Map<String, Object> meta = resumable.remove(q.get("upload_id"));
        if (meta == null) return json(404, map("error", map("code", 404L, "message", "Onbekende upload")));
        return stored(meta, (String) meta.remove("_type"), body, token);
    }

    private Reply stored(Map<String, Object> meta, String partType, byte[] content, String token) {
        String mimeType = meta.containsKey("mimeType") ? meta.get("mimeType").toString() : partType;
        DriveFile file = new DriveFile("drive" + newId(), String.valueOf(meta.get("name")), mimeType, token, content);
        driveFiles.add(file);
        return json(200, map("kind", "drive#file", "id", file.id, "name", file.name, "mimeType", file.mimeType));
    }

    // --- helpers ---

    private static final class Part {
        String name, type;
        byte[] data;
    }

    private static Map<String, String> form(HttpExchange ex, byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (Part p : parts(ex.getRequestHeaders().getFirst("Content-Type"), body)) {
            form.put(p.name, new String(p.data, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Splits a multipart body (form-data or related) into its parts. */
    private static List<Part> parts(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String chunk : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = chunk.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            Part part = new Part();
            for (String header : chunk.substring(0, headersEnd).trim().split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition") && header.contains("name=\"")) {
                    part.name = header.substring(header.indexOf("name=\"") + 6, header.indexOf('"', header.indexOf("name=\"") + 6));
                } else if (lower.startsWith("content-type:")) {
                    part.type = header.substring(13).trim();
                }
            }
            String data = chunk.substring(headersEnd + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            part.data = data.getBytes(StandardCharsets.ISO_8859_1);
            parts.add(part);
        }
        return parts;
    }

    /** The password as F.weakEncode sends it, after one URL-decoding: Base64 of the bytes XOR 0xFF. */
    private boolean valid(String company, String user, String encoded) {
        if (user == null || encoded == null) return false;
        try {
            byte[] b = Base64.getMimeDecoder().decode(encoded);
            for (int k = 0; k < b.length; k++) b[k] ^= (byte) 0xFF;
            return new String(b, StandardCharsets.UTF_8).equals(users.get(company).get(user));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(urlDecode(pair.substring(0, eq)), urlDecode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String urlDecode(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> page(List<Object> rows, int offset, int total) {
        return map("meta", map("limit", (long) PAGE, "offset", (long) offset, "total_count", (long) total, "next", Json.NULL,
                "previous", Json.NULL), "objects", new ArrayList<>(rows));
    }

    private static Object withoutOwnKeys(Object o) {
        if (Json.object(o) != null) {
            Json.object(o).keySet().removeIf(k -> k.startsWith("_"));
            Json.object(o).values().forEach(StandInServer::withoutOwnKeys);
        } else if (o instanceof List) {
            Json.array(o).forEach(StandInServer::withoutOwnKeys);
        }
        return o;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) m.put((String) keysAndValues[k], keysAndValues[k + 1]);
        return m;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
