// Stand-in for the app's backend, written for tests: HTTP front reached through the JVM proxy settings. Start: stubserver.LuckyServer.start() (or its main).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import stubserver.Shop.*;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import static stubserver.Shop.*;

public class LuckyServer implements HttpHandler {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    final Shop shop;
    final HttpServer http;
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    final Map<String, User> sessions = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, User> uploadTokens = new HashMap<>();
    final List<JsonObject> events = new ArrayList<>();

    public static LuckyServer start() throws IOException {
        return new LuckyServer();
    }

    private LuckyServer() throws IOException {
        try (Reader in = new InputStreamReader(LuckyServer.class.getResourceAsStream("/stubserver/seed.json"), StandardCharsets.UTF_8)) {
            shop = new Shop(GSON.fromJson(in, JsonObject.class));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this);
        http.setExecutor(pool);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("stubserver listening on 127.0.0.1:" + start().port());
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        shop.timer.cancel();
        pool.shutdownNow();
    }

    // ---- plain Java calls for tests (no HTTP endpoint does these)
    public void markOrderPaid(String outTradeNoOrOrderId) {
        synchronized (shop) {
            Order o = shop.orders.get(outTradeNoOrOrderId);
            if (o == null) throw new IllegalArgumentException("no order " + outTradeNoOrOrderId);
            shop.pay(o);
        }
    }

    public String lastOrderNo() {
        synchronized (shop) {
            String no = null;
            for (String k : shop.orders.keySet()) no = k;
            return no;
        }
    }

    public synchronized String lastSmsCode(String phone) { return smsCodes.get(phone); }

    public void setDrawDelayMillis(long ms) {
        synchronized (shop) {
            shop.setDrawDelay(ms);
        }
    }

    public void shipPrize(int productId) {
        synchronized (shop) {
            shop.ship(shop.phases.get(productId));
        }
    }

    public synchronized List<JsonObject> statsEvents() { return new ArrayList<>(events); }

    /** An operator's handout: the user gets n more coupons like the first one the seed gave them. */
    public void giveCoupons(String username, int n) {
        synchronized (shop) {
            User u = shop.user(username);
            for (int i = 0; i < n; i++) {
                Coupon c = new Coupon(), first = u.coupons.get(0);
                c.id = ++shop.seq;
                c.discount = first.discount; c.need = first.need; c.desc = first.desc; c.at = first.at; c.start = first.start; c.end = first.end;
                u.coupons.add(c);
            }
        }
    }

    // ---- HTTP plumbing
    static class Req {
        String method, host, path, cookie;
        String[] seg;
        final List<Integer> ids = new ArrayList<>();
        final Map<String, String> q = new HashMap<>();
        byte[] body;
        User user;
        int status = 200;
        HttpExchange ex;

        String q(String k) { return q.get(k); }
        int qi(String k, int def) {
            String v = q.get(k);
            return v == null || !v.matches("-?\\d+") ? def : Integer.parseInt(v);
        }
        JsonObject json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JsonObject() : GSON.fromJson(s, JsonObject.class);
        }
        Map<String, String> form() { return parse(new String(body, StandardCharsets.UTF_8)); }
        User need() {
            if (user == null) throw new Fail(401, "请先登录");
            return user;
        }
        int id(int i) { return ids.get(i); }
    }

    static Map<String, String> parse(String qs) {
        Map<String, String> r = new HashMap<>();
        if (qs != null) for (String kv : qs.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) try {
                r.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8").trim());
            } catch (Exception e) {
                r.put(kv.substring(0, i), kv.substring(i + 1).trim());
            }
        }
        return r;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        Object out;
        try {
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = (host != null ? host : String.valueOf(ex.getRequestURI().getHost())).replaceFirst(":\\d+$", "").toLowerCase();
            r.path = ex.getRequestURI().getPath().trim();
            r.seg = r.path.replaceFirst("^/", "").split("/");
            for (String s : r.seg) if (s.matches("-?\\d{1,9}")) r.ids.add(Integer.parseInt(s));
            r.q.putAll(parse(ex.getRequestURI().getRawQuery()));
            r.body = readAll(ex.getRequestBody());
            String c = ex.getRequestHeaders().getFirst("cookie");
            if (c != null && c.matches(".*\\bsid=[^;\\s]+.*")) r.user = sessions.get(c.replaceFirst(".*\\bsid=([^;\\s]+).*", "$1"));
            if (r.host.equals("files.lucky.example") && r.method.equals("GET")) {
                serveFile(r);
                return;
            }
            synchronized (shop) {
                shop.tick();
                out = route(r);
            }
        } catch (Fail f) {
            r.status = f.status;
            out = m("code", f.status, "message", f.getMessage(), "msg", f.getMessage(), "success", 0, "status", 0);
        } catch (Exception e) {
            e.printStackTrace();
            r.status = 500;
            out = m("code", 500, "message", String.valueOf(e));
        }
        if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", "sid=" + r.cookie + "; Path=/");
        send(ex, r.status, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    void serveFile(Req r) throws IOException {
        String name = r.seg[r.seg.length - 1];
        byte[] b = null;
        if (r.path.startsWith("/file/")) synchronized (this) {
            b = files.get(name);
        }
        else if (r.path.startsWith("/img/") && name.matches("[\\w.-]+")) {
            InputStream in = LuckyServer.class.getResourceAsStream("/stubserver/" + name);
            if (in != null) b = readAll(in);
        }
        if (b == null) send(r.ex, 404, "application/json; charset=utf-8", "{\"code\":404,\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        else send(r.ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", b);
    }

    Object route(Req r) throws Exception {
        switch (r.host) {
            case "api.lucky.example":
                return api(r);
            case "files.lucky.example":
                return upload(r);
            case "api.anzhuoshangdian.com": {
                List<Object> list = new ArrayList<>();
                for (JsonElement e : shop.seed.getAsJsonArray("versions"))
                    if (e.getAsJsonObject().get("version_code").getAsInt() > r.qi("version_code", 0)) list.add(0, e);
                return m("list", list.isEmpty() ? null : list);
            }
            case "stats.lucky.example": {
                if (!r.path.startsWith("/event/")) throw new Fail(404, "not found");
                byte[] b = r.body;
                if (b.length > 1 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b) b = readAll(new GZIPInputStream(new ByteArrayInputStream(b)));
                JsonObject ev = GSON.fromJson(new String(b, StandardCharsets.UTF_8), JsonObject.class);
                ev.addProperty("path", r.path);
                synchronized (this) {
                    events.add(ev);
                }
                return ok();
            }
            default:
                throw new Fail(404, "unknown host " + r.host);
        }
    }

    // ---- files.lucky.example uploads (multipart/form-data)
    Object upload(Req r) throws Exception {
        Map<String, String> fields = new HashMap<>();
        byte[] data = multipart(r, fields);
        if (data == null) throw new Fail(400, "没有文件");
        String hash = hex(MessageDigest.getInstance("SHA-1").digest(data));
        String name = hash.substring(0, 16) + (data.length > 3 && data[1] == 'P' && data[2] == 'N' ? ".png" : ".jpg");
        synchronized (this) {
            files.put(name, data);
        }
        String url = FILES + "/file/" + name;
        if (r.path.equals("/file/upload")) return m("fileName", url, "status", 1, "success", 1, "code", 0);
        if (r.path.equals("/upload/party")) {
            if (uploadTokens.get(fields.get("token")) == null) throw new Fail(403, "token无效");
            return m("hash", hash, "key", name, "url", url, "code", 0);
        }
        throw new Fail(404, "not found");
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static byte[] multipart(Req r, Map<String, String> fields) {
        byte[] b = r.body;
        int eol = indexOf(b, "\r\n".getBytes(), 0);
        if (eol < 3 || b[0] != '-' || b[1] != '-') return null;
        byte[] delim = ("\r\n" + new String(b, 0, eol, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (int at = eol + 2; ; ) {
            int hEnd = indexOf(b, "\r\n\r\n".getBytes(), at), end = indexOf(b, delim, at);
            if (hEnd < 0 || end < 0) return file;
            String head = new String(b, at, hEnd - at, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(b, hEnd + 4, end);
            String name = head.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) file = content;
            else fields.put(name, new String(content, StandardCharsets.UTF_8));
            at = end + delim.length + 2;
        }
    }

    static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- sessions and SMS outbox
    void login(Req r, User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u);
        r.cookie = sid;
        r.user = u;
    }

    synchronized Map<String, Object> sendSms(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) return m("success", 0, "msg", "手机号格式不正确");
        String code = String.format("%06d", shop.rnd.nextInt(1000000));
        smsCodes.put(phone, code);
        // No SMS is sent by this stub; the code is only printed and kept in smsCodes for
        // lastSmsCode, where the real service texts it to the phone.
        System.out.println("[stubserver] " + Shop.iso(Shop.now()) + " SMS outbox to " + phone + ": 您的验证码是" + code);
        return m("success", 1, "msg", "验证码已发送", "code", "0");
    }

    synchronized boolean codeOk(String phone, String code) {
        return phone != null && code != null && code.equals(smsCodes.get(phone));
    }

    static String decryptSign(String sign) {
        String[][] keys = {{"ENCRYPT_IV__HERE", "ENCRYPT_KEY_HERE"}, {"ENCRYPT_KEY_HERE", "ENCRYPT_IV__HERE"}};
        for (String[] k : keys) try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k[0].getBytes(), "AES"), new IvParameterSpec(k[1].getBytes()));
            return str(GSON.fromJson(new String(c.doFinal(Base64.getMimeDecoder().decode(sign)), StandardCharsets.UTF_8), JsonObject.class), "phone");
        } catch (Exception ignored) {
        }
        return null;
    }

    static <T> List<T> page(List<T> l, Req r) {
        int rows = Math.max(1, r.qi("rows", r.qi("row", 10))), from = Math.min(l.size(), (Math.max(1, r.qi("page", 1)) - 1) * rows);
        return new ArrayList<>(l.subList(from, Math.min(l.size(), from + rows)));
    }

    Phase phase(int id) {
        Phase ph = shop.phases.get(id);
        if (ph == null) throw new Fail(404, "商品不存在");
        return ph;
    }

    User owner(Req r) {
        String own = r.q("ownid");
        return empty(own) ? r.need() : shop.userById(own);
    }

    // ---- api.lucky.example
    Object api(Req r) throws Exception {
        Shop s = shop;
        if (r.seg.length == 3 && r.seg[1].equals("queryOrder")) {
            if (r.seg[0].equals("party")) {
                Party pa = s.parties.get(r.id(0));
                if (pa == null || pa.owner != r.need()) throw new Fail(404, "订单不存在");
                return pa.paid ? s.payParty(r.user, pa) : payFail("processing", "订单未支付");
            }
            Order o = s.orders.get(r.seg[2]);
            if (o == null) throw new Fail(404, "订单不存在");
            return orderResult(o);
        }
        if (r.seg.length == 3 && r.seg[0].equals("products") && r.seg[2].equals("previous")) {
            Product p = s.product(r.seg[1]);
            if (p == null && r.ids.size() == 1 && s.phases.containsKey(r.id(0))) p = s.phases.get(r.id(0)).p;
            if (p == null) throw new Fail(404, "商品不存在");
            List<Object> rows = new ArrayList<>();
            for (Phase ph : page(p.all.subList(1, p.all.size()), r)) {
                Map<String, Object> j = s.phaseJson(ph, null);
                j.put("prize_result", ph.result == null ? null : prize(ph, true));
                rows.add(j);
            }
            return m("rows", rows);
        }
        if (r.seg.length == 2 && r.seg[1].equals("unifiedorder")) {
            User u = r.need();
            boolean pay = "pay".equals(r.q("type"));
            Order o = s.order(u, r.seg[0], r.qi("totalFee", 0), r.qi("account", 0), pay ? r.qi("productId", 0) : 0, pay ? r.qi("partyId", 0) : 0, r.qi("redpackId", 0));
            JsonObject ch = s.seed.getAsJsonObject("payment").getAsJsonObject(r.seg[0].equals("webPay") ? "web" : r.seg[0].toLowerCase()).getAsJsonObject("params");
            return m("outTradeNo", o.no, "prepayid", "wx" + o.no, "package", "Sign=WXPay", "noncestr", Long.toHexString(s.rnd.nextLong()),
                    "timestamp", String.valueOf(o.at / 1000), "sign", hex(MessageDigest.getInstance("MD5").digest(o.no.getBytes())), "retcode", "0",
                    "appid", str(ch, "appId"), "partnerid", str(ch, "mchId"), "isPartyPay", o.partyId > 0, "amount", (float) o.fee, "productId", o.productId,
                    "redirectUrl", API + "/webPay/page/" + o.no, "queryUrl", API + "/" + r.seg[0] + "/queryOrder/" + o.no);
        }
        if (r.path.startsWith("/webPay/page/")) {
            Order o = s.orders.get(r.seg[2]);
            if (o == null) throw new Fail(404, "订单不存在");
            return m("outTradeNo", o.no, "amount", o.fee, "paid", o.paid, "message", "网页支付收银台（替身）：订单只在测试调用 markOrderPaid 后支付");
        }
        String key = r.method + " " + r.path.replaceAll("/-?\\d+(?=/|$)", "/#");
        switch (key) {
            // users
            case "POST /users/register": {
                JsonObject b = r.json();
                String un = str(b, "username"), pw = str(b, "password");
                if (empty(un) || empty(pw)) throw new Fail(400, "用户名和密码不能为空");
                if (s.user(un) != null) throw new Fail(409, "此用户名已被注册");
                User u = s.newUser(un, pw, false);
                login(r, u);
                return userFull(u);
            }
            case "POST /users/login": {
                JsonObject b = r.json();
                String un = str(b, "username"), pw = str(b, "password");
                User u;
                if (empty(un) && empty(pw)) {
                    u = r.user != null && r.user.anon ? r.user : s.newUser(null, null, true);
                    s.promote(u, str(b, "imei") + "/" + str(b, "androidid"));
                } else {
                    u = s.user(String.valueOf(un));
                    if (u == null || !u.password.equals(pw)) return m("status", 0, "success", 0, "msg", "用户名或密码错误", "message", "用户名或密码错误");
                }
                login(r, u);
                return userFull(u);
            }
            case "POST /users/registerByPhone": {
                JsonObject b = r.json();
                String phone = str(b, "phone"), pw = str(b, "password");
                String err = !codeOk(phone, str(b, "vcode")) ? "验证码错误" : s.user(phone) != null ? "该手机号已注册" : empty(pw) ? "密码不能为空" : null;
                if (err != null) return m("status", 0, "success", 0, "msg", err, "message", err, "code", 1);
                synchronized (this) {
                    smsCodes.remove(phone);
                }
                User u = s.newUser(phone, pw, false);
                u.phone = phone;
                login(r, u);
                return userFull(u);
            }
            case "GET /users/profile":
                return userFull(r.need());
            case "PUT /users/profile": {
                User u = r.need();
                JsonObject b = r.json();
                if (b.has("headImgUrl")) u.head = str(b, "headImgUrl");
                if (!empty(str(b, "nickname"))) u.nickname = str(b, "nickname");
                return userFull(u);
            }
            case "PUT /users/changePass": {
                User u = r.need();
                JsonObject b = r.json();
                if (u.password == null || !u.password.equals(str(b, "oldPass"))) throw new Fail(406, "原密码错误");
                if (empty(str(b, "newPass"))) throw new Fail(400, "新密码不能为空");
                u.password = str(b, "newPass");
                return ok();
            }
            case "GET /users/logout":
                sessions.values().removeIf(x -> x == r.user);
                return ok();
            case "GET /users/checkBond": {
                User u = r.q("username") == null ? null : s.user(r.q("username"));
                return m("showTips", u != null && r.user != null && r.user != u);
            }
            case "GET /users/lucky":
                return m("isLucky", s.lucky(r.need()) ? 1 : 0, "status", 1);
            case "GET /user/task":
                return m("taskNum", s.tasks(r.need()));
            case "GET /freePromotion/isJoined": {
                Phase ph = s.promoted.get(r.q("imei") + "/" + r.q("androidid"));
                if (ph == null) return m("isJoined", false);
                List<String> nums = new ArrayList<>();
                for (Part pt : ph.parts) if (pt.u == r.user) nums.addAll(pt.nums);
                return m("isJoined", true, "product", s.phaseJson(ph, r.user), "numbers", nums, "dvid", r.q("imei"));
            }
            // SMS codes
            case "GET /textMessages/register":
            case "POST /textMessages/registerByPhone": {
                String phone = r.method.equals("GET") ? r.q("phone") : decryptSign(str(r.json(), "sign"));
                if (phone == null) return m("success", 0, "msg", "参数错误");
                return s.user(phone) != null ? m("success", 0, "msg", "该手机号已注册") : sendSms(phone);
            }
            case "GET /textMessages/registerVerify":
                return codeOk(r.q("phone"), r.q("vcode")) ? m("success", 1, "msg", "验证成功") : m("success", 0, "msg", "验证码错误");
            case "GET /textMessages/forget":
                return s.user(String.valueOf(r.q("phone"))) == null ? m("success", 0, "msg", "该手机号未注册") : sendSms(r.q("phone"));
            case "POST /textMessages/resetPass": {
                JsonObject b = r.json();
                String phone = str(b, "phone");
                User u = phone == null ? null : s.user(phone);
                if (u == null || !codeOk(phone, str(b, "vcode"))) return m("success", 0, "msg", "验证码错误");
                if (empty(str(b, "password"))) return m("success", 0, "msg", "密码不能为空");
                u.password = str(b, "password");
                synchronized (this) {
                    smsCodes.remove(phone);
                }
                return m("success", 1, "msg", "密码已重置");
            }
            case "GET /textMessages/send": {
                User u = r.need(), other = r.q("phone") == null ? null : s.user(r.q("phone"));
                if (other != null && other != u) return m("success", 0, "msg", "该手机号已被绑定");
                u.bindPhone = r.q("phone");
                return sendSms(r.q("phone"));
            }
            case "POST /textMessages/verify": {
                User u = r.need();
                if (!codeOk(u.bindPhone, str(r.json(), "vcode"))) return m("success", 0, "msg", "验证码错误");
                u.phone = u.bindPhone;
                synchronized (this) {
                    smsCodes.remove(u.phone);
                }
                return m("success", 1, "msg", "绑定成功");
            }
            // coupons, addresses, transactions
            case "GET /redpack": {
                User u = r.need();
                List<Object> rows = new ArrayList<>();
                for (Coupon c : page(u.coupons, r)) rows.add(couponJson(c));
                return m("rows", rows, "count", available(u));
            }
            case "GET /addresses":
                return m("rows", page(r.need().addresses, r));
            case "POST /addresses":
            case "PUT /addresses/#": {
                User u = r.need();
                JsonObject a = r.json();
                if (key.startsWith("PUT")) {
                    JsonObject old = null;
                    for (JsonObject x : u.addresses) if (x.get("id").getAsInt() == r.id(0)) old = x;
                    if (old == null) throw new Fail(404, "地址不存在");
                    u.addresses.remove(old);
                    a.addProperty("id", r.id(0));
                } else a.addProperty("id", ++s.seq);
                u.addresses.add(a);
                return a;
            }
            case "GET /transactions": {
                List<Object> rows = new ArrayList<>();
                List<Tx> all = new ArrayList<>();
                for (Tx t : r.need().txs) if (t.income || "1".equals(r.q("cost"))) all.add(t);
                for (Tx t : page(all, r)) rows.add(txJson(t));
                return m("rows", rows, "count", String.valueOf(all.size()));
            }
            // participation records and prizes
            case "GET /participation/prize": {
                User u = owner(r);
                List<Phase> won = new ArrayList<>();
                for (Phase ph : s.phases.values()) if (ph.win != null && ph.win.u == u) won.add(ph);
                won.sort((a, b) -> Long.compare(b.drawnAt, a.drawnAt));
                List<Object> rows = new ArrayList<>();
                for (Phase ph : page(won, r)) rows.add(s.prizeRow(ph));
                return m("rows", rows);
            }
            case "POST /participation/#/takePrize":
                s.takePrize(r.need(), s.phases.get(r.id(0)));
                return ok();
            case "GET /participation/#/allRecords": {
                User u = owner(r);
                List<Object> rows = new ArrayList<>();
                for (Part pt : newest(phase(r.id(0)).parts))
                    if (pt.u == u) rows.add(m("createdAt", iso(pt.at), "ipAddr", pt.ip, "location", "本地", "count", pt.count, "timeToNumber", timeNum(pt.at), "lucky_numbers", pt.nums));
                return m("rows", rows);
            }
            case "GET /participation": {
                User u = owner(r);
                boolean notEnd = r.q.containsKey("notEnd"), active = r.q.containsKey("onlyActive"), finish = r.q.containsKey("finish"), all = !notEnd && !active && !finish;
                List<Phase> mine = new ArrayList<>();
                for (Part pt : newest(s.siteParts))
                    for (Phase ph : s.phases.values())
                        if (ph.parts.contains(pt) && pt.u == u && !mine.contains(ph)
                                && (all || notEnd && ph.result == null || active && ph.soldAt == 0 || finish && ph.result != null)) mine.add(ph);
                List<Object> rows = new ArrayList<>();
                for (Phase ph : page(mine, r)) rows.add(s.phaseJson(ph, u));
                return m("rows", rows, "count", mine.size(), "countdown", -1);
            }
            // share info and share orders
            case "GET /share/detail": {
                Phase ph = phase(r.qi("productId", 0));
                return s.shareInfo("我正在参与第" + ph.no + "期 " + ph.p.name, "一元就有机会获得" + ph.p.name + "，快来一起夺宝！", WEB + "/share/product?id=" + ph.id, ph.p.image);
            }
            case "GET /share/win": {
                Phase ph = phase(r.qi("productId", 0));
                return s.shareInfo("我在一元夺宝获得了" + ph.p.name, "第" + ph.no + "期 幸运号码 " + ph.result, WEB + "/share/win?id=" + ph.id, ph.p.image);
            }
            case "GET /shareOrders":
            case "GET /shareOrders/user/#": {
                User u = r.ids.isEmpty() ? null : r.id(0) == -1 ? r.need() : s.userById(String.valueOf(r.id(0)));
                List<Share> l = new ArrayList<>();
                for (Share x : s.shares) if (r.ids.isEmpty() || x.u == u) l.add(x);
                List<Object> rows = new ArrayList<>();
                for (Share x : page(l, r)) rows.add(s.shareJson(x));
                return m("rows", rows);
            }
            case "POST /shareOrders": {
                JsonObject b = r.json();
                return s.shareJson(s.share(r.need(), s.phases.get(b.has("productId") ? b.get("productId").getAsInt() : 0), str(b, "description"), str(b, "imageUrl")));
            }
            case "DELETE /shareOrders/#": {
                Share x = null;
                for (Share y : s.shares) if (y.id == r.id(0)) x = y;
                if (x == null || x.u != r.need() || x.status != 0) throw new Fail(403, "不能删除该晒单");
                s.shares.remove(x);
                x.ph.shared = false;
                return ok();
            }
            // products and phases
            case "GET /products": {
                List<Object> rows = new ArrayList<>();
                for (Product p : page(s.products, r)) rows.add(s.phaseJson(p.current, r.user));
                return m("rows", rows, "count", s.products.size(), "countdown", -1);
            }
            case "GET /products/waiting": {
                List<Phase> l = new ArrayList<>();
                for (Phase ph : s.phases.values()) if (ph.soldAt > 0) l.add(ph);
                l.sort((a, b) -> Long.compare(b.soldAt, a.soldAt) != 0 ? Long.compare(b.soldAt, a.soldAt) : b.id - a.id);
                long cd = -1;
                for (Phase ph : l) if (ph.result == null) cd = cd < 0 ? countdown(ph.period, true) : Math.min(cd, countdown(ph.period, true));
                List<Object> rows = new ArrayList<>();
                for (Phase ph : page(l, r)) rows.add(s.phaseJson(ph, r.user));
                return m("rows", rows, "count", l.size(), "countdown", cd);
            }
            case "GET /products/#/detail": {
                Phase ph = phase(r.id(0));
                return m("product", s.phaseJson(ph, r.user), "nextProduct", ph.p.current == ph ? null : s.phaseJson(ph.p.current, r.user),
                        "rows", rows(newest(ph.parts).subList(0, Math.min(10, ph.parts.size()))), "result", ph.result == null ? null : prize(ph, false),
                        "images", Collections.singletonList(ph.p.image), "countdown", countdown(ph.period, ph.result == null),
                        "participationCount", r.user == null ? null : m("allCount", countOf(ph, r.user), "times", timesOf(ph, r.user)));
            }
            case "GET /products/#/participation":
                return m("rows", rows(page(newest(phase(r.id(0)).parts), r)));
            case "GET /products/#/calculate":
                return s.calculate(phase(r.id(0)));
            case "POST /products/participate": {
                JsonObject b = r.json();
                String rp = str(b, "redpackId"), jc = str(b, "joinCount");
                return s.participate(r.need(), s.phases.get(b.has("productId") ? b.get("productId").getAsInt() : 0),
                        jc == null || !jc.matches("\\d{1,9}") ? 0 : Integer.parseInt(jc), rp == null || !rp.matches("\\d{1,9}") ? 0 : Integer.parseInt(rp),
                        r.ex.getRemoteAddress().getAddress().getHostAddress());
            }
            case "GET /focus": {
                List<Object> rows = new ArrayList<>();
                int pos = 0;
                for (JsonElement e : s.seed.getAsJsonArray("banners")) {
                    JsonObject b = e.getAsJsonObject().deepCopy();
                    b.addProperty("position", ++pos);
                    b.addProperty("image", FILES + "/img/" + str(b, "image"));
                    if (b.has("product")) {
                        Product p = s.product(str(b, "product"));
                        b.addProperty("productId", p.current.id);
                        b.addProperty("identifier", p.ident);
                        b.remove("product");
                    }
                    rows.add(b);
                }
                return m("rows", rows);
            }
            case "GET /config/lottery": {
                JsonObject l = s.seed.getAsJsonObject("lottery");
                return m("name", str(l, "name"), "url", str(l, "url"), "lotteryPid", s.period.pid);
            }
            case "GET /payment":
                return s.seed.getAsJsonObject("payment");
            // group lottery
            case "GET /party/list": {
                User u = r.user;
                List<Object> products = new ArrayList<>(), mine = new ArrayList<>();
                Party joined = null;
                for (Party pa : s.parties.values()) {
                    if (pa.temp && pa.owner == null) products.add(s.partyJson(pa, u));
                    else if (pa.temp && pa.owner == u) mine.add(s.partyJson(pa, u));
                    else if (!pa.temp && u != null && partOf(pa, u) != null) joined = pa;
                }
                return m("products", products, "userProducts", mine, "join", joined == null ? null : s.partyData(joined, u));
            }
            case "POST /party/start":
                return s.createParty(r.need(), r.form());
            case "POST /party/join": {
                Map<String, String> f = r.form();
                return s.join(r.need(), f.get("originator"), f.get("passcode"), r.ex.getRemoteAddress().getAddress().getHostAddress());
            }
            case "GET /party/#/participation": {
                Party pa = s.parties.get(r.id(0));
                if (pa == null) throw new Fail(404, "聚会不存在");
                return s.partyDetail(pa, r.user, r.qi("page", 1), r.qi("rows", 15));
            }
            case "POST /party/draw/#":
            case "POST /party/redraw/#":
            case "POST /party/award/#":
            case "POST /party/receive/#":
                return s.partyOp(r.need(), r.seg[1], s.parties.get(r.id(0)));
            case "GET /party/my": {
                User u = r.need();
                List<Party> l = new ArrayList<>();
                for (Party pa : s.parties.values()) if (!pa.temp && (pa.owner == u || partOf(pa, u) != null)) l.add(0, pa);
                List<Object> rows = new ArrayList<>();
                for (Party pa : page(l, r)) rows.add(s.partyJson(pa, u));
                return m("count", l.size(), "rows", rows);
            }
            case "POST /party/pay": {
                String id = r.form().get("partyId");
                return s.payParty(r.need(), id == null || !id.matches("\\d{1,9}") ? null : s.parties.get(Integer.parseInt(id)));
            }
            case "GET /upload/getToken": {
                String token = UUID.randomUUID().toString();
                uploadTokens.put(token, r.need());
                return m("token", token, "url", FILES + "/upload/party");
            }
            case "POST /party/create": {
                Map<String, String> f = r.form();
                String price = f.get("price");
                synchronized (this) {
                    if (empty(f.get("name")) || price == null || !price.matches("\\d{1,9}") || Integer.parseInt(price) < 1 || !files.containsKey(f.get("key")))
                        return m("code", 1, "message", "参数错误");
                }
                s.template(r.need(), f.get("name"), Integer.parseInt(price), FILES + "/file/" + f.get("key"));
                return ok();
            }
            default:
                throw new Fail(404, "没有这个接口: " + key);
        }
    }
}
