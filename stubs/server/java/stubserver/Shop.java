// Stand-in for the app's backend, written for tests: the shop's state and rules. Start: stubserver.LuckyServer.start() (or its main).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.*;

class Shop {
    static final String API = "http://api.lucky.example", FILES = "http://files.lucky.example", WEB = "http://0.lucky-app.example";

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }
    static class User { int id, balance, points; String username, password, nickname, head, phone, bindPhone; boolean anon;
        final List<Coupon> coupons = new ArrayList<>(); final List<JsonObject> addresses = new ArrayList<>(); final List<Tx> txs = new ArrayList<>(); }
    static class Product { JsonObject s; String name, ident, image; int allNeed, phases; Phase current; final List<Phase> all = new ArrayList<>(); }
    static class Phase { int id, no, sold; Product p; List<String> pool; final List<Part> parts = new ArrayList<>(); long soldAt, drawnAt, takenAt, num1;
        Period period; List<Part> calc; String result; Part win; JsonObject addr, delivery; boolean shared; }
    static class Part { int id, count; User u; long at; String ip; final List<String> nums = new ArrayList<>(); }
    static class Period { final int pid; long closeAt; String num2; final List<Object> waiting = new ArrayList<>(); Period(int pid) { this.pid = pid; } }
    static class Coupon { int id, discount, need; String desc; long at, start, end, used; }
    static class Tx { long at; String type, typeCn, desc; boolean income; int amount; Order order; }
    static class Order { String no, chan; User u; int fee, account, productId, partyId, redpackId; long at; boolean paid; Map<String, Object> result; }
    static class Share { int id, status; User u; Phase ph; String desc, image; long at; }
    static class Party { int id, allNeed, price, market, mode, according; float hot; boolean temp, isUser, paid, ended, issued, received; User owner;
        String name, thumb, desc, originator, passcode, themes, result; List<String> ext; long at; final List<Part> parts = new ArrayList<>(); Period period; Part win; }

    final JsonObject seed;
    final Random rnd = new Random();
    final Timer timer = new Timer("stubserver-draw", true);
    long drawDelay = 5000;
    int seq;
    Period period = new Period(Integer.parseInt(new SimpleDateFormat("yyMMdd").format(new Date())) * 1000 + 1);
    final List<User> users = new ArrayList<>();
    final List<Product> products = new ArrayList<>();
    final Map<Integer, Phase> phases = new HashMap<>();
    final List<Part> siteParts = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Share> shares = new ArrayList<>();
    final Map<Integer, Party> parties = new LinkedHashMap<>();
    final Map<String, Phase> promoted = new HashMap<>();

    Shop(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("products")) {
            Product p = new Product();
            p.s = e.getAsJsonObject();
            p.name = str(p.s, "name");
            p.ident = str(p.s, "identifier");
            p.image = FILES + "/img/" + str(p.s, "image");
            p.allNeed = p.s.get("allNeed").getAsInt();
            products.add(p);
            open(p);
        }
        for (JsonElement e : seed.getAsJsonArray("partyTemplates")) {
            JsonObject o = e.getAsJsonObject();
            Party t = template(null, str(o, "name"), o.get("price").getAsInt(), FILES + "/img/" + str(o, "image"));
            t.desc = str(o, "description");
            t.market = o.get("marketPrice").getAsInt();
            t.hot = o.get("hot").getAsFloat();
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(str(o, "username"), str(o, "password"), false);
            u.nickname = str(o, "nickname");
            u.phone = str(o, "phone");
            pay(order(u, "aliPay", o.get("coins").getAsInt(), 0, 0, 0, 0));
        }
        for (JsonElement e : seed.getAsJsonArray("history")) {
            JsonObject o = e.getAsJsonObject();
            participate(user(str(o, "user")), product(str(o, "product")).current, o.get("count").getAsInt(), 0, "127.0.0.1");
        }
        if (period.closeAt > 0) {
            period.closeAt = now();
            tick();
        }
        for (JsonElement e : seed.getAsJsonArray("shares")) {
            JsonObject o = e.getAsJsonObject();
            List<Phase> all = product(str(o, "product")).all;
            Phase ph = all.get(all.size() - 1);
            if (ph.win != null)
                share(ph.win.u, ph, str(o, "description"), FILES + "/img/" + str(o, "image")).status = 1;
        }
    }

    static long now() { return System.currentTimeMillis(); }
    static String iso(long t) { return t == 0 ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(t)); }
    static long timeNum(long t) { return Long.parseLong(new SimpleDateFormat("HHmmssSSS").format(new Date(t))); }
    static String str(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }
    static boolean empty(String s) { return s == null || s.isEmpty(); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, Object> payFail(String code, String msg) { return m("code", code, "success", 0, "status", 0, "msg", msg); }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> r = m(kv);
        r.put("code", 0);
        r.put("message", "ok");
        return r;
    }

    // ---- users, coupons, transactions
    User newUser(String name, String pw, boolean anon) {
        User u = new User();
        u.id = ++seq;
        u.username = anon ? "guest" + u.id : name;
        u.nickname = anon ? "游客" + u.id : name;
        u.password = pw;
        u.anon = anon;
        users.add(u);
        if (!anon) {
            for (JsonElement e : seed.getAsJsonArray("coupons")) {
                JsonObject o = e.getAsJsonObject();
                Coupon c = new Coupon();
                c.id = ++seq;
                c.discount = o.get("discount").getAsInt();
                c.need = o.get("need").getAsInt();
                c.desc = str(o, "desc");
                c.at = now();
                c.start = c.at + o.get("startDays").getAsLong() * 86400000L;
                c.end = c.start + o.get("days").getAsLong() * 86400000L;
                u.coupons.add(c);
            }
        }
        return u;
    }

    User user(String nameOrPhone) {
        for (User u : users)
            if (!u.anon && (u.username.equalsIgnoreCase(nameOrPhone) || nameOrPhone.equals(u.phone))) return u;
        return null;
    }

    User userById(String id) {
        for (User u : users) if (String.valueOf(u.id).equals(id)) return u;
        return null;
    }

    static String status(Coupon c) {
        long n = now();
        return c.used > 0 ? "USED" : n < c.start ? "BEFORE" : n > c.end ? "AFTER" : "OK";
    }

    static Coupon coupon(User u, int id) {
        for (Coupon c : u.coupons) if (c.id == id) return c;
        return null;
    }

    /** What a coupon of the user's takes off a payment now: its value while usable, else 0. */
    static int discount(User u, int id) {
        Coupon c = coupon(u, id);
        return c != null && "OK".equals(status(c)) ? c.discount : 0;
    }

    static int available(User u) {
        int n = 0;
        for (Coupon c : u.coupons) if ("OK".equals(status(c))) n++;
        return n;
    }

    static Tx tx(User u, String type, String cn, boolean income, int amount, String desc, Order o) {
        Tx t = new Tx();
        t.at = now();
        t.type = type;
        t.typeCn = cn;
        t.income = income;
        t.amount = amount;
        t.desc = desc;
        t.order = o;
        u.txs.add(0, t);
        return t;
    }

    int tasks(User u) {
        boolean joined = false, shared = false;
        for (Part p : siteParts) joined |= p.u == u;
        for (Share s : shares) shared |= s.u == u;
        return (u.phone == null ? 1 : 0) + (u.head == null ? 1 : 0) + (joined ? 0 : 1) + (shared ? 0 : 1);
    }

    void promote(User u, String device) {
        int free = seed.get("promotion").getAsInt();
        Phase ph = products.get(0).current;
        if (free < 1 || promoted.containsKey(device)) return;
        u.balance += free;
        tx(u, "gift", "活动赠送", true, free, "免费夺宝活动", null);
        if (participate(u, ph, free, 0, "127.0.0.1").get("success").equals(1)) promoted.put(device, ph);
    }

    boolean lucky(User u) {
        for (Phase ph : phases.values()) if (ph.win != null && ph.win.u == u && ph.takenAt == 0) return true;
        return false;
    }

    // ---- products, phases, the draw
    Product product(String key) {
        for (Product p : products) if (key.equals(str(p.s, "key")) || key.equals(p.ident)) return p;
        return null;
    }

    Phase open(Product p) {
        Phase ph = new Phase();
        ph.id = ++seq;
        ph.no = ++p.phases;
        ph.p = p;
        ph.pool = new ArrayList<>();
        for (int i = 0; i < p.allNeed; i++) ph.pool.add(String.valueOf(10000001 + i));
        Collections.shuffle(ph.pool, rnd);
        p.current = ph;
        p.all.add(0, ph);
        phases.put(ph.id, ph);
        return ph;
    }

    Part part(User u, int count, String ip) {
        Part pt = new Part();
        pt.id = ++seq;
        pt.u = u;
        pt.count = count;
        pt.at = now();
        pt.ip = ip;
        return pt;
    }

    Map<String, Object> participate(User u, Phase ph, int count, int redpackId, String ip) {
        if (ph == null || ph.soldAt > 0 || count < 1 || count > ph.p.allNeed - ph.sold) {
            Map<String, Object> r = payFail("PRODUCT_NOT_ENOUGH", "剩余份数不足");
            r.put("nowLeft", ph == null || ph.soldAt > 0 ? 0 : ph.p.allNeed - ph.sold);
            return r;
        }
        Coupon c = redpackId > 0 ? coupon(u, redpackId) : null;
        if (redpackId > 0 && (c == null || !"OK".equals(status(c)) || count < c.need)) return payFail("UNKNOWN", "红包不可用");
        int cost = Math.max(0, count - (c == null ? 0 : c.discount));
        if (u.balance < cost) {
            Map<String, Object> r = payFail("BALANCE_NOT_ENOUGH", "余额不足");
            r.put("balance", u.balance);
            return r;
        }
        u.balance -= cost;
        u.points += cost;
        if (c != null) c.used = now();
        Part pt = part(u, count, ip);
        pt.nums.addAll(ph.pool.subList(ph.sold, ph.sold + count));
        ph.sold += count;
        ph.parts.add(pt);
        siteParts.add(pt);
        tx(u, "COST", "夺宝消费", false, cost, "第" + ph.no + "期 " + ph.p.name + " 参与" + count + "人次", null);
        if (ph.sold == ph.p.allNeed) sellOut(ph);
        return m("code", "SUCCESS", "success", 1, "status", 1, "msg", "支付成功", "luckyNumbers", pt.nums, "numbers", pt.nums,
                "balance", u.balance, "integral", cost, "nowLeft", ph.p.allNeed - ph.sold, "redpackCount", 0);
    }

    void sellOut(Phase ph) {
        ph.soldAt = now();
        int n = siteParts.size();
        ph.calc = new ArrayList<>(siteParts.subList(Math.max(0, n - 50), n));
        Collections.reverse(ph.calc);
        for (Part pt : ph.calc) ph.num1 += timeNum(pt.at);
        ph.period = attach(ph);
        open(ph.p);
    }

    Period attach(Object o) {
        period.waiting.add(o);
        if (period.closeAt == 0) closeAt(now() + drawDelay);
        return period;
    }

    void closeAt(long t) {
        period.closeAt = t;
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (Shop.this) {
                    tick();
                }
            }
        }, Math.max(0, t - now()));
    }

    void setDrawDelay(long ms) {
        drawDelay = ms;
        if (period.closeAt > now() + ms) closeAt(now() + ms);
    }

    void tick() {
        if (period.closeAt == 0 || now() < period.closeAt) return;
        Period d = period;
        d.num2 = String.format("%05d", rnd.nextInt(100000));
        period = new Period(d.pid + 1);
        for (Object o : d.waiting) {
            if (o instanceof Phase) {
                Phase ph = (Phase) o;
                ph.result = String.valueOf((ph.num1 + Long.parseLong(d.num2)) % ph.p.allNeed + 10000001);
                for (Part pt : ph.parts) if (pt.nums.contains(ph.result)) ph.win = pt;
                ph.drawnAt = now();
            } else drawParty((Party) o);
        }
    }

    static long countdown(Period p, boolean waiting) { return waiting && p != null && p.num2 == null ? Math.max(0, p.closeAt - now()) : -1; }

    static int countOf(Phase ph, User u) {
        int n = 0;
        for (Part pt : ph.parts) if (pt.u == u) n += pt.count;
        return n;
    }

    static int timesOf(Phase ph, User u) {
        int n = 0;
        for (Part pt : ph.parts) if (pt.u == u) n++;
        return n;
    }

    void takePrize(User u, Phase ph) {
        if (ph == null || ph.win == null || ph.win.u != u) throw new Fail(403, "没有可领取的奖品");
        if (ph.takenAt == 0) {
            ph.takenAt = now();
            ph.addr = u.addresses.isEmpty() ? new JsonObject() : u.addresses.get(u.addresses.size() - 1).deepCopy();
        }
    }

    void ship(Phase ph) {
        if (ph == null || ph.takenAt == 0) throw new IllegalStateException("prize not claimed");
        ph.delivery = ph.addr.deepCopy();
        ph.delivery.addProperty("address", (empty(str(ph.addr, "city")) ? "" : str(ph.addr, "city")) + (empty(str(ph.addr, "details")) ? "" : str(ph.addr, "details")));
        ph.delivery.addProperty("company", "顺丰速运");
        ph.delivery.addProperty("sendTime", iso(now()));
        ph.delivery.addProperty("trackNumber", "SF" + (100000000L + rnd.nextInt(900000000)));
    }

    Share share(User u, Phase ph, String desc, String image) {
        if (ph == null || ph.win == null || ph.win.u != u) throw new Fail(403, "只有获奖者可以晒单");
        Share s = new Share();
        s.id = ++seq;
        s.u = u;
        s.ph = ph;
        s.desc = desc;
        s.image = image;
        s.at = now();
        shares.add(0, s);
        ph.shared = true;
        return s;
    }

    // ---- payment orders (providers are stand-ins: an order is paid only through LuckyServer.markOrderPaid)
    Order order(User u, String chan, int fee, int account, int productId, int partyId, int redpackId) {
        String key = chan.equals("webPay") ? "web" : chan.toLowerCase();
        JsonObject ch = seed.getAsJsonObject("payment").getAsJsonObject(key);
        fee -= discount(u, redpackId); // the app sends bet - coins; the coupon covers part of that
        if (ch == null || fee <= 0) throw new Fail(400, ch == null ? "不支持的支付方式" : "金额错误");
        Order o = new Order();
        o.no = "LK" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++seq);
        o.chan = chan;
        o.u = u;
        o.fee = fee;
        o.account = account;
        o.productId = productId;
        o.partyId = partyId;
        o.redpackId = redpackId;
        o.at = now();
        orders.put(o.no, o);
        tx(u, key, "充值(" + str(ch, "name") + ")", true, fee, "订单 " + o.no, o);
        return o;
    }

    void pay(Order o) {
        if (o.paid) return;
        o.paid = true;
        o.u.balance += o.fee;
        if (o.partyId > 0) o.result = payParty(o.u, parties.get(o.partyId));
        else if (o.productId > 0) o.result = participate(o.u, phases.get(o.productId), o.fee + o.account + discount(o.u, o.redpackId), o.redpackId, "127.0.0.1");
        else o.result = m("code", "SUCCESS", "success", 1, "status", 1, "msg", "充值成功", "balance", o.u.balance);
    }

    static Map<String, Object> orderResult(Order o) {
        return o.paid ? o.result : payFail("processing", "订单未支付");
    }

    // ---- group lottery (party)
    Party template(User owner, String name, int price, String image) {
        Party t = new Party();
        t.id = ++seq;
        t.temp = true;
        t.isUser = owner != null;
        t.owner = owner;
        t.name = name;
        t.price = price;
        t.market = price;
        t.thumb = image;
        t.ext = Collections.singletonList(image);
        t.at = now();
        parties.put(t.id, t);
        return t;
    }

    Map<String, Object> createParty(User u, Map<String, String> f) {
        Party t = parties.get(Integer.valueOf(f.get("parentId")));
        int need = Integer.parseInt(f.get("allNeed"));
        if (t == null || !t.temp || t.isUser && t.owner != u) return m("code", 1, "message", "商品不存在");
        if (need < 2 || empty(f.get("originator")) || empty(f.get("passcode"))) return m("code", 1, "message", "参数错误");
        if (find(f.get("originator"), f.get("passcode")) != null) return m("code", 1, "message", "该口令已被使用");
        Party pa = new Party();
        pa.id = ++seq;
        pa.owner = u;
        pa.isUser = t.isUser;
        pa.paid = t.isUser || t.price == 0;
        pa.name = t.name;
        pa.thumb = t.thumb;
        pa.desc = t.desc;
        pa.ext = t.ext;
        pa.price = t.price;
        pa.market = t.market;
        pa.hot = t.hot;
        pa.originator = f.get("originator");
        pa.passcode = f.get("passcode");
        pa.themes = f.get("themes");
        pa.allNeed = need;
        pa.mode = Integer.parseInt(f.get("lotteryMode"));
        pa.according = Integer.parseInt(f.get("according"));
        pa.at = now();
        parties.put(pa.id, pa);
        return m("code", 0, "message", "", "data", m("product", partyJson(pa, u), "share", partyShare(pa)));
    }

    Party find(String originator, String passcode) {
        for (Party pa : parties.values())
            if (!pa.temp && pa.result == null && pa.originator.equals(originator) && pa.passcode.equals(passcode)) return pa;
        return null;
    }

    static Part partOf(Party pa, User u) {
        for (Part pt : pa.parts) if (pt.u == u) return pt;
        return null;
    }

    Map<String, Object> join(User u, String originator, String passcode, String ip) {
        Party pa = find(originator, passcode);
        String err = pa == null ? "没有找到该聚会" : !pa.paid ? "聚会还未生效" : pa.ended ? "聚会已开奖" : partOf(pa, u) != null ? "您已加入该聚会"
                : pa.parts.size() >= pa.allNeed ? "人数已满" : null;
        if (err != null) return m("code", 1, "message", err);
        Part pt = part(u, 1, ip);
        pt.nums.add(String.valueOf(10000001 + pa.parts.size()));
        pa.parts.add(pt);
        if (pa.parts.size() == pa.allNeed && pa.mode == 1) startParty(pa);
        Map<String, Object> r = partyData(pa, u);
        r.put("code", 0);
        return r;
    }

    void startParty(Party pa) {
        pa.ended = true;
        pa.period = pa.according == 1 ? attach(pa) : null;
        if (pa.period == null) drawParty(pa);
    }

    void drawParty(Party pa) {
        long num1 = 0;
        for (Part pt : pa.parts) num1 += timeNum(pt.at);
        int n = pa.parts.size();
        pa.win = pa.parts.get((int) (pa.period != null ? (num1 + Long.parseLong(pa.period.num2)) % n : rnd.nextInt(n)));
        pa.result = pa.win.nums.get(0);
    }

    Map<String, Object> partyOp(User u, String op, Party pa) {
        if (pa == null || pa.temp) return m("code", 1, "message", "聚会不存在");
        boolean own = pa.owner == u;
        String err = null;
        if (op.equals("draw")) err = !own ? "只有发起人可以开奖" : !pa.paid ? "聚会还未生效" : pa.ended ? "已经开奖" : pa.parts.isEmpty() ? "还没有人参加" : null;
        else if (op.equals("redraw") || op.equals("award")) err = !own ? "只有发起人可以操作" : pa.result == null ? "还没有开奖结果" : pa.issued ? "奖品已颁发" : null;
        else if (op.equals("receive")) err = pa.win == null || pa.win.u != u ? "您没有中奖" : !pa.issued ? "奖品还未颁发" : null;
        if (err != null) return m("code", 1, "message", err);
        if (op.equals("draw")) startParty(pa);
        else if (op.equals("redraw")) {
            pa.result = null;
            pa.win = null;
            startParty(pa);
        } else if (op.equals("award")) pa.issued = true;
        else pa.received = true;
        return ok();
    }

    Map<String, Object> payParty(User u, Party pa) {
        if (pa == null || pa.temp || pa.owner != u) return payFail("UNKNOWN", "聚会不存在");
        if (!pa.paid) {
            if (u.balance < pa.price) {
                Map<String, Object> r = payFail("BALANCE_NOT_ENOUGH", "余额不足");
                r.put("balance", u.balance);
                return r;
            }
            u.balance -= pa.price;
            tx(u, "COST", "聚会支付", false, pa.price, "聚会 " + pa.name, null);
            pa.paid = true;
        }
        return m("code", "SUCCESS", "success", 1, "status", 1, "msg", "支付成功", "balance", u.balance, "data", partyDetail(pa, u, 1, 15));
    }

    // ---- JSON views (field names as the app's data classes declare them)
    static Map<String, Object> userPub(User u) {
        return m("id", u.id, "userid", String.valueOf(u.id), "nickname", u.nickname, "headImgUrl", u.head);
    }

    static Map<String, Object> userFull(User u) {
        Map<String, Object> r = userPub(u);
        r.putAll(m("username", u.username, "phone", u.phone, "isAnonymous", u.anon, "balance", u.balance, "integral", u.points,
                "points", u.points, "redpacks", available(u), "status", 1, "success", 1));
        return r;
    }

    Map<String, Object> phaseJson(Phase ph, User viewer) {
        Product p = ph.p;
        Map<String, Object> r = m("id", ph.id, "name", p.name, "identifier", p.ident, "phase", ph.no, "allNeed", p.allNeed,
                "nowLeft", p.allNeed - ph.sold, "count", ph.parts.size(), "isEnd", ph.result != null, "isShared", ph.shared,
                "isBonus", p.s.get("bonus").getAsBoolean() ? "1" : "0", "countdown", countdown(ph.period, ph.result == null),
                "lotteryPid", ph.period == null ? null : String.valueOf(ph.period.pid),
                "product_detail", m("description", str(p.s, "description"), "thumbnail", p.image, "titleImage", p.image,
                        "details", WEB + "/products/detail?identifier=" + p.ident.replace(" ", "%20")));
        if (viewer != null) {
            r.put("allCount", countOf(ph, viewer));
            r.put("times", timesOf(ph, viewer));
        }
        if (ph.result != null) r.put("prize_result", prize(ph, false));
        return r;
    }

    static Map<String, Object> prize(Phase ph, boolean history) {
        User w = ph.win.u;
        Map<String, Object> rec = m("allCount", countOf(ph, w), "times", timesOf(ph, w));
        Map<String, Object> user = userPub(w);
        user.put("allCount", countOf(ph, w));
        user.put("participation_records", history ? rec : Collections.singletonList(rec));
        return m("productId", ph.id, "result", ph.result, "num1", ph.num1, "num2", ph.period.num2, "createdAt", iso(ph.soldAt),
                "prizeTime", iso(ph.drawnAt), "takeTime", iso(ph.takenAt), "user", user);
    }

    Map<String, Object> prizeRow(Phase ph) {
        Map<String, Object> r = prize(ph, false), prod = phaseJson(ph, ph.win.u);
        prod.put("participation_records", Collections.singletonList(m("allCount", countOf(ph, ph.win.u), "times", timesOf(ph, ph.win.u))));
        prod.put("delivery", ph.delivery);
        r.put("product", prod);
        return r;
    }

    static Map<String, Object> partRow(Part pt) {
        return m("id", pt.id, "number", String.join(" ", pt.nums), "count", pt.count, "user", userPub(pt.u), "createdAt", iso(pt.at),
                "ipAddr", pt.ip, "timeToNumber", timeNum(pt.at));
    }

    static List<Object> rows(List<Part> parts) {
        List<Object> r = new ArrayList<>();
        for (Part pt : parts) r.add(partRow(pt));
        return r;
    }

    static List<Part> newest(List<Part> parts) {
        List<Part> l = new ArrayList<>(parts);
        Collections.reverse(l);
        return l;
    }

    Map<String, Object> calculate(Phase ph) {
        List<Part> calc = ph.calc;
        long num1 = ph.num1;
        if (calc == null) {
            calc = newest(siteParts.subList(Math.max(0, siteParts.size() - 50), siteParts.size()));
            for (Part pt : calc) num1 += timeNum(pt.at);
        }
        Period p = ph.period == null ? period : ph.period;
        return m("participation_records", rows(calc), "allNeed", ph.p.allNeed, "lotteryPid", p.pid,
                "name", str(seed.getAsJsonObject("lottery"), "name"), "url", str(seed.getAsJsonObject("lottery"), "url"),
                "prize_result", m("productId", ph.id, "result", ph.result, "num1", num1, "num2", p.num2, "createdAt", iso(ph.soldAt), "prizeTime", iso(ph.drawnAt)));
    }

    Map<String, Object> shareInfo(String title, String desc, String url, String image) {
        return m("shareIcon", image, "shareThumbnail", image, "shareTitle", title, "shareDescription", desc, "shareUrl", url,
                "appName", "一元夺宝", "shareTitleTimeline", title, "shareDescriptionTimeline", desc);
    }

    Map<String, Object> shareJson(Share s) {
        return m("id", s.id, "product", phaseJson(s.ph, null), "createdAt", iso(s.at), "description", s.desc, "status", s.status,
                "userId", s.u.id, "user", userPub(s.u), "productId", s.ph.id, "image", s.image);
    }

    static Map<String, Object> txJson(Tx t) {
        String st = t.order == null || t.order.paid ? "success" : "processing";
        return m("createdAt", iso(t.at), "type", t.type, "typeChinese", t.typeCn, "status", st, "statusChinese", st.equals("success") ? "成功" : "处理中",
                "isIncome", t.income, "money", String.valueOf(t.amount), "amount", String.valueOf(t.amount), "description", t.desc,
                "point", t.income ? "0" : String.valueOf(t.amount));
    }

    static Map<String, Object> couponJson(Coupon c) {
        return m("id", c.id, "discount", c.discount, "need", c.need, "packDesc", c.desc, "packCode", "RP" + c.id, "status", status(c),
                "createdAt", iso(c.at), "startDate", iso(c.start), "endDate", iso(c.end), "useDate", iso(c.used), "used", c.used > 0);
    }

    Map<String, Object> partyShare(Party pa) {
        return shareInfo(pa.temp ? pa.name : "一起来抽奖：" + pa.themes, pa.temp ? pa.desc : "发起人：" + pa.originator + "，口令：" + pa.passcode + "，奖品：" + pa.name,
                WEB + "/party?id=" + pa.id, pa.thumb);
    }

    Map<String, Object> partyJson(Party pa, User v) {
        Part mine = partOf(pa, v);
        boolean member = pa.owner == v || mine != null;
        return m("id", pa.id, "thumbnail", pa.thumb, "titleImage", pa.thumb, "name", pa.name, "themes", pa.themes, "description", pa.desc,
                "extImages", pa.ext, "originator", pa.originator, "passcode", member ? pa.passcode : null, "allNeed", pa.allNeed, "price", pa.price,
                "marketPrice", pa.market, "hot", pa.hot, "nowLeft", pa.allNeed - pa.parts.size(), "number", mine == null ? null : mine.nums.get(0),
                "isUser", pa.isUser, "isEnd", pa.ended, "isTemp", pa.temp, "isReceive", pa.received, "issue", pa.issued ? 1 : 0,
                "lotteryMode", pa.mode, "owner", pa.owner == null ? null : pa.owner.nickname, "createdAt", iso(pa.at),
                "party_result", pa.result == null ? null : m("result", pa.result, "user", userPub(pa.win.u), "num2", pa.period == null ? null : pa.period.num2),
                "share", partyShare(pa));
    }

    Map<String, Object> partyData(Party pa, User v) {
        Part mine = partOf(pa, v);
        return m("party_product", partyJson(pa, v), "number", mine == null ? null : mine.nums.get(0),
                "luckyNumber", pa.result == null ? null : m("result", pa.result), "countdown", countdown(pa.period, pa.result == null));
    }

    Map<String, Object> partyDetail(Party pa, User v, int page, int rows) {
        List<Part> l = newest(pa.parts);
        int from = Math.min(l.size(), (Math.max(1, page) - 1) * rows);
        return m("product", partyJson(pa, v), "countdown", countdown(pa.period, pa.result == null), "rows", rows(l.subList(from, Math.min(l.size(), from + rows))),
                "isSelf", pa.owner != null && pa.owner == v, "share", partyShare(pa));
    }
}
