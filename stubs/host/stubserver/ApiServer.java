// Stands in for the app's web API (/api/v0/...): the JDK's HTTP server, data in memory, seeded with categories and circle accounts.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    static final int PAGE_SIZE = 20;
    static final String PREFIX = "/api/v0/";
    // A self-signed certificate for localhost; the tests' JVM trusts it (javax.net.ssl.trustStore in pom.xml)
    static final String KEY_STORE = "stubs/host/localhost.p12", KEY_PASSWORD = "stubserver";

    static class User { int id; String token, name; final LinkedHashSet<Event> likes = new LinkedHashSet<>(); }
    static class Circle { int id; String email, password, name; boolean active; Event event; }
    static class Category { int id, level; String name; Category parent; }
    static class Event {
        int id; Circle circle; String name, comment, openTime, closeTime, link, tagString, picture;
        Category c1, c2, c3, c4; JSONArray menus = new JSONArray(); Double lat, lng; Coupon coupon;
        final List<Comment> comments = new ArrayList<>();
        final List<Info> infos = new ArrayList<>();
        Category level(int level) { return new Category[]{c1, c2, c3, c4}[level - 1]; }
    }
    static class Coupon { int id; Event event; String title, content, startTime, endTime, picture; Integer listPrice, discountedPrice; }
    static class Comment { int id; Event event; User user; String content, createdAt; }
    static class Info { int id; Event event; String content, picture, createdAt; }

    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    final HttpServer server;
    final String base;
    final List<User> users = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final Map<String, Circle> sessions = new HashMap<>();
    final List<Category> categories = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final List<byte[]> uploads = new ArrayList<>();
    int userSeq, eventSeq, couponSeq, commentSeq, infoSeq;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        start(port);
        System.out.println("Stub API server on https://localhost:" + port + PREFIX);
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    ApiServer(int port) throws IOException {
        base = "https://localhost:" + port;
        seed();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server = https;
        server.createContext("/", this::handle);
        server.start();
    }

    static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_PASSWORD.toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, KEY_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    void seed() {
        addCircle("circle@example.com", "password", "テストサークル", true);
        addCircle("pending@example.com", "password", "仮登録サークル", false);
        Category food = addCategory(1, "店", null), event = addCategory(1, "イベント", null);
        for (String place : new String[]{"正門前", "中庭", "体育館", "1号館"}) addCategory(2, place, null);
        String[][] tree = {
                {"食べ物", "焼き鳥", "ラーメン", "たこ焼き", "その他"}, {"飲み物", "コーヒー", "ジュース", "その他"},
                {"物販", "雑貨", "古本"}, {"ステージ&ショー", "ライブ", "ダンス", "演劇"}, {"展示", "写真", "美術"},
                {"体験", "ゲーム", "ワークショップ"}};
        for (int i = 0; i < tree.length; i++) {
            Category kind = addCategory(3, tree[i][0], i < 3 ? food : event);
            for (int j = 1; j < tree[i].length; j++) addCategory(4, tree[i][j], kind);
        }
    }

    void addCircle(String email, String password, String name, boolean active) {
        Circle c = new Circle();
        c.id = circles.size() + 1; c.email = email; c.password = password; c.name = name; c.active = active;
        circles.add(c);
    }

    Category addCategory(int level, String name, Category parent) {
        Category c = new Category();
        c.id = categories.size() + 1; c.level = level; c.name = name; c.parent = parent;
        categories.add(c);
        return c;
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = ex.getRequestURI().getPath();
            Matcher upload = Pattern.compile("/uploads/(\\d+)\\.jpg").matcher(path);
            if (upload.matches() && Integer.parseInt(upload.group(1)) <= uploads.size()) {
                byte[] bytes = uploads.get(Integer.parseInt(upload.group(1)) - 1);
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                send(ex, 200, bytes);
                return;
            }
            if (!path.startsWith(PREFIX)) throw new ApiError(404, "見つかりません。");
            answer = route(ex, path.substring(PREFIX.length()).replaceAll("/+$", "").split("/"));
        } catch (ApiError e) {
            status = e.status;
            answer = message(e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = message(String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    Object route(HttpExchange ex, String[] path) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        // The key names the route with its number as {id}, e.g. "GET events/{id}/comments".
        String key = method + " " + String.join("/", path).replaceAll("(^|/)\\d+(?=/|$)", "$1{id}");
        String id = Arrays.stream(path).filter(p -> p.matches("\\d+")).findFirst().orElse("");
        Map<String, String> query = new HashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), query);
        Map<String, Object> form = new HashMap<>();
        String body = readBody(ex, form);

        switch (key) {
            case "POST users": {
                User u = new User();
                u.id = ++userSeq;
                u.token = UUID.randomUUID().toString();
                u.name = "ゲスト" + u.id;
                users.add(u);
                return with(userJson(u), "token", u.token);
            }
            case "GET users/{id}": {
                User u = users.stream().filter(x -> id.equals(String.valueOf(x.id))).findFirst()
                        .orElseThrow(() -> new ApiError(404, "ユーザーが見つかりません。"));
                JSONArray comments = new JSONArray();
                events.stream().flatMap(e -> e.comments.stream()).filter(c -> c.user == u)
                        .sorted(Comparator.comparingInt((Comment c) -> -c.id))
                        .forEach(c -> comments.put(commentJson(c)));
                return with(userJson(u), "comments", comments);
            }
            case "PUT users/{id}": {
                User u = user(ex);
                if (!id.equals(String.valueOf(u.id))) throw new ApiError(403, "他のユーザーは編集できません。");
                u.name = required(form, "user[name]", "名前を入力してください。");
                return userJson(u);
            }
            case "POST circle_sessions": {
                Circle c = circles.stream()
                        .filter(x -> x.email.equals(text(form, "email")) && x.password.equals(text(form, "password")))
                        .findFirst().orElseThrow(() -> new ApiError(401, "メールアドレスかパスワードが違います。"));
                String token = UUID.randomUUID().toString();
                sessions.put(token, c);
                return with(circleJson(c), "access_token", token);
            }
            case "DELETE circle_sessions":
                circle(ex);
                sessions.remove(ex.getRequestHeaders().getFirst("ACCESS-TOKEN"));
                return message("ログアウトしました。");
            case "GET circles":
                return circleJson(circle(ex));
            case "PUT circles": {
                Circle c = circle(ex);
                c.name = required(form, "circle[name]", "サークル名を入力してください。");
                return circleJson(c);
            }
            case "POST circles/events": {
                Circle c = circle(ex);
                if (c.event != null) throw new ApiError(422, "イベントは作成済みです。");
                Event e = new Event();
                e.circle = c;
                saveEvent(e, body);
                e.id = ++eventSeq;
                events.add(e);
                c.event = e;
                return eventJson(e, null);
            }
            case "GET circles/events/{id}":
                return eventJson(ownEvent(ex, id), null);
            case "PUT circles/events/{id}": {
                Event e = ownEvent(ex, id);
                saveEvent(e, body);
                return eventJson(e, null);
            }
            case "DELETE circles/events/{id}": {
                Event e = ownEvent(ex, id);
                events.remove(e);
                e.circle.event = null;
                users.forEach(u -> u.likes.remove(e));
                return message("イベントを削除しました。");
            }
            case "POST circles/events/{id}/picture": {
                Event e = ownEvent(ex, id);
                if (!(form.get("event[picture]") instanceof byte[])) throw new ApiError(422, "画像がありません。");
                e.picture = store(form.get("event[picture]"));
                return eventJson(e, null);
            }
            case "GET circles/events/{id}/coupons":
                return couponJson(coupon(ownEvent(ex, id)));
            case "POST circles/events/{id}/coupons": {
                Event e = ownEvent(ex, id);
                Coupon c = new Coupon();
                c.event = e;
                fillCoupon(c, form);
                c.id = ++couponSeq;
                e.coupon = c;
                return couponJson(c);
            }
            case "PUT circles/events/{id}/coupons": {
                Coupon c = coupon(ownEvent(ex, id));
                fillCoupon(c, form);
                return couponJson(c);
            }
            case "DELETE circles/events/{id}/coupons": {
                Event e = ownEvent(ex, id);
                coupon(e);
                e.coupon = null;
                return message("クーポンを削除しました。");
            }
            case "POST circles/events/{id}/latest_info": {
                Event e = ownEvent(ex, id);
                Object picture = form.get("info[picture]");
                if (text(form, "info[content]").trim().isEmpty() && !(picture instanceof byte[])) {
                    throw new ApiError(422, "内容を入力してください。");
                }
                Info info = new Info();
                info.id = ++infoSeq;
                info.event = e;
                info.content = text(form, "info[content]");
                info.picture = picture instanceof byte[] ? store(picture) : null;
                info.createdAt = now();
                e.infos.add(info);
                return infoJson(info, null);
            }
            case "GET events/favorite": {
                List<Event> liked = new ArrayList<>(user(ex).likes);
                Collections.reverse(liked);
                return page(liked.stream(), query, this::eventItem);
            }
            case "GET events/{id}":
                return eventJson(event(id), optionalUser(ex));
            case "GET events/{id}/latest_info": {
                User u = optionalUser(ex);
                return page(event(id).infos.stream().sorted(Comparator.comparingInt((Info i) -> -i.id)), query,
                        i -> infoJson(i, u));
            }
            case "GET events/{id}/comments":
                return page(event(id).comments.stream().sorted(Comparator.comparingInt((Comment c) -> -c.id)), query,
                        ApiServer::commentJson);
            case "POST events/{id}/comments": {
                User u = user(ex);
                Event e = event(id);
                Comment c = new Comment();
                c.content = required(form, "content", "口コミを入力してください。");
                c.id = ++commentSeq;
                c.event = e;
                c.user = u;
                c.createdAt = now();
                e.comments.add(c);
                return json("message", "口コミを投稿しました。", "id", c.id);
            }
            case "POST favorites":
                user(ex).likes.add(event(text(form, "event_id")));
                return message("お気に入りに追加しました。");
            case "DELETE favorites":
                user(ex).likes.remove(event(query.getOrDefault("event_id", "")));
                return message("お気に入りから外しました。");
            case "GET time_line":
            case "GET time_line/picture": {
                User u = optionalUser(ex);
                boolean pictures = path.length > 1;
                return page(events.stream().flatMap(e -> e.infos.stream()).filter(i -> !pictures || i.picture != null)
                        .sorted(Comparator.comparingInt((Info i) -> -i.id)), query, i -> infoJson(i, u));
            }
            case "GET search/category": {
                Stream<Event> found = events.stream();
                for (int level = 1; level <= 4; level++) {
                    String name = query.getOrDefault("category" + level, "");
                    if (name.isEmpty()) continue;
                    final int l = level;
                    found = found.filter(e -> name.equals(e.level(l).name));
                }
                return page(found.sorted(order(query.getOrDefault("order", "0"), e -> -e.id)), query, this::eventItem);
            }
            case "GET search/tag": {
                List<String> tags = Arrays.stream(query.getOrDefault("tags", "").split("\\s+"))
                        .filter(t -> !t.isEmpty()).collect(Collectors.toList());
                return page(events.stream().filter(e -> !tags.isEmpty() && tagsOf(e).containsAll(tags))
                        .sorted(Comparator.comparingInt((Event e) -> -e.id)), query, this::eventItem);
            }
            case "GET categories": {
                String c1 = query.getOrDefault("category1", ""), c3 = query.getOrDefault("category3", "");
                return new JSONObject()
                        .put("category1", categoryList(c -> c.level == 1))
                        .put("category2", categoryList(c -> c.level == 2))
                        .put("category3", categoryList(c -> c.level == 3 && (c1.isEmpty() || c.parent.name.equals(c1))))
                        .put("category4", categoryList(c -> c.level == 4 && (c3.isEmpty() || c.parent.name.equals(c3))
                                && (c1.isEmpty() || c.parent.parent.name.equals(c1))));
            }
            case "GET categories/children": {
                String name = query.getOrDefault("category", "");
                return new JSONObject()
                        .put("children", categoryList(c -> c.parent != null && c.parent.name.equals(name)))
                        .put("grandchildren", categoryList(c -> c.parent != null && c.parent.parent != null
                                && c.parent.parent.name.equals(name)));
            }
            case "GET coupons/{id}":
                return couponJson(events.stream().map(e -> e.coupon).filter(c -> c != null && id.equals(String.valueOf(c.id)))
                        .findFirst().orElseThrow(() -> new ApiError(404, "クーポンが見つかりません。")));
            case "GET coupons":
            case "GET coupons/comment":
            case "GET coupons/favorite": {
                User u = "1".equals(query.get("favorite")) ? user(ex) : null;
                String order = path.length == 1 ? "0" : path[1].equals("favorite") ? "1" : "2";
                return page(events.stream().filter(e -> e.coupon != null && (u == null || u.likes.contains(e)))
                        .sorted(order(order, e -> -e.coupon.id)), query, e -> couponJson(e.coupon));
            }
            default:
                throw new ApiError(404, "見つかりません。");
        }
    }

    // ---- requests ----

    static void decodeForm(String raw, Map<String, ? super String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** Reads the body: form fields (multipart files as bytes) go into form; the text is returned for JSON. */
    static String readBody(HttpExchange ex, Map<String, Object> form) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(text, form);
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] all = new byte[bytes.length + 2];
            all[0] = '\r';
            all[1] = '\n';
            System.arraycopy(bytes, 0, all, 2, bytes.length);
            int at = indexOf(all, delimiter, 0);
            while (at >= 0 && at + delimiter.length + 1 < all.length && all[at + delimiter.length] != '-') {
                int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at + delimiter.length);
                int next = indexOf(all, delimiter, headEnd + 4);
                if (headEnd < 0 || next < 0) break;
                String head = new String(all, at + delimiter.length, headEnd - at - delimiter.length, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(all, headEnd + 4, next);
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    form.put(name.group(1), head.contains("filename=") ? data : new String(data, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }
        return text;
    }

    static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String text(Map<String, Object> form, String name) {
        Object value = form.get(name);
        return value instanceof String ? (String) value : "";
    }

    static String required(Map<String, Object> form, String name, String message) {
        String value = text(form, name).trim();
        if (value.isEmpty()) throw new ApiError(422, message);
        return value;
    }

    User user(HttpExchange ex) {
        User u = optionalUser(ex);
        if (u == null) throw new ApiError(401, "ユーザー登録がありません。");
        return u;
    }

    User optionalUser(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("USER-TOKEN");
        return users.stream().filter(u -> u.token.equals(token)).findFirst().orElse(null);
    }

    Circle circle(HttpExchange ex) {
        Circle c = sessions.get(Objects.toString(ex.getRequestHeaders().getFirst("ACCESS-TOKEN"), ""));
        if (c == null) throw new ApiError(401, "サークルとしてログインしてください。");
        return c;
    }

    Event event(String id) {
        return events.stream().filter(e -> id.equals(String.valueOf(e.id))).findFirst()
                .orElseThrow(() -> new ApiError(404, "イベントが見つかりません。"));
    }

    Event ownEvent(HttpExchange ex, String id) {
        Circle c = circle(ex);
        if (c.event == null || !id.equals(String.valueOf(c.event.id))) throw new ApiError(404, "イベントが見つかりません。");
        return c.event;
    }

    static Coupon coupon(Event e) {
        if (e.coupon == null) throw new ApiError(404, "クーポンがありません。");
        return e.coupon;
    }

    /** Takes the JSON that the event editor builds: {"event": {name, comment, times, link, category1-4, tag_string, menus, lat, lng}}. */
    void saveEvent(Event e, String body) throws JSONException {
        JSONObject in = new JSONObject(body.isEmpty() ? "{}" : body).optJSONObject("event");
        if (in == null) throw new ApiError(422, "イベントの内容がありません。");
        String name = in.optString("name").trim();
        if (name.isEmpty()) throw new ApiError(422, "イベント名を入力してください。");
        Category c1 = findCategory(1, in.optString("category1"), null);
        Category c2 = findCategory(2, in.optString("category2"), null);
        Category c3 = c1 == null ? null : findCategory(3, in.optString("category3"), c1);
        String c4name = in.optString("category4").trim();
        if (c2 == null || c3 == null || c4name.isEmpty()) throw new ApiError(422, "カテゴリーを選択してください。");
        Category c4 = findCategory(4, c4name, c3);
        e.c1 = c1; e.c2 = c2; e.c3 = c3;
        e.c4 = c4 != null ? c4 : addCategory(4, c4name, c3);
        e.name = name;
        e.comment = in.optString("comment");
        e.openTime = orNull(in.optString("open_time"));
        e.closeTime = orNull(in.optString("close_time"));
        e.link = in.optString("link");
        e.tagString = in.optString("tag_string", in.optString("tags"));
        e.menus = new JSONArray();
        JSONArray menus = in.optJSONArray("menus");
        for (int i = 0; menus != null && i < menus.length(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            e.menus.put(new JSONObject().put("name", menu.optString("name")).put("price", menu.optInt("price")));
        }
        double lat = in.optDouble("lat", 0), lng = in.optDouble("lng", 0);
        boolean placed = !Double.isNaN(lat) && !Double.isNaN(lng) && (lat != 0 || lng != 0);
        e.lat = placed ? lat : null;
        e.lng = placed ? lng : null;
    }

    Category findCategory(int level, String name, Category parent) {
        return categories.stream().filter(c -> c.level == level && c.name.equals(name) && (parent == null || c.parent == parent))
                .findFirst().orElse(null);
    }

    /** Takes the coupon form (coupon[title], [list_price], [discounted_price], [content], [start_time], [end_time], [picture]). */
    void fillCoupon(Coupon c, Map<String, Object> form) {
        c.title = required(form, "coupon[title]", "タイトルを入力してください。");
        c.content = text(form, "coupon[content]");
        c.listPrice = number(text(form, "coupon[list_price]"));
        c.discountedPrice = number(text(form, "coupon[discounted_price]"));
        c.startTime = orNull(text(form, "coupon[start_time]"));
        c.endTime = orNull(text(form, "coupon[end_time]"));
        if (form.get("coupon[picture]") instanceof byte[]) c.picture = store(form.get("coupon[picture]"));
    }

    String store(Object picture) {
        uploads.add((byte[]) picture);
        return base + "/uploads/" + uploads.size() + ".jpg";
    }

    static Integer number(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String orNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }

    static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
    }

    static List<String> tagsOf(Event e) {
        return Arrays.asList(Objects.toString(e.tagString, "").split("\\s+"));
    }

    int favorites(Event e) {
        return (int) users.stream().filter(u -> u.likes.contains(e)).count();
    }

    /** Order 1 is most favourites first, 2 most comments first, otherwise newest first. */
    Comparator<Event> order(String order, ToIntFunction<Event> newest) {
        Comparator<Event> byNew = Comparator.comparingInt(newest);
        if (order.equals("1")) return Comparator.comparingInt((Event e) -> -favorites(e)).thenComparing(byNew);
        if (order.equals("2")) return Comparator.comparingInt((Event e) -> -e.comments.size()).thenComparing(byNew);
        return byNew;
    }

    static <T> JSONArray page(Stream<T> items, Map<String, String> query, Function<T, Object> toJson) {
        Integer page = number(query.getOrDefault("page", "1"));
        JSONArray out = new JSONArray();
        items.skip((long) Math.max(page == null ? 1 : page, 1) * PAGE_SIZE - PAGE_SIZE).limit(PAGE_SIZE)
                .forEach(item -> out.put(toJson.apply(item)));
        return out;
    }

    // ---- answers ----

    static JSONObject message(String text) {
        return json("message", text);
    }

    static Object nullable(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    JSONArray categoryList(Predicate<Category> which) {
        JSONArray out = new JSONArray();
        categories.stream().filter(which).forEach(c -> out.put(json("id", c.id, "name", c.name)));
        return out;
    }

    /** Builds an object from name, value pairs; a null value leaves its name out (org.json drops it). */
    static JSONObject json(Object... pairs) {
        return with(new JSONObject(), pairs);
    }

    static JSONObject with(JSONObject o, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject userJson(User u) {
        return json("id", u.id, "name", u.name);
    }

    static JSONObject circleJson(Circle c) {
        return json("id", c.id, "name", c.name, "activation_state", c.active ? "active" : "pending", "event",
                c.event == null ? null : json("id", c.event.id, "name", c.event.name, "has_coupon", c.event.coupon != null));
    }

    /** One event of a list; picture, lat and lng are left out when the event has none. */
    JSONObject eventItem(Event e) {
        return json("id", e.id, "name", e.name, "comment", e.comment, "open_time", nullable(e.openTime),
                "close_time", nullable(e.closeTime), "link", e.link, "favorites_count", favorites(e),
                "picture", e.picture, "lat", e.lat, "lng", e.lng);
    }

    JSONObject eventJson(Event e, User u) {
        return with(eventItem(e), "circle_name", e.circle.name, "tag_string", e.tagString,
                "category", json("category1", e.c1.name, "category2", e.c2.name, "category3", e.c3.name, "category4", e.c4.name),
                "following", u != null && u.likes.contains(e), "has_coupon", e.coupon != null,
                "coupon_id", e.coupon == null ? null : e.coupon.id, "menus", e.menus,
                "geo_location", e.lat == null ? null : json("lat", e.lat, "lng", e.lng));
    }

    static JSONObject couponJson(Coupon c) {
        return json("id", c.id, "event_id", c.event.id, "event_name", c.event.name, "event_picture", c.event.picture,
                "title", c.title, "content", c.content, "list_price", c.listPrice, "discounted_price", c.discountedPrice,
                "start_time", nullable(c.startTime), "end_time", nullable(c.endTime), "picture", c.picture);
    }

    static JSONObject commentJson(Comment c) {
        return json("id", c.id, "content", c.content, "created_at", c.createdAt, "user_name", c.user.name,
                "event_id", c.event.id, "event_name", c.event.name, "event_picture", c.event.picture);
    }

    static JSONObject infoJson(Info i, User u) {
        return json("id", i.id, "content", i.content, "created_at", i.createdAt, "event_id", i.event.id,
                "event_name", i.event.name, "event_like", u != null && u.likes.contains(i.event),
                "event_picture", i.event.picture, "picture", i.picture);
    }
}
