// Stand-in for the app's campus web API (the PHP scripts under /v3/ on the *.example hosts): a small
// loopback HTTP server on the JDK's com.sun.net.httpserver that keeps users, posts, likes, comments,
// messages, buses and push tokens in memory, loaded from server/seed.txt, and answers the paths in
// shared/notes/server-contract.md. Routing is on the path only; every JSON reply is UTF-8 and no-cache.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class CampusServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    private static final String UPLOADS = "https://portal.example/uploads/";
    private static final String TYPE_IMAGES = "https://portal.example/v3/app/images/types/";
    private static final String DEFAULT_PICTURE = "https://portal.example/v3/app/images/profile/default.jpg";
    /**
     * Every image path that was not uploaded here is answered with this one generated 8x8 PNG, so
     * a picture address never shows its own picture unless this server received it through an
     * upload.
     */
    private static final byte[] PNG = placeholderPng();

    private static class Post {
        String kind, id, by, title, time, image, content;
        int views;
        Map<String, String> extras = new LinkedHashMap<String, String>();
        Set<String> likes = new LinkedHashSet<String>();
        List<Map<String, String>> comments = new ArrayList<Map<String, String>>();
    }

    private static class Bus {
        Map<String, String> fields;
        List<String> stops = new ArrayList<String>();
        int at;
    }

    /**
     * All users, posts, likes, comments, messages, buses and tokens live only in these maps. Each
     * start reloads them from the seed, and nothing is written back, so changes last only until
     * stop.
     */
    private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> enrolled = new LinkedHashMap<String, Map<String, String>>();
    private final List<Post> posts = new ArrayList<Post>();
    private final Map<String, List<Map<String, String>>> inbox = new HashMap<String, List<Map<String, String>>>();
    private final Map<String, Bus> buses = new LinkedHashMap<String, Bus>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Set<String> deletedComments = new HashSet<String>();
    private final Map<String, Integer> uploadCount = new HashMap<String, Integer>();
    private final Map<String, String> lastUpload = new HashMap<String, String>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final List<Object[]> log = new ArrayList<Object[]>();
    private final Map<String, Object[]> overrides = new HashMap<String, Object[]>();
    /**
     * The version code that loginEnc.php reports stays 11 until publishVersion sets another value.
     */
    private int versionCode = 11;
    private HttpServer http;
    private ExecutorService pool;

    private CampusServer() {
    }

    // ---------------------------------------------------------------- lifecycle

    public static CampusServer start(int port) throws IOException {
        CampusServer s = new CampusServer();
        s.load(readSeed());
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "campus-server");
                t.setDaemon(true);
                return t;
            }
        });
        s.http.setExecutor(s.pool);
        final CampusServer self = s;
        s.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                self.serve(ex);
            }
        });
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        final CampusServer s = start(Integer.getInteger("campus.port", 8089));
        System.out.println("Campus API stand-in listening on http://127.0.0.1:" + s.port() + "/");
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                s.stop();
            }
        });
        Thread.currentThread().join();
    }

    /** Publishes a new app release: loginEnc answers its version code from then on. */
    public synchronized void publishVersion(int code) {
        versionCode = code;
    }

    /** Takes a bus out of service: getAvailableBuses.php no longer lists it and its paths answer "error". */
    public synchronized void takeOutOfService(String busNo) {
        buses.remove(busNo);
    }

    /** From now on answers each request whose path ends with pathEnd with this code and body, as a failing server would. */
    public synchronized void override(String pathEnd, int code, String body) {
        overrides.put(pathEnd, new Object[]{code, body});
    }

    // ---------------------------------------------------------------- read-only views for tests

    /** A copy of a registered user's fields (roll, password, pin, name, dob, email, mobile, image, type, banned, bus), or null. */
    public synchronized Map<String, String> user(String roll) {
        Map<String, String> u = users.get(upper(roll));
        return u == null ? null : new LinkedHashMap<String, String>(u);
    }

    /** The push token last uploaded through insertToken.php for this roll value, or null. */
    public synchronized String token(String roll) {
        return tokens.get(roll);
    }

    /** A post's fields (id, kind, by, title, time, image, content, views, likes, liked_by, comments, extras), or null. */
    public synchronized Map<String, String> post(String id) {
        Post p = find(null, id);
        if (p == null) return null;
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("id", p.id);
        m.put("kind", p.kind);
        m.put("by", p.by);
        m.put("title", p.title);
        m.put("time", p.time);
        m.put("image", p.image);
        m.put("content", p.content);
        m.put("views", String.valueOf(p.views));
        m.put("likes", String.valueOf(p.likes.size()));
        m.put("liked_by", join(p.likes, ","));
        m.put("comments", String.valueOf(p.comments.size()));
        m.putAll(p.extras);
        return m;
    }

    /** Copies of a post's comments (roll, name, image, type, time, message), oldest first. */
    public synchronized List<Map<String, String>> comments(String postId) {
        Post p = find(null, postId);
        return p == null ? new ArrayList<Map<String, String>>() : copies(p.comments);
    }

    /** The decoded form fields of every request so far whose path ends with pathEnd, in arrival order. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, String>> requests(String pathEnd) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Object[] e : log) {
            if (((String) e[0]).endsWith(pathEnd)) out.add(new LinkedHashMap<String, String>((Map<String, String>) e[1]));
        }
        return out;
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase(Locale.ROOT);
            // Any path ending in .jpg or .png gets status 200, even outside the upload and
            // type-image folders. The reply is the uploaded bytes for that path if there are any,
            // otherwise the placeholder, so no image request here ever answers 404.
            if (lower.endsWith(".jpg") || lower.endsWith(".png")) {
                byte[] uploaded = uploaded(path);
                if (uploaded != null) send(ex, 200, "image/jpeg", uploaded);
                else send(ex, 200, "image/png", PNG);
                return;
            }
            Map<String, String> p = params(ex);
            Object[] forced = overridden(path, p);
            if (forced != null) {
                send(ex, (Integer) forced[0], "text/plain; charset=UTF-8", ((String) forced[1]).getBytes(UTF8));
                return;
            }
            Object reply = route(path, p);
            if (reply == null) {
                send(ex, 404, "text/plain; charset=UTF-8", "404 Not Found".getBytes(UTF8));
            } else {
                send(ex, 200, JSON_TYPE, json(reply).getBytes(UTF8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    private synchronized Object[] overridden(String path, Map<String, String> p) {
        for (Map.Entry<String, Object[]> e : overrides.entrySet()) {
            if (path.endsWith(e.getKey())) {
                log.add(new Object[]{path, new LinkedHashMap<String, String>(p)});
                return e.getValue();
            }
        }
        return null;
    }

    private synchronized byte[] uploaded(String path) {
        return uploads.get(path);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.getResponseHeaders().set("Pragma", "no-cache");
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        parseForm(new String(buf.toByteArray(), Charset.forName("ISO-8859-1")), p);
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private synchronized Object route(String path, Map<String, String> p) {
        log.add(new Object[]{path, new LinkedHashMap<String, String>(p)});
        String name = path.substring(path.lastIndexOf('/') + 1);
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        if (dir.equals("/v3/app/auth/login/")) {
            if (name.equals("applogin.php")) return login(p, false);
            if (name.equals("loginEnc.php")) return login(p, true);
            if (name.equals("forgot_pin.php")) return forgotPin(p);
            if (name.equals("update_pin_pass.php")) return updatePinPass(p);
        } else if (dir.equals("/v3/app/auth/register/")) {
            if (name.equals("userexist.php")) return userExist(p);
            if (name.equals("register.php")) return register(p);
            if (name.equals("update_profile_img.php")) return updateImage(p);
        } else if (dir.equals("/v3/app/auth/actions/")) {
            if (name.equals("logout.php")) return status(users.containsKey(upper(p.get("roll"))) ? "ok" : "error");
            if (name.equals("updates.php")) return feed("updates", p);
            if (name.equals("placements.php")) return feed("placements", p);
            if (name.equals("fav.php")) return fav(p);
            if (name.equals("liked.php")) return liked(p);
            if (name.equals("views.php")) return views(p);
            if (name.equals("getFeed.php")) return getFeed(p);
            if (name.equals("placements_new.php")) return placementDetail(p);
            if (name.equals("comments.php")) return listComments(p);
            if (name.equals("write_comment.php")) return writeComment(p);
            // notify.php only answers ok. Nothing is sent to any device, and the tokens kept by
            // insertToken.php are never used to push anything.
            if (name.equals("notify.php")) return status("ok");
            if (name.equals("modify_comments.php")) return modifyComment(p);
            if (name.equals("messages.php")) return messages(p);
            if (name.equals("count_likes_comments.php")) return countLikesComments(p);
            if (name.equals("update_details.php")) return updateDetails(p);
        } else if (dir.equals("/v3/app/bus_auth/Locate/")) {
            if (name.equals("getAvailableBuses.php")) return availableBuses();
            if (name.equals("stops_path.php")) return stopsPath(p);
            if (name.equals("buslocation.php")) return busLocation(p);
        } else if (path.equals("/v3/insertToken.php")) {
            return insertToken(p);
        }
        return null;
    }

    // ---------------------------------------------------------------- A. auth

    private Object login(Map<String, String> p, boolean flat) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (flat) out.put("version_code", versionCode);
        Map<String, String> u = users.get(upper(p.get("roll")));
        String given = p.get("password");
        if (u == null || given == null || !(given.equals(u.get("password")) || dec(given).equals(u.get("password")))) {
            out.put("status", "error");
        } else if ("1".equals(u.get("banned"))) {
            out.put("status", "banned");
        } else {
            out.put("status", "ok");
            Map<String, Object> profile = new LinkedHashMap<String, Object>();
            profile.put("name", enc(u.get("name")));
            profile.put("roll", u.get("roll"));
            if (!flat) profile.put("password", u.get("password"));
            profile.put("dob", u.get("dob"));
            profile.put("email", u.get("email"));
            profile.put("mobile", u.get("mobile"));
            profile.put("image", u.get("image"));
            if (!flat) profile.put("pin", u.get("pin"));
            profile.put("type", u.get("type"));
            profile.put("bus_enable", u.get("bus"));
            if (flat) {
                out.putAll(profile);
            } else {
                List<Object> l = new ArrayList<Object>();
                l.add(profile);
                out.put("response", l);
            }
        }
        return out;
    }

    private Object userExist(Map<String, String> p) {
        String roll = upper(p.get("roll"));
        Map<String, String> e = enrolled.get(roll);
        if (e == null || users.containsKey(roll) || mobileOwner(mobile(p.get("mobile"))) != null) return status("exists");
        return obj("status", "ok", "name", e.get("name"), "type", e.get("type"));
    }

    private Object register(Map<String, String> p) {
        String roll = upper(p.get("rollno"));
        String password = nz(p.get("password"));
        String mobile = mobile(p.get("mobile"));
        Map<String, String> existing = users.get(roll);
        if (existing != null) {
            // A repeated POST of the same registration (Volley retry) answers as the first did.
            boolean same = password.equals(existing.get("password")) && mobile.equals(existing.get("mobile"));
            return status(same ? "ok" : "exists");
        }
        Map<String, String> e = enrolled.get(roll);
        if (e == null || !"NYL+".equals(p.get("auth"))) return status("error");
        Date dob = date(p.get("dob"));
        if (dob == null) return status("dob invalid");
        if (!nz(e.get("dob")).isEmpty() && !dob.equals(date(e.get("dob")))) return status("dob error");
        String pin = nz(p.get("pin"));
        if (password.length() < 8 || password.length() > 32 || !pin.matches("\\d{4}") || mobile.length() < 8) return status("error");
        if (mobileOwner(mobile) != null) return status("exists");
        Map<String, String> u = new LinkedHashMap<String, String>();
        u.put("roll", roll);
        u.put("password", password);
        u.put("pin", pin);
        String name = dec(nz(p.get("name"))).trim();
        u.put("name", name.isEmpty() ? e.get("name") : name);
        u.put("dob", p.get("dob").trim());
        u.put("email", nz(p.get("email")).trim());
        u.put("mobile", mobile);
        u.put("image", DEFAULT_PICTURE);
        String type = dec(nz(p.get("type"))).trim();
        u.put("type", type.isEmpty() ? e.get("type") : type);
        u.put("banned", "0");
        u.put("bus", "1".equals(e.get("bus")) ? "1" : "0");
        String image = nz(p.get("image")).trim();
        if (!image.isEmpty() && !image.equals("null")) {
            String url = upload(roll, image);
            if (url == null) return status("error");
            u.put("image", url);
        }
        users.put(roll, u);
        return status("ok");
    }

    private Object forgotPin(Map<String, String> p) {
        Map<String, String> u = users.get(upper(p.get("roll")));
        if (u == null) return status("error");
        return obj("status", "ok", "phone", u.get("mobile"));
    }

    private Object updatePinPass(Map<String, String> p) {
        Map<String, String> u = users.get(upper(p.get("roll")));
        String password = nz(p.get("new_password"));
        String pin = nz(p.get("new_pin"));
        if (u == null) return status("error");
        if (password.length() < 8 || password.length() > 32 || !pin.matches("\\d{4}")) return status("invalid");
        u.put("password", password);
        u.put("pin", pin);
        return status("ok");
    }

    // ---------------------------------------------------------------- E. profile

    private Object updateDetails(Map<String, String> p) {
        String roll = upper(p.get("roll"));
        Map<String, String> u = users.get(roll);
        if (u == null) return status("error");
        if (p.containsKey("nm")) {
            u.put("name", dec(p.get("nm")).trim());
        } else if (p.containsKey("eml")) {
            u.put("email", p.get("eml").trim());
        } else if (p.containsKey("pn")) {
            u.put("pin", dec(p.get("pn")).trim());
        } else if (p.containsKey("crds")) {
            u.put("password", dec(p.get("crds")));
        } else if (p.containsKey("mle")) {
            String m = mobile(p.get("mle"));
            String owner = mobileOwner(m);
            if (m.length() < 8 || (owner != null && !owner.equals(roll))) return status("exists");
            u.put("mobile", m);
        } else {
            return status("error");
        }
        return status("ok");
    }

    private Object updateImage(Map<String, String> p) {
        String roll = upper(p.get("roll"));
        if (!users.containsKey(roll)) return status("error");
        String url = upload(roll, nz(p.get("image")));
        if (url == null) return status("error");
        users.get(roll).put("image", url);
        return obj("status", "ok", "new_image", url);
    }

    /** Decodes a Base64 picture, keeps it under a new address and serves it there; the same picture sent again keeps its address. */
    private String upload(String roll, String base64) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length == 0) return null;
        String digest = sha1(bytes);
        String last = lastUpload.get(roll);
        if (last != null && last.startsWith(digest + " ")) return last.substring(digest.length() + 1);
        Integer n = uploadCount.get(roll);
        n = n == null ? 1 : n + 1;
        uploadCount.put(roll, n);
        String url = UPLOADS + roll + "-" + n + ".jpg";
        lastUpload.put(roll, digest + " " + url);
        uploads.put(url.substring(url.indexOf("/uploads/")), bytes);
        return url;
    }

    private Object countLikesComments(Map<String, String> p) {
        String roll = upper(p.get("roll"));
        int likes = 0, comments = 0;
        for (Post post : posts) {
            if (post.likes.contains(roll)) likes++;
            for (Map<String, String> c : post.comments) if (roll.equals(c.get("roll"))) comments++;
        }
        return obj("status", "ok", "likes", String.valueOf(likes), "comments", String.valueOf(comments));
    }

    // ---------------------------------------------------------------- B. feeds and posts

    private Object feed(String kind, Map<String, String> p) {
        String roll = upper(p.get("roll"));
        List<Object> items = new ArrayList<Object>();
        for (Post post : posts) {
            if (!post.kind.equals(kind)) continue;
            Map<String, String> by = poster(post);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("ID", post.id);
            m.put("TITLE", enc(post.title));
            m.put("IMAGE", post.image);
            m.put(kind.equals("updates") ? "TIME" : "POSTED AT", enc(post.time));
            m.put("like", post.likes.contains(roll) ? "true" : "false");
            m.put("LIKES COUNT", String.valueOf(post.likes.size()));
            m.put("COMMENTS COUNT", String.valueOf(post.comments.size()));
            m.put("VIEWS COUNT", String.valueOf(post.views));
            m.put("PROFILE_NAME", enc(by.get("name")));
            m.put("image", by.get("image"));
            m.put("PROFILE_TYPE", enc(by.get("type")));
            m.put("PROFILE_TYPE_IMG", typeImage(by.get("type")));
            items.add(m);
        }
        return obj("status", "ok", "response", items);
    }

    private Object fav(Map<String, String> p) {
        Post post = find(p.get("type"), p.get("id"));
        String roll = upper(p.get("roll"));
        if (post == null || !users.containsKey(roll)) {
            return obj("status", "error", "count", post == null ? "0" : String.valueOf(post.likes.size()));
        }
        if ("true".equalsIgnoreCase(p.get("liked"))) post.likes.add(roll);
        else post.likes.remove(roll);
        return obj("status", post.likes.contains(roll) ? "ok" : "unliked", "count", String.valueOf(post.likes.size()));
    }

    private Object liked(Map<String, String> p) {
        Post post = find(p.get("type"), p.get("id"));
        List<Object> people = new ArrayList<Object>();
        if (post != null) {
            for (String roll : post.likes) {
                Map<String, String> u = users.get(roll);
                if (u != null) people.add(obj("pref_name_std", enc(u.get("name")), "image", u.get("image")));
            }
        }
        return obj("status", post == null ? "404" : "ok", "response", people);
    }

    private Object views(Map<String, String> p) {
        Post post = find(p.get("type"), p.get("id"));
        if (post == null) return status("404");
        post.views++;
        return obj("status", "ok", "views_count", String.valueOf(post.views));
    }

    private Object getFeed(Map<String, String> p) {
        Post post = find(p.get("type"), p.get("id"));
        if (post == null) return status("404");
        return obj("status", "ok", "IMAGE", post.image, "TITLE", enc(post.title), "CONTENT", enc(post.content),
                "TIME", enc(post.time), "COMMENTS COUNT", String.valueOf(post.comments.size()));
    }

    private Object placementDetail(Map<String, String> p) {
        Post post = find("placements", p.get("post_id"));
        if (post == null) return status("404");
        StringBuilder fields = new StringBuilder("ID;TITLE;POSTED AT;IMAGE");
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("ID", post.id);
        m.put("TITLE", post.title);
        m.put("POSTED AT", post.time);
        m.put("IMAGE", post.image);
        for (Map.Entry<String, String> e : post.extras.entrySet()) {
            fields.append(';').append(e.getKey());
            m.put(e.getKey(), e.getValue());
        }
        m.put("COMMENTS COUNT", String.valueOf(post.comments.size()));
        List<Object> l = new ArrayList<Object>();
        l.add(m);
        return obj("status", "ok", "fields", fields.toString(), "response", l);
    }

    // ---------------------------------------------------------------- C. comments

    private Object listComments(Map<String, String> p) {
        Post post = find(p.get("type"), p.get("id"));
        Map<String, String> u = users.get(upper(p.get("roll")));
        List<Object> l = new ArrayList<Object>();
        if (post != null) {
            for (Map<String, String> c : post.comments) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("roll", c.get("roll"));
                m.put("profile", c.get("image"));
                m.put("name", enc(c.get("name")));
                m.put("time", c.get("time"));
                m.put("message", enc(c.get("message")));
                m.put("user_type", enc(c.get("type")));
                m.put("user_type_image", typeImage(c.get("type")));
                l.add(m);
            }
        }
        String ban = u != null && "1".equals(u.get("banned")) ? "1" : "0";
        return obj("status", post == null ? "404" : "ok", "comment_ban", ban, "response", l);
    }

    private Object writeComment(Map<String, String> p) {
        Post post = find(p.get("type"), p.get("id"));
        Map<String, String> u = users.get(upper(p.get("roll")));
        String text = dec(nz(p.get("comment")));
        String time = nz(p.get("time"));
        if (u == null || post == null || text.trim().isEmpty()) return status("error");
        if ("1".equals(u.get("banned"))) return status("banned");
        boolean repeated = false;
        for (Map<String, String> c : post.comments) {
            if (c.get("roll").equals(u.get("roll")) && c.get("time").equals(time) && c.get("message").equals(text)) repeated = true;
        }
        if (!repeated) post.comments.add(comment(u, time, text));
        return obj("status", "ok", "acc_type", enc(u.get("type")), "acc_type_img", typeImage(u.get("type")));
    }

    private Object modifyComment(Map<String, String> p) {
        Post post = find(p.get("type"), p.get("post_id"));
        String roll = upper(p.get("roll"));
        String time = nz(p.get("time_stamp"));
        if (post == null || !"true".equalsIgnoreCase(p.get("delete"))) return status("error");
        String key = post.kind + "|" + post.id + "|" + roll + "|" + time;
        for (Iterator<Map<String, String>> it = post.comments.iterator(); it.hasNext(); ) {
            Map<String, String> c = it.next();
            if (c.get("roll").equals(roll) && c.get("time").equals(time)) {
                it.remove();
                deletedComments.add(key);
                return status("ok");
            }
        }
        return status(deletedComments.contains(key) ? "ok" : "404");
    }

    // ---------------------------------------------------------------- D. messages

    private Object messages(Map<String, String> p) {
        List<Map<String, String>> l = inbox.get(upper(p.get("roll")));
        if (l == null) l = new ArrayList<Map<String, String>>();
        if ("true".equalsIgnoreCase(p.get("count"))) {
            int unread = 0;
            for (Map<String, String> m : l) if (!"1".equals(m.get("read"))) unread++;
            return obj("status", "ok", "count", String.valueOf(unread));
        }
        if (l.isEmpty()) return status("404");
        List<Object> out = new ArrayList<Object>();
        for (Map<String, String> m : l) {
            out.add(obj("image", m.get("image"), "PROFILE_NAME", m.get("from"), "MESSAGE", m.get("message")));
            m.put("read", "1");
        }
        return obj("status", "ok", "messages", out);
    }

    // ---------------------------------------------------------------- F. buses

    private Object availableBuses() {
        List<Object> l = new ArrayList<Object>();
        for (String no : buses.keySet()) l.add(obj("Bus", no));
        return obj("status", "ok", "available", l);
    }

    private Object stopsPath(Map<String, String> p) {
        Bus b = buses.get(nz(p.get("bus")).trim());
        if (b == null) return status("error");
        String[] here = b.stops.get(b.at).split(",");
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("Stops", join(b.stops, ";"));
        m.put("lat", here[0]);
        m.put("lng", here[1]);
        m.put("ROLE", b.fields.get("role"));
        m.put("INCHARGE NAME", b.fields.get("names"));
        m.put("INCHARGE PHONE", b.fields.get("phones"));
        m.put("TROLE", b.fields.get("trole"));
        m.put("TNAME", b.fields.get("tnames"));
        m.put("TPHONE", b.fields.get("tphones"));
        m.put("DRIVER NAME", enc(b.fields.get("driver")));
        m.put("Bus", enc(b.fields.get("label")));
        m.put("DRIVER CONTACT", enc(b.fields.get("contact")));
        m.put("Polyline", "yes".equalsIgnoreCase(b.fields.get("route")) ? polyline(b.stops) : "null");
        List<Object> l = new ArrayList<Object>();
        l.add(m);
        return obj("status", "ok", "response", l);
    }

    private Object busLocation(Map<String, String> p) {
        Bus b = buses.get(nz(p.get("bus")).trim());
        if (b == null) return status("error");
        // The reported position moves one stop forward on each request and wraps back to the first
        // stop after the last. For example, with 3 stops and at = 2, the next call gives stop 0.
        // The bus therefore moves only as often as it is asked, not with time or any tracker.
        b.at = (b.at + 1) % b.stops.size();
        String[] here = b.stops.get(b.at).split(",");
        List<Object> l = new ArrayList<Object>();
        l.add(obj("lat", here[0], "lng", here[1]));
        return obj("status", "ok", "response", l);
    }

    /** Google's encoded polyline format: each coordinate at 1e-5 degrees, as a zig-zag delta in 5-bit chunks plus 63. */
    static String polyline(List<String> stops) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (String s : stops) {
            String[] ll = s.split(",");
            long lat = Math.round(Double.parseDouble(ll[0].trim()) * 1e5);
            long lng = Math.round(Double.parseDouble(ll[1].trim()) * 1e5);
            encodeValue(sb, lat - lastLat);
            encodeValue(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ---------------------------------------------------------------- G. push

    private Object insertToken(Map<String, String> p) {
        String roll = nz(p.get("roll")).trim();
        String token = nz(p.get("token")).trim();
        if (roll.isEmpty() || roll.equals("null") || token.isEmpty()) return status("error");
        tokens.put(roll, token);
        return status("ok");
    }

    // ---------------------------------------------------------------- state helpers

    private Post find(String type, String id) {
        if (id == null) return null;
        Post byId = null;
        for (Post p : posts) {
            if (!p.id.equals(id.trim())) continue;
            if (type == null || p.kind.equalsIgnoreCase(type.trim())) return p;
            if (byId == null) byId = p;
        }
        return byId;
    }

    private Map<String, String> poster(Post post) {
        Map<String, String> u = users.get(post.by);
        return u != null ? u : obj("name", post.by, "image", DEFAULT_PICTURE, "type", "admin");
    }

    private String mobileOwner(String mobile) {
        for (Map<String, String> u : users.values()) if (u.get("mobile").equals(mobile)) return u.get("roll");
        return null;
    }

    private static Map<String, String> comment(Map<String, String> u, String time, String text) {
        return obj("roll", u.get("roll"), "name", u.get("name"), "image", u.get("image"), "type", u.get("type"),
                "time", time, "message", text);
    }

    private static String typeImage(String type) {
        return TYPE_IMAGES + nz(type).toLowerCase(Locale.ROOT) + ".png";
    }

    private static Object status(String s) {
        return obj("status", s);
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<String, T> obj(Object... kv) {
        Map<String, T> m = new LinkedHashMap<String, T>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], (T) kv[i + 1]);
        return m;
    }

    private static List<Map<String, String>> copies(List<Map<String, String>> l) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : l) out.add(new LinkedHashMap<String, String>(m));
        return out;
    }

    private static String join(Iterable<String> parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            if (sb.length() > 0) sb.append(sep);
            sb.append(s);
        }
        return sb.toString();
    }

    private static String upper(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String mobile(String s) {
        String m = nz(s).replace(" ", "").trim();
        return m.isEmpty() || m.startsWith("+") ? m : "+" + m;
    }

    private static Date date(String s) {
        SimpleDateFormat f = new SimpleDateFormat("d/M/yyyy", Locale.US);
        f.setLenient(false);
        try {
            return s == null || !s.trim().matches("\\d{1,2}/\\d{1,2}/\\d{4}") ? null : f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(nz(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(nz(s), "UTF-8");
        } catch (Exception e) {
            return nz(s);
        }
    }

    private static String sha1(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- seed

    private static List<String> readSeed() throws IOException {
        InputStream in = CampusServer.class.getResourceAsStream("/server/seed.txt");
        if (in == null) {
            File f = new File("stubs/server/seed.txt");
            if (!f.isFile()) throw new FileNotFoundException("seed not found: classpath /server/seed.txt or " + f.getAbsolutePath());
            in = new FileInputStream(f);
        }
        List<String> lines = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF8));
        try {
            String line;
            while ((line = r.readLine()) != null) lines.add(line);
        } finally {
            r.close();
        }
        return lines;
    }

    private void load(List<String> lines) {
        int n = 0;
        for (String line : lines) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|");
            String kind = parts[0].trim();
            Map<String, String> f = new LinkedHashMap<String, String>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq < 0) throw new IllegalArgumentException("seed line " + n + ": field without '=': " + parts[i]);
                f.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
            try {
                loadRecord(kind, f);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("seed line " + n + ": " + e.getMessage(), e);
            }
        }
    }

    private void loadRecord(String kind, Map<String, String> f) {
        if (kind.equals("user")) {
            Map<String, String> u = new LinkedHashMap<String, String>();
            for (String k : new String[]{"roll", "password", "pin", "name", "dob", "email", "mobile", "image", "type", "banned", "bus"}) {
                u.put(k, need(f, k));
            }
            u.put("roll", upper(u.get("roll")));
            users.put(u.get("roll"), u);
        } else if (kind.equals("enrolled")) {
            f.put("roll", upper(need(f, "roll")));
            need(f, "name");
            need(f, "type");
            enrolled.put(f.get("roll"), f);
        } else if (kind.equals("post")) {
            Post p = new Post();
            p.kind = need(f, "kind");
            p.id = need(f, "id");
            p.by = upper(need(f, "by"));
            p.title = need(f, "title");
            p.time = need(f, "time");
            p.image = need(f, "image");
            p.content = f.containsKey("content") ? f.get("content") : "";
            p.views = Integer.parseInt(f.containsKey("views") ? f.get("views") : "0");
            for (Map.Entry<String, String> e : f.entrySet()) {
                String k = e.getKey();
                if (k.equals(k.toUpperCase(Locale.ROOT)) && !k.equals(k.toLowerCase(Locale.ROOT))) p.extras.put(k, e.getValue());
            }
            if (find(null, p.id) != null) throw new IllegalArgumentException("duplicate post id " + p.id);
            posts.add(p);
        } else if (kind.equals("like")) {
            post(f).likes.add(upper(need(f, "roll")));
        } else if (kind.equals("comment")) {
            Map<String, String> u = users.get(upper(need(f, "roll")));
            if (u == null) throw new IllegalArgumentException("unknown user " + f.get("roll"));
            post(f).comments.add(comment(u, need(f, "time"), need(f, "text")));
        } else if (kind.equals("message")) {
            String to = upper(need(f, "to"));
            if (!inbox.containsKey(to)) inbox.put(to, new ArrayList<Map<String, String>>());
            inbox.get(to).add(CampusServer.<String>obj("from", need(f, "from"), "image", need(f, "image"),
                    "message", need(f, "text"), "read", "1".equals(f.get("read")) ? "1" : "0"));
        } else if (kind.equals("bus")) {
            Bus b = new Bus();
            b.fields = f;
            for (String k : new String[]{"no", "label", "driver", "contact", "role", "names", "phones", "trole", "tnames", "tphones", "route"}) {
                need(f, k);
            }
            for (String s : need(f, "stops").split(";")) b.stops.add(s.trim());
            buses.put(f.get("no"), b);
        } else {
            throw new IllegalArgumentException("unknown record kind " + kind);
        }
    }

    private Post post(Map<String, String> f) {
        Post p = find(null, need(f, "post"));
        if (p == null) throw new IllegalArgumentException("unknown post " + f.get("post"));
        return p;
    }

    private static String need(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null) throw new IllegalArgumentException("missing " + key);
        return v;
    }

    // ---------------------------------------------------------------- JSON and PNG writers

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    /** An 8x8 solid-colour RGB PNG: signature, IHDR, one zlib IDAT, IEND. */
    private static byte[] placeholderPng() {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            raw.write(0);
            for (int x = 0; x < 8; x++) {
                raw.write(0x3f);
                raw.write(0x7f);
                raw.write(0xbf);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(0x89);
        png.write('P');
        png.write('N');
        png.write('G');
        png.write(0x0d);
        png.write(0x0a);
        png.write(0x1a);
        png.write(0x0a);
        chunk(png, "IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(Charset.forName("US-ASCII"));
        writeInt(out, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(t, 0, t.length);
        out.write(data, 0, data.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
