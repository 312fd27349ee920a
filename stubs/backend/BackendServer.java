/*
 * Stand-in for the app's HTTP backend: the endpoints of Enums.ApiTask ("login.php" ...) under
 * /poondi/ on 127.0.0.1, on a JDK HttpServer, with users, friend requests, chats and moments kept
 * in memory and places and ads read from seed.json beside this file. It also takes the Backendless
 * client's file upload (POST <url>/<appId>/<secretKey>/files/<path>/<name>, answered with
 * {"fileURL":...}). Uploaded files and the seed images are served back under <url>files/.
 * A sign-up's verification code is written to the logger "backend", standing in for the email.
 * Answers are JSON: "success" 1 or 0, "message", and the keys each controller parses; dates are
 * "yyyy-MM-dd HH:mm:ss" in UTC; distances and radii are in km.
 */
package backend;

import com.alvezo.poondiappsdk.utils.Enums;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    private static final Logger LOG = Logger.getLogger("backend");
    private static final String ROOT = "/poondi/";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final long ONLINE_MILLIS = 60 * 1000L;
    private static final double NEARBY_KM = 50;
    private static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;
    // login_filter index: 15 mins, 1 hour, 1 day, 3 days, 60 days
    private static final long[] LOGIN_WITHIN = {15 * MINUTE, 60 * MINUTE, DAY, 3 * DAY, 60 * DAY};
    private static final String[] PRIVACY = {"last_seen", "profile_photo", "activity_status", "location", "messaging", "moments_stuff"};
    private static final int INBOX_PAGE = 10, MESSAGES_PAGE = 20;
    /**
     * Any two leading path segments are taken as application id and key, and neither is checked
     * here, unlike Backendless, which rejects an upload whose id or key it does not know.
     */
    private static final Pattern BACKENDLESS_UPLOAD = Pattern.compile("/*[^/]+/[^/]+/files/(.+)");
    private static final Pattern FB_ID_PARAM = Pattern.compile("fb_user_list\\[\\d+\\]\\[fb_id\\]");

    private static class User {
        int id;
        String email = "", pass = "", name = "", phone = "", gender = "", deviceToken = "", deviceId = "";
        String fbid = "", image = "", activityStatus = "", location = "", placeId = "", code = "";
        boolean verified;
        Double lat, lng;
        int[] privacy = new int[6];
        long seen;      // last sign-up, login or make-me-active
        long active;    // last make-me-active
        Set<Integer> contacts = new LinkedHashSet<>();
    }

    private static class Request {
        int id, from, to;
    }

    private static class Chat {
        String id;
        int a, b;
    }

    private static class Msg {
        int id, from, to;
        Chat chat;
        String text;
        long time;
        Set<Integer> hiddenFor = new HashSet<>();
    }

    private static class Place {
        String id, name, city, image;
        double lat, lng;
    }

    private static class Moment {
        int id;
        User user;
        Place place;
        String mediaType, image, video;
        long time;

        String content() {
            return "video".equals(mediaType) && !video.isEmpty() ? video : image;
        }
    }

    private static class Upload {
        String filename;
        byte[] data;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String url;
    private final Random random = new Random();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Request> requests = new LinkedHashMap<>();
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Moment> moments = new ArrayList<>();
    private final Map<String, Place> places = new LinkedHashMap<>();
    private final List<Map<String, Object>> ads = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int userSeq = 1, requestSeq = 1, chatSeq = 1, messageSeq = 1, momentSeq = 1, fileSeq = 1;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
        loadSeed();
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in running at " + backend.getUrl());
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            String rest = rawPath.length() > ROOT.length() ? rawPath.substring(ROOT.length()) : "";
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            Upload upload = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body, params);
            Matcher backendless = BACKENDLESS_UPLOAD.matcher(rest);
            if (rest.startsWith("files/") && exchange.getRequestMethod().equals("GET")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(decode(rest.substring("files/".length())));
                }
                if (data == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(rest), data);
                }
            } else if (backendless.matches() && upload != null) {
                String key = decode(backendless.group(1).replace("+", "%20"));
                String fileUrl;
                synchronized (this) {
                    // An existing file under the same path is always replaced here, whereas
                    // Backendless refuses to overwrite one unless the request asks for
                    // overwriting.
                    fileUrl = store(key, upload.data);
                }
                // The client reads the URL with a regex on "fileURL":"...", so '/' stays unescaped
                send(exchange, 200, "application/json", ("{\"fileURL\":\"" + fileUrl + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (rest.endsWith(".php")) {
                Map<String, Object> answer;
                synchronized (this) {
                    answer = api(rest.substring(0, rest.length() - ".php".length()), params, upload);
                }
                if (answer == null) {
                    send(exchange, 404, "text/plain", "Unknown endpoint".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", toJson(answer).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "request failed: " + exchange.getRequestURI(), e);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    // Text fields join the parameters; the first part with a filename is the upload.
    private static Upload parseMultipart(String contentType, byte[] body, Map<String, String> params) {
        if (contentType == null || !contentType.startsWith("multipart/") || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Upload upload = null;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int next = indexOf(body, delimiter, start);
            int dataStart = indexOf(body, headEnd, start);
            if (next < 0 || dataStart < 0 || dataStart > next) {
                break;
            }
            String head = new String(body, start, dataStart - start, StandardCharsets.ISO_8859_1);
            byte[] data = Arrays.copyOfRange(body, dataStart + 4, Math.max(dataStart + 4, next - 2));
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head);
            if (filename.find()) {
                if (upload == null) {
                    upload = new Upload();
                    upload.filename = filename.group(1);
                    upload.data = data;
                }
            } else if (name.find()) {
                params.putIfAbsent(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return upload;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String contentType(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    // Keeps the file and answers the URL it is served at.
    private String store(String key, byte[] data) {
        files.put(key, data);
        StringBuilder fileUrl = new StringBuilder(url).append("files");
        for (String segment : key.split("/")) {
            fileUrl.append('/').append(encode(segment));
        }
        return fileUrl.toString();
    }

    private String storeUpload(String folder, Upload upload) {
        String name = upload.filename.isEmpty() ? "file" : upload.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        return store(folder + "/" + (fileSeq++) + "_" + name, upload.data);
    }

    // ---- endpoints ----

    private Map<String, Object> api(String task, Map<String, String> p, Upload upload) {
        if (!isTask(task)) {
            return null;
        }
        switch (task) {
            case "signup": return signUp(p);
            case "account_verification": return accountVerification(p);
            case "login": return login(p);
            case "fb_login": return facebookLogin(p);
            case "sync_fb_contacts": return syncContacts(p, true);
            case "sync_phone_contacts": return syncContacts(p, false);
            case "send_message": return sendMessage(p);
            case "get_online_status": return onlineStatus(p);
            case "place_image": return placeImage(p);
            case "load_ads": return ok("Ads", "data", obj("ads", ads));
            default: break;
        }
        User me = user(p.get("user_id"));
        if (me == null) {
            return fail("Invalid user");
        }
        switch (task) {
            case "register_device":
                me.deviceId = s(p, "device_id");
                return ok("Device registered");
            case "update_location":
                Double lat = number(p.get("lat")), lng = number(p.get("lng"));
                if (lat == null || lng == null) {
                    return fail("Invalid location");
                }
                me.lat = lat;
                me.lng = lng;
                return ok("Location updated");
            case "update_username":
                me.name = s(p, "name");
                return ok("Username updated", "name", me.name);
            case "update_activity_status":
                me.activityStatus = s(p, "activity_status");
                return ok("Activity status updated", "activity_status", me.activityStatus);
            case "update_phone":
                me.phone = s(p, "phone");
                return ok("Phone number updated", "phone", me.phone);
            case "update_fbid":
                User other = userByFbid(s(p, "fbid"));
                if (other != null && other != me) {
                    return fail("Facebook id is used by another account");
                }
                me.fbid = s(p, "fbid");
                return ok("Facebook id updated");
            case "update_privacy":
                for (int i = 0; i < PRIVACY.length; i++) {
                    Double value = number(p.get(PRIVACY[i]));
                    if (value != null) {
                        me.privacy[i] = value.intValue();
                    }
                }
                return ok("Privacy updated", "data", privacy(new LinkedHashMap<>(), me));
            case "upload_profile_image":
                if (upload == null) {
                    return fail("No image received");
                }
                me.image = storeUpload("profile", upload);
                return ok("Profile image updated", "data", me.image);
            case "can_friend_request":
            case "send_friend_request":
                return friendRequest(me, user(p.get("user_id_to")), task.startsWith("send"));
            case "accept_friend_request":
            case "reject_friend_request":
                return answerFriendRequest(me, p, task.startsWith("accept"));
            case "load_friend_requests":
                List<Object> pending = new ArrayList<>();
                for (Request r : requests.values()) {
                    if (r.to == me.id) {
                        User from = users.get(r.from);
                        pending.add(obj("user_id_from", from.id, "request_id", r.id, "full_name", from.name, "profile_image_url", from.image));
                    }
                }
                return ok("Friend requests", "data", obj("requests", pending));
            case "load_contacts":
                List<Object> contacts = new ArrayList<>();
                for (int id : me.contacts) {
                    contacts.add(contactJson(users.get(id)));
                }
                return ok("Contacts", "data", obj("contacts", contacts));
            case "chat_main": return recentChats(me, (int) num(p, "limit_start"));
            case "chat_detail": return chatDetail(me, s(p, "thread_id"), (int) num(p, "limit_start"));
            case "delete_message": return deleteMessage(me, s(p, "message_id"));
            case "delete_inbox": return deleteInbox(me, s(p, "thread_id"));
            case "make_me_active":
                me.active = me.seen = System.currentTimeMillis();
                return ok("You are active");
            case "get_places": return getPlaces(me, num(p, "radius"));
            case "update_place":
                Place place = places.get(s(p, "place_id"));
                if (place == null) {
                    return fail("Unknown place");
                }
                me.placeId = place.id;
                me.location = place.name;
                me.lat = place.lat;
                me.lng = place.lng;
                return ok("Location updated");
            case "upload_moment": return uploadMoment(me, p, upload);
            case "trending_cities": return trendingCities(me);
            case "find_poondi": return findPoondi(me, num(p, "radius"), (int) num(p, "limit"));
            case "find_near_by": return findNearBy(me, p);
            default: return null;
        }
    }

    // Every endpoint of the app's Enums.ApiTask, "login.php?" ... without ".php?"
    private static boolean isTask(String task) {
        for (Enums.ApiTask apiTask : Enums.ApiTask.values()) {
            if (apiTask.getTask().equals(task + ".php?")) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> signUp(Map<String, String> p) {
        if (userByEmail(s(p, "email")) != null) {
            return fail("This email is already registered");
        }
        User u = newUser();
        u.email = s(p, "email");
        u.name = s(p, "name");
        u.pass = s(p, "pass");
        u.phone = s(p, "phone_number");
        u.deviceToken = s(p, "device_token");
        u.gender = s(p, "gender");
        u.code = String.format("%06d", random.nextInt(1000000));
        LOG.info("Verification code for " + u.email + ": " + u.code);
        return ok("A verification code was sent to " + u.email,
                "data", obj("id", u.id, "name", u.name, "user_phone", u.phone, "profile_image", u.image, "gender", u.gender));
    }

    private Map<String, Object> accountVerification(Map<String, String> p) {
        User u = userByEmail(s(p, "email_address"));
        if (u == null) {
            return fail("No account for this email");
        }
        if (!u.code.equals(s(p, "code"))) {
            return fail("Wrong verification code");
        }
        u.verified = true;
        return ok("Your account is verified");
    }

    private Map<String, Object> login(Map<String, String> p) {
        User u = userByEmail(s(p, "email_address"));
        if (u == null || !u.pass.equals(s(p, "password"))) {
            return fail("Wrong email or password");
        }
        if (!u.verified) {
            return fail("Please verify your account first");
        }
        u.deviceToken = s(p, "device_token");
        u.seen = System.currentTimeMillis();
        return ok("Login successful", "data", privacy(obj("id", u.id, "name", u.name, "user_phone", u.phone,
                "profile_image", u.image, "location", u.location, "activity_status", u.activityStatus, "gender", u.gender), u));
    }

    private Map<String, Object> facebookLogin(Map<String, String> p) {
        User u = userByFbid(s(p, "user_fbid"));
        if (u == null) {
            u = newUser();
            u.fbid = s(p, "user_fbid");
            u.email = s(p, "user_fb_email");
            u.name = s(p, "user_displayname");
            u.gender = s(p, "gender");
            u.image = s(p, "image_url");
            u.verified = true;
        }
        u.deviceToken = s(p, "device_token");
        u.seen = System.currentTimeMillis();
        return ok("Login successful", "data", privacy(obj("user_id", u.id, "username", u.name, "email_address", u.email,
                "user_fbid", u.fbid, "location", u.location, "activity_status", u.activityStatus, "phone", u.phone,
                "profile_image", u.image, "gender", u.gender), u));
    }

    private Map<String, Object> friendRequest(User me, User to, boolean send) {
        String refusal = null;
        if (to == null || to == me) {
            refusal = "Invalid user";
        } else if (me.contacts.contains(to.id)) {
            refusal = "contact";
        } else if (pendingRequest(me.id, to.id) != null || pendingRequest(to.id, me.id) != null) {
            refusal = "requested";
        }
        if (refusal != null) {
            return fail(refusal);
        }
        if (!send) {
            return ok("You can send a friend request");
        }
        Request r = new Request();
        r.id = requestSeq++;
        r.from = me.id;
        r.to = to.id;
        requests.put(r.id, r);
        return ok("Friend request sent", "data", r.id);
    }

    private Map<String, Object> answerFriendRequest(User me, Map<String, String> p, boolean accept) {
        int requestId = (int) num(p, "request_id");
        Request r = requests.get(requestId);
        if (r == null || r.to != me.id || r.from != (int) num(p, "user_id_to")) {
            // 2: the request is gone, so the app drops it from its cache
            return obj("success", 2, "message", "This friend request no longer exists", "data", requestId);
        }
        requests.remove(r.id);
        if (!accept) {
            return ok("Friend request rejected", "data", r.id);
        }
        User from = users.get(r.from);
        me.contacts.add(from.id);
        from.contacts.add(me.id);
        return ok("Friend request accepted", "data", privacy(obj("user_id", from.id, "full_name", from.name,
                "gender", from.gender, "location", from.location, "activity_status", from.activityStatus,
                "profile_image", from.image, "phone", from.phone, "request_id", r.id), from));
    }

    // Users whose Facebook ids (or phone numbers) were sent become contacts of the sender.
    private Map<String, Object> syncContacts(Map<String, String> p, boolean facebook) {
        User me = user(p.get("user_id"));
        if (me == null) {
            return fail("Invalid user");
        }
        Set<String> ids = new HashSet<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (facebook ? FB_ID_PARAM.matcher(e.getKey()).matches() : e.getKey().startsWith("phone")) {
                ids.add(e.getValue());
            }
        }
        List<Object> found = new ArrayList<>();
        for (User u : users.values()) {
            String key = facebook ? u.fbid : u.phone;
            if (u != me && !key.isEmpty() && ids.contains(key)) {
                me.contacts.add(u.id);
                u.contacts.add(me.id);
                found.add(contactJson(u));
            }
        }
        return ok("Contacts synced", "data", obj("users", found));
    }

    private Map<String, Object> sendMessage(Map<String, String> p) {
        User from = user(p.get("user_id_from")), to = user(p.get("user_id_to"));
        if (from == null || to == null || from == to) {
            return fail("Invalid user");
        }
        Chat chat = null;
        for (Chat c : chats.values()) {
            if ((c.a == from.id && c.b == to.id) || (c.a == to.id && c.b == from.id)) {
                chat = c;
            }
        }
        if (chat == null) {
            chat = new Chat();
            chat.id = String.valueOf(chatSeq++);
            chat.a = from.id;
            chat.b = to.id;
            chats.put(chat.id, chat);
        }
        Msg m = new Msg();
        m.id = messageSeq++;
        m.chat = chat;
        m.from = from.id;
        m.to = to.id;
        m.text = s(p, "message");
        m.time = System.currentTimeMillis();
        messages.add(m);
        return ok("Message sent", "data", obj("last_message_id", String.valueOf(m.id), "thread_id", chat.id,
                "message", m.text, "created_date", date(m.time)));
    }

    // The user's messages of a thread, newest first
    private List<Msg> visibleMessages(User me, Chat chat) {
        List<Msg> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (m.chat == chat && !m.hiddenFor.contains(me.id)) {
                list.add(m);
            }
        }
        return list;
    }

    private Map<String, Object> recentChats(User me, int start) {
        List<Msg> latest = new ArrayList<>();
        for (Chat chat : chats.values()) {
            List<Msg> list = (chat.a == me.id || chat.b == me.id) ? visibleMessages(me, chat) : new ArrayList<>();
            if (!list.isEmpty()) {
                latest.add(list.get(0));
            }
        }
        latest.sort((x, y) -> Integer.compare(y.id, x.id));
        List<Object> page = new ArrayList<>();
        for (Msg m : latest.subList(Math.min(Math.max(start, 0), latest.size()), Math.min(Math.max(start, 0) + INBOX_PAGE, latest.size()))) {
            User other = users.get(m.chat.a == me.id ? m.chat.b : m.chat.a);
            page.add(obj("thread_id", m.chat.id, "message_id", m.id, "from_id", other.id, "from_name", other.name,
                    "profile_image", other.image, "created_date", date(m.time), "message", m.text));
        }
        return ok("Recent chats", "limit_start", Math.max(start, 0) + page.size(), "data", page);
    }

    private Map<String, Object> chatDetail(User me, String threadId, int start) {
        Chat chat = chats.get(threadId);
        if (chat == null || (chat.a != me.id && chat.b != me.id)) {
            return fail("No such conversation");
        }
        List<Msg> list = visibleMessages(me, chat);
        List<Msg> newest = list.subList(Math.min(Math.max(start, 0), list.size()), Math.min(Math.max(start, 0) + MESSAGES_PAGE, list.size()));
        List<Object> page = new ArrayList<>();
        for (int i = newest.size() - 1; i >= 0; i--) {
            Msg m = newest.get(i);
            User from = users.get(m.from), to = users.get(m.to);
            page.add(obj("message_id", String.valueOf(m.id), "from_id", String.valueOf(from.id), "from_name", from.name,
                    "to_id", String.valueOf(to.id), "to_name", to.name, "message_media_type", "text",
                    "created_date", date(m.time), "message", m.text, "thread_id", chat.id));
        }
        return ok("Messages", "limit_start", Math.max(start, 0) + page.size(), "data", page);
    }

    private Map<String, Object> deleteMessage(User me, String messageId) {
        for (Msg m : messages) {
            if (String.valueOf(m.id).equals(messageId) && (m.from == me.id || m.to == me.id) && m.hiddenFor.add(me.id)) {
                return ok("Message deleted", "data", messageId);
            }
        }
        return fail("No such message");
    }

    private Map<String, Object> deleteInbox(User me, String threadId) {
        Chat chat = chats.get(threadId);
        if (chat == null || (chat.a != me.id && chat.b != me.id)) {
            return fail("No such conversation");
        }
        for (Msg m : messages) {
            if (m.chat == chat) {
                m.hiddenFor.add(me.id);
            }
        }
        return ok("Conversation deleted", "data", chat.id);
    }

    private Map<String, Object> onlineStatus(Map<String, String> p) {
        User friend = user(p.get("friend_id"));
        if (user(p.get("user_id")) == null || friend == null) {
            return fail("Invalid user");
        }
        if (System.currentTimeMillis() - friend.active <= ONLINE_MILLIS) {
            return ok("online");
        }
        return obj("success", 0, "message", "offline", "data", date(friend.seen));
    }

    private Map<String, Object> placeImage(Map<String, String> p) {
        Place place = places.get(s(p, "place_id"));
        return place == null ? fail("Unknown place") : ok("Place image", "data", place.image);
    }

    private Map<String, Object> getPlaces(User me, double radius) {
        if (me.lat == null) {
            return fail("Your location is not known yet");
        }
        List<Object> nearest = new ArrayList<>();
        for (Place place : placesWithin(me, radius)) {
            nearest.add(obj("place_id", place.id, "name", place.name, "photo_url", encode(place.image),
                    "distance", km(me, place)));
        }
        return ok("Places", "data", obj("nearest", nearest));
    }

    private Map<String, Object> uploadMoment(User me, Map<String, String> p, Upload upload) {
        Place place = places.get(s(p, "place_id"));
        if (place == null) {
            return fail("Unknown place");
        }
        if (upload == null) {
            return fail("No file received");
        }
        Moment m = new Moment();
        m.id = momentSeq++;
        m.user = me;
        m.place = place;
        m.mediaType = s(p, "media_type");
        m.image = storeUpload("moments", upload);
        m.video = s(p, "video_url");
        m.time = System.currentTimeMillis();
        moments.add(m);
        return ok("Moment uploaded", "data", m.image);
    }

    private Map<String, Object> trendingCities(User me) {
        Map<String, List<Moment>> byCity = new LinkedHashMap<>();
        for (int i = moments.size() - 1; i >= 0; i--) {
            Moment m = moments.get(i);
            byCity.computeIfAbsent(m.place.city, k -> new ArrayList<>()).add(m);
        }
        List<List<Moment>> ordered = new ArrayList<>(byCity.values());
        ordered.sort((x, y) -> Integer.compare(y.size(), x.size()));
        String myCity = cityOf(me);
        List<Object> cities = new ArrayList<>();
        for (List<Moment> list : ordered) {
            List<Object> items = new ArrayList<>();
            for (Moment m : list) {
                items.add(obj("id", String.valueOf(m.id), "media_type", m.mediaType, "creator_name", m.user.name,
                        "creator_image_url", m.user.image, "creator_id", String.valueOf(m.user.id), "created_date", date(m.time),
                        "city", m.place.city, "place_name", m.place.name, "place_id", m.place.id, "image_url", m.content()));
            }
            String city = list.get(0).place.city;
            cities.add(obj("city", city, "count", list.size(), "image_url", list.get(0).image,
                    "is_my_city", city.equals(myCity) ? 1 : 0, "moments", items));
        }
        return ok("Trending cities", "data", obj("cities", cities));
    }

    private Map<String, Object> findPoondi(User me, double radius, int limit) {
        if (me.lat == null) {
            return fail("Your location is not known yet");
        }
        List<Object> nearest = new ArrayList<>();
        for (Place place : placesWithin(me, radius)) {
            if (nearest.size() >= limit) {
                break;
            }
            Map<Integer, Moment> latest = new LinkedHashMap<>();
            for (int i = moments.size() - 1; i >= 0; i--) {
                Moment m = moments.get(i);
                if (m.place == place) {
                    latest.putIfAbsent(m.user.id, m);
                }
            }
            int male = 0, female = 0;
            List<Object> userList = new ArrayList<>();
            for (Moment m : latest.values()) {
                User u = m.user;
                male += u.gender.equals("male") ? 1 : 0;
                female += u.gender.equals("female") ? 1 : 0;
                userList.add(privacy(obj("id", u.id, "gender", u.gender, "user_name", u.name, "profile_image", u.image,
                        "activity_status", u.activityStatus, "user_phone", u.phone,
                        "moment", obj("id", String.valueOf(m.id), "content_url", m.content(), "media_type", m.mediaType,
                                "created_date", date(m.time))), u));
            }
            nearest.add(obj("place_id", place.id, "place_name", place.name, "place_image", place.image,
                    "male_count", male, "female_count", female, "total_persons", latest.size(),
                    "city", place.city, "distance", km(me, place), "user_list", userList));
        }
        return ok("Places near you", "data", obj("nearest", nearest));
    }

    private Map<String, Object> findNearBy(User me, Map<String, String> p) {
        Double lat = number(p.get("lat")), lng = number(p.get("lng"));
        if (lat == null || lng == null) {
            return fail("Invalid location");
        }
        String gender = s(p, "gender_filter");
        boolean contactsOnly = s(p, "people_filter").equals("contacts");
        long within = LOGIN_WITHIN[Math.max(0, Math.min(LOGIN_WITHIN.length - 1, (int) num(p, "login_filter")))];
        long now = System.currentTimeMillis();
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u == me || u.lat == null || distance(lat, lng, u.lat, u.lng) > NEARBY_KM
                    || (gender.equals("boys") && !u.gender.equals("male"))
                    || (gender.equals("girls") && !u.gender.equals("female"))
                    || (contactsOnly && !me.contacts.contains(u.id)) || now - u.seen > within) {
                continue;
            }
            found.add(u);
        }
        found.sort((x, y) -> Double.compare(distance(lat, lng, x.lat, x.lng), distance(lat, lng, y.lat, y.lng)));
        List<Object> nearest = new ArrayList<>();
        for (User u : found) {
            nearest.add(privacy(obj("id", u.id, "user_name", u.name, "lat", u.lat, "lng", u.lng, "profile_photo", u.image,
                    "gender", u.gender, "user_phone", u.phone, "activity_status", u.activityStatus, "location", u.location,
                    "distance", round(distance(lat, lng, u.lat, u.lng))), u));
        }
        return ok("Nearby users", "data", obj("nearest", nearest));
    }

    // ---- state helpers ----

    private User newUser() {
        User u = new User();
        u.id = userSeq++;
        u.seen = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    private User user(String id) {
        try {
            return id == null ? null : users.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private User userByFbid(String fbid) {
        for (User u : users.values()) {
            if (!fbid.isEmpty() && u.fbid.equals(fbid)) {
                return u;
            }
        }
        return null;
    }

    private Request pendingRequest(int from, int to) {
        for (Request r : requests.values()) {
            if (r.from == from && r.to == to) {
                return r;
            }
        }
        return null;
    }

    private Map<String, Object> contactJson(User u) {
        return privacy(obj("user_id", u.id, "full_name", u.name, "phone_number", u.phone, "location", u.location,
                "activity_status", u.activityStatus, "gender", u.gender, "profile_image_url", u.image), u);
    }

    private static Map<String, Object> privacy(Map<String, Object> json, User u) {
        for (int i = 0; i < PRIVACY.length; i++) {
            json.put(PRIVACY[i] + "_privacy", u.privacy[i]);
        }
        return json;
    }

    // The city of the place the user set, else of the place nearest to the user's coordinates
    private String cityOf(User u) {
        if (places.containsKey(u.placeId)) {
            return places.get(u.placeId).city;
        }
        List<Place> near = u.lat == null ? new ArrayList<>() : placesWithin(u, Double.MAX_VALUE);
        return near.isEmpty() ? "" : near.get(0).city;
    }

    private List<Place> placesWithin(User u, double radius) {
        List<Place> list = new ArrayList<>();
        for (Place place : places.values()) {
            if (distance(u.lat, u.lng, place.lat, place.lng) <= radius) {
                list.add(place);
            }
        }
        list.sort((x, y) -> Double.compare(distance(u.lat, u.lng, x.lat, x.lng), distance(u.lat, u.lng, y.lat, y.lng)));
        return list;
    }

    private static double km(User u, Place place) {
        return round(distance(u.lat, u.lng, place.lat, place.lng));
    }

    private static double round(double value) {
        return Math.round(value * 1000) / 1000.0;
    }

    // Great-circle distance in km
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    private static String s(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static Double number(String text) {
        try {
            return text == null ? null : Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double num(Map<String, String> p, String key) {
        Double value = number(p.get(key));
        return value == null ? 0 : value;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static Map<String, Object> ok(String message, Object... keysAndValues) {
        Map<String, Object> json = obj("success", 1, "message", message);
        json.putAll(obj(keysAndValues));
        return json;
    }

    // "data" is an empty object, since some handlers read it before they look at "success"
    private static Map<String, Object> fail(String message) {
        return obj("success", 0, "message", message, "data", obj());
    }

    // ---- seed ----

    @SuppressWarnings("unchecked")
    private void loadSeed() throws IOException {
        Map<String, Object> seed;
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("backend/seed.json is not on the class path");
            }
            seed = (Map<String, Object>) new JsonReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
        }
        for (Object item : (List<Object>) seed.get("places")) {
            Map<String, Object> json = (Map<String, Object>) item;
            Place place = new Place();
            place.id = (String) json.get("place_id");
            place.name = (String) json.get("name");
            place.city = (String) json.get("city");
            place.lat = (Double) json.get("lat");
            place.lng = (Double) json.get("lng");
            place.image = store("seed/" + json.get("image"), picture(place.name));
            places.put(place.id, place);
        }
        for (Object item : (List<Object>) seed.get("ads")) {
            Map<String, Object> json = (Map<String, Object>) item;
            ads.add(obj("ad_id", json.get("ad_id"), "title", json.get("title"),
                    "image_url", store("seed/" + json.get("image"), picture((String) json.get("title"))),
                    "ad_url", json.get("url")));
        }
    }

    // A plain coloured square, so the seed's images are served from here too
    private static byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, y < 64 ? rgb : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- JSON ----

    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object item : (List<?>) value) {
                sb.append(sep);
                writeJson(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    // Reads the seed file: objects, arrays, strings, numbers (as Double), true, false, null
    private static class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == '}') {
                    pos++;
                    return map;
                }
                do {
                    String key = (String) value();
                    skipSpace();
                    pos++; // ':'
                    map.put(key, value());
                    skipSpace();
                } while (text.charAt(pos++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (text.charAt(pos++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while ((c = text.charAt(pos++)) != '"') {
                    if (c == '\\') {
                        c = text.charAt(pos++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                            pos += 4;
                        } else if (c == 'n' || c == 't' || c == 'r') {
                            c = c == 'n' ? '\n' : c == 't' ? '\t' : '\r';
                        }
                    }
                    sb.append(c);
                }
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : Double.valueOf(word);
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
