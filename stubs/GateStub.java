// GateStub: a stand-in for the payment agents' gate, which can't be had here, for trying and
// testing the MIDlet Quadelix.frmMain (see ../shared/GATE.md). All data live in memory, seeded at
// start, nothing is saved; every answer is computed from that data and the request.
// Run from the project's root:  java stubs/GateStub.java [port]   (default 8090, on 127.0.0.1)
// Log in as agent / 1234. The MIDlet reaches it through Gate-URL in stubs/frmMain.jad.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.*;
import java.util.regex.*;

public final class GateStub {
    static final String VERSION = "1.1.0", LOGIN = "agent", PASSWORD = "1234";
    static final String[] ROLES = {"", "Главный менеджер", "Менеджер", "Кассир", "Бухгалтер", "Оператор", "Кассир компании"};
    static final String[] TTYPES = {"", "Платёжный терминал", "Касса", "Мобильный"};
    static final String[] PSTATUS = {"", "Проведён", "В обработке", "Отклонён"};
    static final String[] PTYPES = {"", "Наличные", "Банк", "Кредит", "Вознаграждение"};
    static final String[] SERVICES = {"Мобильная связь", "Интернет", "Коммунальные услуги", "Телевидение", "Электроэнергия"};
    static final String TYPES_HINT = "1 Платёжный терминал, 2 Касса, 3 Мобильный";
    static final BigDecimal ZERO = new BigDecimal("0.00");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy"),
            STAMP = DateTimeFormatter.ofPattern("dd.MM HH:mm"), FULL = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final Pattern PATH = Pattern.compile("/jm/([A-Za-z]+)\\.php/?");

    static final Object LOCK = new Object();
    static final Map<Integer, Agent> agents = new LinkedHashMap<>();
    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<Integer, Term> terms = new LinkedHashMap<>();
    static final List<Pay> pays = new ArrayList<>();
    static final List<Txn> txns = new ArrayList<>();
    static final List<Msg> msgs = new ArrayList<>();
    static int nextAgent = 50, nextUser = 160, nextTerm = 260, nextTxn = 5001, port;

    // ---- data

    /** An agent's cabinet; 0 is the logged-in manager's own (parent -1). */
    static final class Agent {
        final int id, parent;
        String lname, fname, address, phone;
        BigDecimal balance, credit, comm = ZERO;
        final Map<YearMonth, Award> awards = new HashMap<>();
        Agent(int id, int parent, String lname, String fname, String address, String balance, String credit) {
            this.id = id; this.parent = parent; this.lname = lname; this.fname = fname; this.address = address;
            this.phone = String.format("+7900%07d", id); this.balance = bd(balance); this.credit = bd(credit);
        }
        String name() { return (lname + " " + fname).trim(); }
    }

    /** An award for a month: state 1 payable, 2 paid. */
    static final class Award {
        final BigDecimal amount;
        int state;
        Award(String amount, int state) { this.amount = bd(amount); this.state = state; }
    }

    static final class User {
        final int id, owner;
        int role, terminal;
        String lname, fname, login, pwd; // pwd: MD5 hex
        boolean java;
        User(int id, int owner, int role, int terminal, String lname, String fname, String login, String pwd) {
            this.id = id; this.owner = owner; this.role = role; this.terminal = terminal;
            this.lname = lname; this.fname = fname; this.login = login; this.pwd = pwd;
        }
        String name() { return (lname + " " + fname).trim(); }
    }

    static final class Term {
        final int id, owner;
        int type;
        String name;
        Term(int id, int owner, int type, String name) { this.id = id; this.owner = owner; this.type = type; this.name = name; }
    }

    record Pay(int id, LocalDateTime time, int agent, int terminal, int ttype, int status, String number,
               BigDecimal sum, BigDecimal fee, String service) {}

    /** A balance operation: action 1 top-up of {@code to} by {@code from} (-1: the system), 0 withdrawal. */
    record Txn(int id, LocalDateTime time, int from, int to, int user, int action, int ptype, BigDecimal amount, String comment) {}

    static final class Msg {
        final int owner;
        final String head, body;
        boolean fetched;
        Msg(int owner, String head, String body) { this.owner = owner; this.head = head; this.body = body; }
    }

    static void seed() {
        YearMonth ym = YearMonth.now(), prev = ym.minusMonths(1);
        agent(0, -1, "Соколов", "Андрей", "ул. Садовая, 1", "15000.50", "0").awards.put(ym, new Award("2350", 1));
        agent(12, 0, "Иванов", "Пётр", "ул. Лесная, 5", "5200", "1000").awards.put(ym, new Award("420.50", 1));
        agent(15, 0, "Смирнова", "Анна", "пр. Мира, 17", "12750.30", "0").awards.put(ym, new Award("615", 2));
        agent(21, 0, "Кузнецов", "Олег", "ул. Речная, 3", "830", "2500").awards.put(ym, new Award("95.20", 1));
        agent(34, 0, "Волкова", "Мария", "ул. Полевая, 9", "0", "0").awards.put(ym, new Award("40", 1));
        agent(40, 15, "Фёдоров", "Илья", "ул. Школьная, 2", "2100", "0").awards.put(ym, new Award("150", 1));
        agent(41, 15, "Морозова", "Ольга", "ул. Новая, 11", "640", "0");
        agents.get(0).awards.put(prev, new Award("2100", 2));
        agents.get(12).awards.put(prev, new Award("380", 2));
        agents.get(15).awards.put(prev, new Award("590", 2));
        agents.get(21).comm = bd("1.5");
        // id owner type name
        for (String s : new String[] {"201 0 1 Киоск ТЦ Центральный", "202 0 2 Касса офис", "203 0 3 Мобильный 1",
                "211 12 1 Киоск вокзал", "212 12 2 Касса Иванова", "221 15 1 Киоск рынок", "222 15 1 Киоск аптека",
                "231 21 2 Касса Кузнецова", "241 34 3 Мобильный Волковой", "251 40 1 Киоск Фёдорова"}) {
            String[] f = s.split(" ", 4);
            terms.put(num(f[0], 0), new Term(num(f[0], 0), num(f[1], 0), num(f[2], 0), f[3]));
        }
        // id owner role terminal last-name first-name login password
        for (String s : new String[] {"101 0 1 0 Соколов Андрей sokolov 1111", "102 0 2 0 Белова Ирина belova 2222",
                "103 0 3 202 Орлов Дмитрий orlov 3333", "104 0 4 0 Никитина Светлана nikitina 4444",
                "105 0 5 201 Павлов Артём pavlov 5555", "106 0 6 203 Лебедева Юлия lebedeva 6666",
                "111 12 1 0 Иванов Пётр ivanov 1212", "112 12 3 212 Иванова Елена ivanova 1313",
                "121 15 1 0 Смирнова Анна smirnova 1515", "131 21 3 231 Кузнецов Олег kuznetsov 2121",
                "141 34 1 0 Волкова Мария volkova 3434", "151 40 1 0 Фёдоров Илья fedorov 4040"}) {
            String[] f = s.split(" ");
            users.put(num(f[0], 0), new User(num(f[0], 0), num(f[1], 0), num(f[2], 0), num(f[3], 0), f[4], f[5], f[6], md5(f[7])));
        }
        Random r = new Random(7);
        LocalDateTime now = LocalDateTime.now();
        int dayFrom = now.getHour() >= 8 ? 8 * 3600 : 0, dayLen = Math.max(1, now.toLocalTime().toSecondOfDay() - dayFrom); // today: up to now
        int[] amounts = {100, 150, 200, 250, 300, 500, 700, 1000, 1500, 2000};
        List<Pay> raw = new ArrayList<>();
        for (Term t : terms.values())
            for (int d = 0; d < 10; d++) {
                if (t.id == 241 || t.id == 222 && d < 3) continue; // idle terminals for monitoring
                for (int k = d == 0 ? 1 + r.nextInt(3) : r.nextInt(4); k > 0; k--) {
                    LocalDateTime time = d > 0 ? now.toLocalDate().minusDays(d).atTime(8 + r.nextInt(13), r.nextInt(60))
                            : now.toLocalDate().atStartOfDay().plusSeconds(dayFrom + r.nextInt(dayLen));
                    int x = r.nextInt(100), status = x < 85 ? 1 : x < 93 && d == 0 ? 2 : 3;
                    BigDecimal sum = bd(String.valueOf(amounts[r.nextInt(amounts.length)]));
                    raw.add(new Pay(0, time, t.owner, t.id, t.type, status, String.format("9%09d", r.nextInt(1_000_000_000)),
                            sum, sum.movePointLeft(2).setScale(2, RoundingMode.HALF_UP), SERVICES[r.nextInt(SERVICES.length)]));
                }
            }
        raw.sort(Comparator.comparing(Pay::time));
        for (Pay p : raw)
            pays.add(new Pay(1001 + pays.size(), p.time(), p.agent(), p.terminal(), p.ttype(), p.status(), p.number(), p.sum(), p.fee(), p.service()));
        // days-ago hour from to user action ptype amount comment
        for (String s : new String[] {"8 10 0 12 0 1 3 1000 Кредит на оборот", "7 11 -1 0 0 1 2 20000 Поступление по платёжному поручению",
                "6 12 0 15 104 1 2 8000 Безналичное пополнение", "5 15 0 12 103 1 1 3000 Пополнение в кассе", "4 9 0 21 0 1 3 2500 Кредит",
                "3 16 0 21 106 1 1 1000", "3 17 15 40 121 1 1 2000", "2 10 -1 0 0 1 2 10000 Поступление по платёжному поручению",
                "2 14 15 41 121 1 1 700", "1 13 0 12 103 0 1 500 Возврат в кассу"}) {
            String[] f = s.split(" ", 9);
            txns.add(new Txn(nextTxn++, LocalDate.now().minusDays(num(f[0], 0)).atTime(num(f[1], 0), 0), num(f[2], 0), num(f[3], 0),
                    num(f[4], 0), num(f[5], 0), num(f[6], 0), bd(f[7]), f.length > 8 ? f[8] : ""));
        }
        msgs.add(new Msg(0, "Добро пожаловать", "Рады видеть вас в кабинете агента.<br/>Баланс и отчёты - в главном меню."));
        msgs.add(new Msg(0, "Плановые работы", "Сегодня с <b>02:00</b> до <b>03:00</b> возможны задержки платежей."));
        msgs.add(new Msg(0, "Новые услуги", "Добавлены услуги: <b>Телевидение</b> и <b>Электроэнергия</b>."));
        msgs.add(new Msg(15, "Вознаграждение", "Вознаграждение за прошлый месяц перечислено на баланс."));
    }

    static Agent agent(int id, int parent, String ln, String fn, String address, String balance, String credit) {
        Agent a = new Agent(id, parent, ln, fn, address, balance, credit);
        agents.put(id, a);
        return a;
    }

    // ---- requests, helpers

    static final class Fail extends RuntimeException {
        Fail(String message) { super(message, null, false, false); }
    }

    /** A request: its params, the login's own cabinet (root), the open cabinet (scope), the user (0: the manager). */
    static final class Req {
        final Map<String, String> p;
        int root = -1, scope, user;
        Req(Map<String, String> p) { this.p = p; }
        String s(String k) { return p.getOrDefault(k, "").trim(); }
        int n(String k, int def) { return num(s(k), def); }
        boolean has(String k) { return p.containsKey(k); }
        String need(String k, String label) {
            if (s(k).isEmpty()) throw new Fail("Не заполнено поле: " + label);
            return s(k);
        }
    }

    record Row(String action, String label) {}
    record Sel(IntPredicate test, String label) {}

    /** Endpoints; those in TAGS answer in tag form, the others in text form. */
    static final Map<String, Function<Req, String>> ENDPOINTS = new HashMap<>();
    static final Set<String> TAGS = Set.of("Agents", "AgentsBalance", "AgentAdd", "AgentSave", "Users", "UserAdd", "UserSave",
            "Terminals", "tAdd", "TerminalSave", "AgentsCredit", "AgentsAward", "Messages");

    static {
        ENDPOINTS.put("Agents", GateStub::agentList);
        ENDPOINTS.put("AgentsBalance", GateStub::agentsBalance);
        ENDPOINTS.put("AgentAdd", GateStub::agentAdd);
        ENDPOINTS.put("AgentEdit", GateStub::agentEdit);
        ENDPOINTS.put("AgentDetail", GateStub::agentDetail);
        ENDPOINTS.put("AgentSave", GateStub::agentSave);
        ENDPOINTS.put("EditBalanceT", GateStub::editBalance);
        ENDPOINTS.put("Users", GateStub::userList);
        ENDPOINTS.put("UserAdd", GateStub::userAdd);
        ENDPOINTS.put("UserEdit", GateStub::userEdit);
        ENDPOINTS.put("UserDetail", GateStub::userDetail);
        ENDPOINTS.put("UserSave", GateStub::userSave);
        ENDPOINTS.put("UserResetPWD", GateStub::userReset);
        ENDPOINTS.put("Terminals", GateStub::termList);
        ENDPOINTS.put("tAdd", GateStub::termAdd);
        ENDPOINTS.put("TerminalEdit", GateStub::termEdit);
        ENDPOINTS.put("TerminalDetail", GateStub::termDetail);
        ENDPOINTS.put("TerminalSave", GateStub::termSave);
        ENDPOINTS.put("reportSearch", GateStub::repSearch);
        ENDPOINTS.put("reportTurnOver", GateStub::repTurnOver);
        ENDPOINTS.put("reportMonitoring", GateStub::repMonitoring);
        ENDPOINTS.put("reportAccount", GateStub::repAccount);
        ENDPOINTS.put("reportBank", q -> ops(q, 2, "Банк", "repBank", "date", "agent", "page"));
        ENDPOINTS.put("reportKassa", q -> ops(q, 1, "Касса", "repKassa", "date", "user", "agent", "agent2", "page", "trantype"));
        ENDPOINTS.put("reportCredit", q -> ops(q, 3, "Кредиты", "repCredit", "date", "user", "agent", "agent2", "page"));
        ENDPOINTS.put("reportDetail", GateStub::detail);
        ENDPOINTS.put("AgentsCredit", GateStub::agentsCredit);
        ENDPOINTS.put("AgentsAward", GateStub::agentsAward);
        ENDPOINTS.put("AgentAwardtransfer", GateStub::awardTransfer);
        ENDPOINTS.put("balance", GateStub::balance);
        ENDPOINTS.put("award", GateStub::award);
        ENDPOINTS.put("Messages", GateStub::messages);
        ENDPOINTS.put("UpdateS", GateStub::update);
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return def; }
    }

    static BigDecimal bd(String s) { return new BigDecimal(s).setScale(2, RoundingMode.HALF_UP); }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String money(BigDecimal b) { return b.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static String signed(BigDecimal b) { return (b.signum() >= 0 ? "+" : "") + money(b); }

    static String label(String[] names, int i) { return i > 0 && i < names.length ? names[i] : String.valueOf(i); }

    static String ymLabel(YearMonth ym) { return String.format("%02d.%d", ym.getMonthValue(), ym.getYear()); }

    /** A non-negative amount, "12.5" or "12,5"; empty is 0. */
    static BigDecimal dec(String s, String what) {
        try {
            BigDecimal b = new BigDecimal(s.isEmpty() ? "0" : s.replace(',', '.'));
            if (b.signum() < 0 || b.scale() > 2) throw new NumberFormatException();
            return b.setScale(2);
        } catch (NumberFormatException e) {
            throw new Fail("Неверное значение (" + what + "): " + s);
        }
    }

    static boolean within(int id, int top) {
        for (Agent a = agents.get(id); a != null; a = agents.get(a.parent)) if (a.id == top) return true;
        return false;
    }

    static List<Agent> children(int id) {
        List<Agent> l = new ArrayList<>();
        for (Agent a : agents.values()) if (a.parent == id) l.add(a);
        return l;
    }

    static String agentName(int id) { return id == -1 ? "Система" : agents.containsKey(id) ? agents.get(id).name() : "#" + id; }

    static String userName(int id) { return id == 0 ? LOGIN : users.containsKey(id) ? users.get(id).name() : "#" + id; }

    static String termName(int id) { return terms.containsKey(id) ? terms.get(id).name + " (" + id + ")" : "нет"; }

    static Req auth(Map<String, String> p) {
        Req q = new Req(p);
        if (LOGIN.equals(q.s("login")) && md5(PASSWORD).equals(q.s("pwd"))) q.root = 0;
        else for (User u : users.values()) // a (main) manager of a cabinet may log in to it as well
            if (u.role <= 2 && u.login.equals(q.s("login")) && u.pwd.equals(q.s("pwd"))) { q.root = u.owner; q.user = u.id; }
        if (q.root < 0) throw new Fail("Неверный логин или пароль");
        int id = q.has("AgentID") ? q.n("AgentID", -1) : 0;
        q.scope = id == 0 ? q.root : id;
        if (id < 0 || !within(q.scope, q.root)) throw new Fail("Нет доступа к кабинету агента " + q.s("AgentID"));
        return q;
    }

    /** A sub-agent (any depth) of the open cabinet. */
    static Agent subAgent(Req q, String key) {
        Agent a = agents.get(q.n(key, -1));
        if (a == null || a.id == q.scope || !within(a.id, q.scope)) throw new Fail("Агент не найден: " + q.s(key));
        return a;
    }

    static User userOf(Req q, String key) {
        User u = users.get(q.n(key, -1));
        if (u == null || u.owner != q.scope) throw new Fail("Пользователь не найден: " + q.s(key));
        return u;
    }

    static Term termOf(Req q, String key) {
        Term t = terms.get(q.n(key, -1));
        if (t == null || t.owner != q.scope) throw new Fail("Терминал не найден: " + q.s(key));
        return t;
    }

    static void freeLogin(String login, int self) {
        boolean taken = LOGIN.equals(login);
        for (User u : users.values()) taken |= u.id != self && u.login.equals(login);
        if (taken) throw new Fail("Логин «" + login + "» уже занят");
    }

    // ---- answers

    static String tag(String name, Object... kv) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i < kv.length; i += 2) b.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]))).append('"');
        return b.append("/>").toString();
    }

    /** Tag form: r (s 0 success, 1 failure; m the message) and the data tags. */
    static String doc(int status, String msg, CharSequence data) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><d>" + tag("r", "s", status, "m", msg) + data + "</d>";
    }

    static String agentTag(String name, Agent a) { return tag(name, "i", a.id, "n", a.name(), "b", money(a.balance)); }

    static String userTag(String name, User u) { return tag(name, "i", u.id, "n", u.name(), "r", u.role, "t", u.terminal); }

    static String terminalTag(String name, Term t) { return tag(name, "i", t.id, "n", t.name, "t", t.type); }

    /** A screen in the toolkit's XML (no XML declaration, as in the screen files). */
    static final class Scr {
        final StringBuilder b = new StringBuilder();
        Scr(String title) { b.append("<screen title=\"").append(esc(title)).append("\">"); }
        Scr text(String t) { b.append(tag("text", "text", t)); return this; }
        Scr field(String label, String id, Object value, String constraints) {
            text(label).b.append(constraints == null ? tag("textfield", "id", id, "text", value)
                    : tag("textfield", "id", id, "text", value, "constraints", constraints));
            return this;
        }
        Scr item(String action, String label) {
            b.append("<menuitem action=\"").append(esc(action)).append("\">").append(tag("text", "text", label)).append("</menuitem>");
            return this;
        }
        /** Ends with a first menu "Сохранить" running save (if any) and a second "Назад" running back. */
        String end(String save, String back) {
            if (save != null) b.append("<screenfirstmenu action=\"").append(esc(save)).append("\"><text text=\"Сохранить\"/></screenfirstmenu>");
            return "0|" + b.append("<screensecondmenu action=\"").append(back).append("\"><text text=\"Назад\"/></screensecondmenu></screen>");
        }
    }

    /** A details screen: one MessageView with the HTML. */
    static String details(String title, String html, String back) {
        Scr s = new Scr(title);
        s.b.append(tag("message", "text", html));
        return s.end(null, back);
    }

    // ---- agents

    /** A list answer: r with "label: count" and one data tag per record of the open cabinet. */
    static <T> String list(String label, Collection<T> all, Predicate<T> mine, Function<T, String> tagOf) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (T x : all) if (mine.test(x)) { b.append(tagOf.apply(x)); n++; }
        return doc(0, label + ": " + n, b);
    }

    static String agentList(Req q) { return list("Агентов", agents.values(), a -> a.parent == q.scope, a -> agentTag("Ag", a)); }

    static String agentsBalance(Req q) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (String s : q.s("AgentsID").split(",")) {
            Agent a = agents.get(num(s, -1));
            if (a != null && a.id != q.root && within(a.id, q.root)) { b.append(tag("Ab", "i", a.id, "b", money(a.balance))); n++; }
        }
        return doc(0, "Балансы обновлены: " + n, b);
    }

    /** User: 0 none, 1 a main manager (Ulogin, Upwd, UIsJava), 2 a cashier with a new terminal (UTType, Ulogin, Upwd, UComm). */
    static String agentAdd(Req q) {
        String ln = q.need("ALName", "фамилия"), fn = q.need("AFName", "имя"), kind = q.s("User");
        boolean withUser = kind.equals("1") || kind.equals("2");
        String login = withUser ? q.need("Ulogin", "логин") : "", pwd = withUser ? q.need("Upwd", "пароль") : "";
        if (withUser) freeLogin(login, 0);
        BigDecimal comm = kind.equals("2") ? dec(q.s("UComm"), "комиссия") : ZERO;
        Agent a = agent(nextAgent++, q.scope, ln, fn, q.s("AAddress"), "0", "0");
        a.phone = q.s("APhone");
        a.comm = comm;
        String extra = "";
        if (withUser) {
            int type = q.n("UTType", 2);
            Term t = kind.equals("2") ? new Term(nextTerm++, a.id, type > 0 && type < TTYPES.length ? type : 2, "Касса 1") : null;
            if (t != null) terms.put(t.id, t);
            User u = new User(nextUser++, a.id, t == null ? 1 : 3, t == null ? 0 : t.id, ln, fn, login, md5(pwd));
            u.java = q.s("UIsJava").equals("true") || q.s("UIsJava").equals("1");
            users.put(u.id, u);
            extra = ", " + ROLES[u.role].toLowerCase() + " " + login + (t == null ? "" : ", терминал " + t.id);
        }
        return doc(0, "Агент «" + a.name() + "» добавлен (код " + a.id + extra + ")", agentTag("Ag", a));
    }

    static String agentEdit(Req q) {
        Agent a = subAgent(q, "agent");
        return new Scr("Агент: " + a.name()).field("Фамилия:", "ln", a.lname, null).field("Имя:", "fn", a.fname, null)
                .field("Адрес:", "ad", a.address.isEmpty() ? "-" : a.address, null).field("Телефон:", "ph", a.phone.isEmpty() ? "-" : a.phone, null)
                .field("Комиссия, %:", "cm", money(a.comm), "decimal")
                .end("aSave(agent," + a.id + ",ALName,#ln.text,AFName,#fn.text,AAddress,#ad.text,APhone,#ph.text,AComm,#cm.text)", "close");
    }

    static String agentSave(Req q) {
        Agent a = subAgent(q, "agent");
        String ln = q.has("ALName") ? q.need("ALName", "фамилия") : a.lname, fn = q.has("AFName") ? q.need("AFName", "имя") : a.fname;
        a.comm = q.has("AComm") ? dec(q.s("AComm"), "комиссия") : a.comm;
        a.lname = ln;
        a.fname = fn;
        if (q.has("AAddress")) a.address = q.s("AAddress");
        if (q.has("APhone")) a.phone = q.s("APhone");
        return doc(0, "Агент «" + a.name() + "» сохранён", agentTag("Ae", a));
    }

    static String agentDetail(Req q) {
        Agent a = subAgent(q, "agent");
        Award w = a.awards.get(YearMonth.now());
        int n = 0;
        BigDecimal sum = ZERO;
        for (Pay p : pays) if (p.agent() == a.id && p.status() == 1 && p.time().toLocalDate().equals(LocalDate.now())) { n++; sum = sum.add(p.sum()); }
        return details("Агент", "<b>" + esc(a.name()) + "</b> (код " + a.id + ")<br/>Адрес: " + esc(a.address) + "<br/>Телефон: " + esc(a.phone)
                + "<br/>Баланс: <b>" + money(a.balance) + "</b><br/>Кредит: " + money(a.credit) + "<br/>Комиссия: " + money(a.comm) + "%"
                + "<br/>Субагентов: " + children(a.id).size() + ", пользователей: " + users.values().stream().filter(u -> u.owner == a.id).count()
                + ", терминалов: " + terms.values().stream().filter(t -> t.owner == a.id).count() + "<br/>Платежей сегодня: " + n + " на " + money(sum)
                + "<br/>Вознаграждение за месяц: " + (w == null ? "нет" : money(w.amount) + (w.state == 2 ? " (выплачено)" : " (к выплате)")), "close");
    }

    /** Moves Money between the open cabinet and its sub-agent CAgentID; PType 1 cash, 2 bank, 3 credit (changes the credit too). */
    static String editBalance(Req q) {
        Agent a = agents.get(q.n("CAgentID", -1)), me = agents.get(q.scope);
        if (a == null || a.parent != q.scope) throw new Fail("Агент не найден в этом кабинете: " + q.s("CAgentID"));
        BigDecimal sum = dec(q.need("Money", "сумма"), "сумма");
        int act = q.s("Action").equals("1") ? 1 : q.s("Action").equals("0") ? 0 : -1, pt = q.n("PType", 1);
        pt = pt < 1 || pt > 3 ? 1 : pt;
        if (sum.signum() <= 0 || act < 0) throw new Fail("Неверная сумма или действие");
        Agent payer = act == 1 ? me : a;
        if (payer.balance.compareTo(sum) < 0)
            throw new Fail((act == 1 ? "Недостаточно средств в кабинете (" : "Сумма списания больше баланса агента (") + money(payer.balance) + ")");
        payer.balance = payer.balance.subtract(sum);
        (act == 1 ? a : me).balance = (act == 1 ? a : me).balance.add(sum);
        if (pt == 3) a.credit = act == 1 ? a.credit.add(sum) : a.credit.subtract(sum).max(ZERO);
        txns.add(new Txn(nextTxn++, LocalDateTime.now(), me.id, a.id, q.user, act, pt, sum, q.s("Comment")));
        return "0" + money(a.balance) + "|" + (act == 1 ? "Баланс пополнен" : "Средства списаны") + ": <b>" + money(sum) + "</b> (" + PTYPES[pt]
                + ")<br/>Агент: " + esc(a.name()) + "<br/>Новый баланс: <b>" + money(a.balance) + "</b>";
    }

    /** Aa per sub-agent: the credit in b, s 1 when in debt, else 2. */
    static String agentsCredit(Req q) {
        return list("Агентов", agents.values(), a -> a.parent == q.scope,
                a -> tag("Aa", "i", a.id, "n", a.name(), "b", money(a.credit), "s", a.credit.signum() > 0 ? 1 : 2));
    }

    static YearMonth month(Req q) {
        int m = q.n("Month", 0), y = q.n("Year", 0); // "010" (October, as repAskAwards writes it) reads as 10
        if (m < 1 || m > 12 || y < 2000 || y > 2100) throw new Fail("Неверный период: " + q.s("Month") + "." + q.s("Year"));
        return YearMonth.of(y, m);
    }

    static String agentsAward(Req q) {
        YearMonth ym = month(q);
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (Agent a : children(q.scope)) {
            Award w = a.awards.get(ym);
            if (w != null) { b.append(tag("Aa", "i", a.id, "n", a.name(), "b", money(w.amount), "s", w.state)); n++; }
        }
        return doc(0, (n == 0 ? "Нет вознаграждений за " : "Вознаграждения за ") + ymLabel(ym) + (n == 0 ? "" : ": " + n), b);
    }

    /** Pays a payable award onto the agent's balance. */
    static String awardTransfer(Req q) {
        Agent a = subAgent(q, "agent");
        YearMonth ym = month(q);
        Award w = a.awards.get(ym);
        if (w == null || w.state == 2)
            throw new Fail("Вознаграждение агента " + a.name() + " за " + ymLabel(ym) + (w == null ? " не найдено" : " уже выплачено"));
        w.state = 2;
        a.balance = a.balance.add(w.amount);
        txns.add(new Txn(nextTxn++, LocalDateTime.now(), -1, a.id, q.user, 1, 4, w.amount, "Вознаграждение за " + ymLabel(ym)));
        return "0" + money(w.amount) + "|Вознаграждение за " + ymLabel(ym) + " (" + money(w.amount) + ") перечислено агенту " + esc(a.name());
    }

    static String balance(Req q) {
        Agent a = agents.get(q.scope);
        return "0" + money(a.balance) + "|" + esc(a.name()) + "<br/>Баланс: <b>" + money(a.balance) + "</b><br/>Кредит: " + money(a.credit);
    }

    static String award(Req q) {
        Agent a = agents.get(q.scope);
        Award w = a.awards.get(YearMonth.now());
        String v = money(w == null ? ZERO : w.amount);
        return "0" + money(a.balance) + "|Вознаграждение за " + ymLabel(YearMonth.now()) + ": <b>" + v + "</b>"
                + (w == null ? " (нет начислений)" : w.state == 2 ? " (выплачено)" : " (к выплате)");
    }

    // ---- users and terminals

    static String userList(Req q) { return list("Пользователей", users.values(), u -> u.owner == q.scope, u -> userTag("Ug", u)); }

    static int role(String v) {
        int r = num(v, 0);
        if (r < 1 || r >= ROLES.length) throw new Fail("Неверная роль: " + v + " (1-6)");
        return r;
    }

    /** A terminal of the open cabinet, or 0 for none. */
    static int termIn(Req q, String v) {
        int t = v.isEmpty() ? 0 : num(v, -1);
        if (t != 0 && (!terms.containsKey(t) || terms.get(t).owner != q.scope)) throw new Fail("Терминал не найден: " + v);
        return t;
    }

    static String userAdd(Req q) {
        String ln = q.need("uLName", "фамилия"), fn = q.need("uFName", "имя"), login = q.need("uUser", "логин"), pwd = q.need("uPass", "пароль");
        int r = role(q.s("uRole")), t = termIn(q, q.s("uTID"));
        freeLogin(login, 0);
        User u = new User(nextUser++, q.scope, r, t, ln, fn, login, pwd.toLowerCase());
        users.put(u.id, u);
        return doc(0, "Пользователь «" + u.name() + "» добавлен (" + ROLES[r] + ")", userTag("Ug", u));
    }

    static String userEdit(Req q) {
        User u = userOf(q, "agent");
        StringJoiner ts = new StringJoiner("; ", "Терминалы: ", "").add("0 нет");
        terms.values().stream().filter(t -> t.owner == q.scope).forEach(t -> ts.add(t.id + " " + t.name));
        return new Scr("Пользователь: " + u.name()).field("Фамилия:", "ln", u.lname, null).field("Имя:", "fn", u.fname, null)
                .field("Логин:", "lg", u.login, null).field("Роль (1-6):", "rl", u.role, "numeric")
                .text("1 Главный менеджер, 2 Менеджер, 3 Кассир, 4 Бухгалтер, 5 Оператор, 6 Кассир компании")
                .field("Терминал:", "tm", u.terminal, "numeric").text(ts.toString())
                .end("uSave(user," + u.id + ",uLName,#ln.text,uFName,#fn.text,uUser,#lg.text,uRole,#rl.text,uTID,#tm.text)", "close");
    }

    static String userSave(Req q) {
        User u = userOf(q, "user");
        String ln = q.has("uLName") ? q.need("uLName", "фамилия") : u.lname, fn = q.has("uFName") ? q.need("uFName", "имя") : u.fname;
        String login = q.has("uUser") ? q.need("uUser", "логин") : u.login;
        int r = q.has("uRole") ? role(q.s("uRole")) : u.role, t = q.has("uTID") ? termIn(q, q.s("uTID")) : u.terminal;
        freeLogin(login, u.id);
        u.lname = ln; u.fname = fn; u.login = login; u.role = r; u.terminal = t;
        return doc(0, "Пользователь «" + u.name() + "» сохранён", userTag("Ue", u));
    }

    static String userDetail(Req q) {
        User u = userOf(q, "agent");
        return details("Пользователь", "<b>" + esc(u.name()) + "</b> (код " + u.id + ")<br/>Логин: " + esc(u.login) + "<br/>Роль: " + label(ROLES, u.role)
                + "<br/>Терминал: " + esc(termName(u.terminal)) + "<br/>Агент: " + esc(agentName(u.owner))
                + (u.role <= 2 ? "<br/>Вход с телефона: " + (u.java ? "да" : "нет") : ""), "close");
    }

    static String userReset(Req q) {
        User u = userOf(q, "userID");
        u.pwd = q.need("newPass", "новый пароль").toLowerCase(); // MD5 hex, as the program sends it
        return "0|Пароль пользователя <b>" + esc(u.name()) + "</b> (логин " + esc(u.login) + ") изменён";
    }

    static String termList(Req q) { return list("Терминалов", terms.values(), t -> t.owner == q.scope, t -> terminalTag("Tg", t)); }

    static int ttype(String v) {
        int t = num(v, 0);
        if (t < 1 || t >= TTYPES.length) throw new Fail("Неверный тип терминала: " + v + " (" + TYPES_HINT + ")");
        return t;
    }

    static String termAdd(Req q) {
        Term t = new Term(nextTerm, q.scope, ttype(q.s("ttype")), q.need("tname", "название"));
        terms.put(nextTerm++, t);
        return doc(0, "Терминал «" + t.name + "» добавлен (код " + t.id + ")", terminalTag("Tg", t));
    }

    static String termEdit(Req q) {
        Term t = termOf(q, "agent");
        return new Scr("Терминал: " + t.name).field("Название:", "tn", t.name, null).field("Тип (1-3):", "tt", t.type, "numeric")
                .text(TYPES_HINT).end("tSave(term," + t.id + ",tname,#tn.text,ttype,#tt.text)", "close");
    }

    static String termSave(Req q) {
        Term t = termOf(q, "term");
        String name = q.has("tname") ? q.need("tname", "название") : t.name;
        t.type = q.has("ttype") ? ttype(q.s("ttype")) : t.type;
        t.name = name;
        return doc(0, "Терминал «" + t.name + "» сохранён", terminalTag("Te", t));
    }

    static String termDetail(Req q) {
        Term t = termOf(q, "termid");
        Pay last = null;
        int n = 0;
        BigDecimal sum = ZERO;
        for (Pay p : pays)
            if (p.terminal() == t.id) {
                last = p;
                if (p.status() == 1 && p.time().toLocalDate().equals(LocalDate.now())) { n++; sum = sum.add(p.sum()); }
            }
        StringJoiner us = new StringJoiner(", ");
        users.values().stream().filter(u -> u.terminal == t.id).forEach(u -> us.add(u.name()));
        return details("Терминал", "<b>" + esc(t.name) + "</b> (код " + t.id + ")<br/>Тип: " + label(TTYPES, t.type) + "<br/>Агент: "
                + esc(agentName(t.owner)) + "<br/>Пользователи: " + (us.length() == 0 ? "нет" : esc(us.toString()))
                + "<br/>Последний платёж: " + (last == null ? "не было" : last.time().format(FULL)) + "<br/>Сегодня: " + n + " на " + money(sum), "close");
    }

    // ---- reports

    record Period(LocalDate from, LocalDate to) {
        boolean has(LocalDateTime t) { return !t.toLocalDate().isBefore(from) && !t.toLocalDate().isAfter(to); }
        String label() { return from.equals(to) ? from.format(DAY) : from.format(DAY) + " - " + to.format(DAY); }
    }

    /** date: 1 today, 2 yesterday, 3 the last 7 days, 4 this month, 5 last month, 6 all, 7 date1..date2; else today. */
    static Period period(Req q) {
        LocalDate t = LocalDate.now(), m = t.withDayOfMonth(1);
        return switch (q.s("date")) {
            case "2" -> new Period(t.minusDays(1), t.minusDays(1));
            case "3" -> new Period(t.minusDays(6), t);
            case "4" -> new Period(m, t);
            case "5" -> new Period(m.minusMonths(1), m.minusDays(1));
            case "6" -> new Period(LocalDate.of(2000, 1, 1), t);
            case "7" -> {
                LocalDate a = date(q.s("date1"), t), b = date(q.s("date2"), a);
                yield a.isAfter(b) ? new Period(b, a) : new Period(a, b);
            }
            default -> new Period(t, t);
        };
    }

    /** A date as the program's getStartDate writes it: M.D.YYYY. */
    static LocalDate date(String s, LocalDate def) {
        try {
            String[] f = s.split("\\.");
            return s.isEmpty() ? def : LocalDate.of(Integer.parseInt(f[2]), Integer.parseInt(f[0]), Integer.parseInt(f[1]));
        } catch (RuntimeException e) {
            throw new Fail("Неверная дата: " + s + " (М.Д.ГГГГ)");
        }
    }

    static boolean any(String v) { return v.isEmpty() || v.equals("-1") || v.equals("*"); }

    static boolean on(String v) { return v.equals("1") || v.equalsIgnoreCase("true"); }

    /** A code filter (ttype, pstatus): -1, 0, * or empty pass all. */
    static IntPredicate code(String v) {
        int c = num(v, -99);
        return any(v) || v.equals("0") ? x -> true : x -> x == c;
    }

    /** The agents a report's agent value picks: -1 (or empty) the cabinet's whole tree, else one agent (0: the cabinet). */
    static Sel pick(Req q, String key) {
        String v = q.s(key);
        if (any(v)) return new Sel(id -> within(id, q.scope), "все");
        Agent a = agents.get(v.equals("0") ? q.scope : num(v, -1));
        if (a == null || !within(a.id, q.scope)) throw new Fail("Агент не найден: " + v);
        return new Sel(id -> id == a.id, a.name());
    }

    /** A report page: psize rows of page (from 1), then "Далее": the action with the received values and page + 1. */
    static String report(Req q, String title, List<String> head, List<Row> rows, String action, String... keys) {
        int size = q.n("psize", 0) <= 0 ? 10 : Math.min(q.n("psize", 0), 100), page = Math.max(1, q.n("page", 1)), from = (page - 1) * size;
        Scr s = new Scr(title + " (" + page + "/" + Math.max(1, (rows.size() + size - 1) / size) + ")");
        head.forEach(s::text);
        List<Row> part = rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()));
        if (part.isEmpty()) s.text("Нет данных");
        for (Row r : part) if (r.action() == null) s.text(r.label()); else s.item(r.action(), r.label());
        if (from + size < rows.size()) {
            StringJoiner j = new StringJoiner(",", action + "(", ")");
            for (String k : keys) { // a literal: no spaces, commas, brackets; an empty value becomes * (any)
                String v = q.s(k).replaceAll("[\\s,()#@]", "");
                j.add(k.equals("page") ? String.valueOf(page + 1) : v.isEmpty() ? "*" : v);
            }
            s.item(j.toString(), "Далее");
        }
        return s.end(null, "close");
    }

    static String repSearch(Req q) {
        Period per = period(q);
        Sel ag = pick(q, "agent");
        IntPredicate tt = code(q.s("ttype")), st = code(q.s("pstatus"));
        String number = any(q.s("number")) ? "" : q.s("number");
        List<Row> rows = new ArrayList<>();
        BigDecimal sum = ZERO, fee = ZERO;
        int done = 0;
        for (Pay p : pays)
            if (per.has(p.time()) && ag.test().test(p.agent()) && tt.test(p.ttype()) && st.test(p.status()) && p.number().contains(number)) {
                rows.add(0, new Row("detail(" + p.id() + ",1)", p.time().format(STAMP) + " " + p.number() + " " + money(p.sum()) + " " + label(PSTATUS, p.status())));
                if (p.status() == 1) { done++; sum = sum.add(p.sum()); fee = fee.add(p.fee()); }
            }
        return report(q, "Платежи", List.of("Период: " + per.label(), "Агент: " + ag.label(), "Найдено: " + rows.size() + ", проведено: " + done,
                "Сумма: " + money(sum) + ", комиссия: " + money(fee)), rows, "repSearch", "date", "agent", "ttype", "pstatus", "number", "page");
    }

    /** Turnover of the paid payments, grouped by day (grpDate), terminal type (grpType), service (grpSrv) when 1. */
    static String repTurnOver(Req q) {
        Period per = period(q);
        Sel ag = pick(q, "agent");
        IntPredicate tt = code(q.s("ttype"));
        boolean gd = on(q.s("grpDate")), gt = on(q.s("grpType")), gs = on(q.s("grpSrv"));
        Map<String, Object[]> groups = new TreeMap<>(); // key -> {label, count, sum}
        int n = 0;
        BigDecimal total = ZERO;
        for (Pay p : pays)
            if (p.status() == 1 && per.has(p.time()) && ag.test().test(p.agent()) && tt.test(p.ttype())) {
                StringJoiner l = new StringJoiner(", ", "", ": ").setEmptyValue("Все платежи: ");
                if (gd) l.add(p.time().format(DAY));
                if (gt) l.add(label(TTYPES, p.ttype()));
                if (gs) l.add(p.service());
                Object[] g = groups.computeIfAbsent((gd ? p.time().toLocalDate() : "") + "|" + l, k -> new Object[] {l.toString(), 0, ZERO});
                g[1] = (int) g[1] + 1;
                g[2] = ((BigDecimal) g[2]).add(p.sum());
                n++;
                total = total.add(p.sum());
            }
        List<Row> rows = new ArrayList<>();
        groups.values().forEach(g -> rows.add(new Row(null, g[0] + "" + g[1] + " шт., " + money((BigDecimal) g[2]))));
        return report(q, "Оборот", List.of("Период: " + per.label(), "Агент: " + ag.label(), "Итого: " + n + " шт., " + money(total)),
                rows, "repTurnOver", "date", "agent", "ttype", "grpDate", "grpType", "grpSrv", "page");
    }

    record Mon(Term t, LocalDateTime last, int n, BigDecimal sum) {}

    /** Terminals of the agent(s); filter 1 working (a payment in 24 h), 2 idle, else all; sort 2 last payment, 3 today's sum, else name. */
    static String repMonitoring(Req q) {
        Sel ag = pick(q, "agent");
        String f = q.s("filter"), sort = q.s("sort");
        List<Mon> ms = new ArrayList<>();
        int active = 0;
        for (Term t : terms.values()) {
            if (!ag.test().test(t.owner)) continue;
            LocalDateTime last = null;
            int n = 0;
            BigDecimal s = ZERO;
            for (Pay p : pays)
                if (p.terminal() == t.id) {
                    last = p.time();
                    if (p.status() == 1 && p.time().toLocalDate().equals(LocalDate.now())) { n++; s = s.add(p.sum()); }
                }
            boolean on = last != null && last.isAfter(LocalDateTime.now().minusHours(24));
            active += on ? 1 : 0;
            if (!(f.equals("1") && !on || f.equals("2") && on)) ms.add(new Mon(t, last, n, s));
        }
        ms.sort(sort.equals("2") ? Comparator.comparing((Mon m) -> m.last() == null ? LocalDateTime.MIN : m.last()).reversed()
                : sort.equals("3") ? Comparator.comparing(Mon::sum).reversed() : Comparator.comparing((Mon m) -> m.t().name));
        List<Row> rows = new ArrayList<>();
        for (Mon m : ms)
            rows.add(new Row(null, m.t().name + " (" + label(TTYPES, m.t().type) + ", " + agentName(m.t().owner) + "): "
                    + (m.last() == null ? "платежей не было" : "посл. " + m.last().format(STAMP)) + "; сегодня " + m.n() + " / " + money(m.sum())));
        return report(q, "Мониторинг", List.of("Агент: " + ag.label(), "Терминалов: " + ms.size() + ", активных за 24 ч: " + active),
                rows, "repMonitoring", "agent", "filter", "sort", "page");
    }

    record Mv(LocalDateTime time, BigDecimal delta, Row row) {}

    /** One agent's account (agent; -1 or 0: the cabinet) on the day date1: opening balance, movements, closing balance. */
    static String repAccount(Req q) {
        String v = q.s("agent");
        Agent a = agents.get(any(v) || v.equals("0") ? q.scope : num(v, -1));
        if (a == null || !within(a.id, q.scope)) throw new Fail("Агент не найден: " + v);
        LocalDate day = date(q.s("date1"), LocalDate.now());
        List<Mv> mv = new ArrayList<>();
        for (Pay p : pays)
            if (p.agent() == a.id && p.status() == 1)
                mv.add(new Mv(p.time(), p.sum().negate(), new Row("detail(" + p.id() + ",1)", p.time().format(STAMP) + " Платёж " + p.number() + " -" + money(p.sum()))));
        for (Txn t : txns) {
            BigDecimal d = t.action() == 1 ? t.amount() : t.amount().negate();
            String when = t.time().format(STAMP) + " ", detail = "detail(" + t.id() + ",2)";
            if (t.to() == a.id)
                mv.add(new Mv(t.time(), d, new Row(detail, when + (t.action() == 1 ? "Пополнение (" : "Списание (") + label(PTYPES, t.ptype()) + ") " + signed(d))));
            if (t.from() == a.id)
                mv.add(new Mv(t.time(), d.negate(), new Row(detail, when + (t.action() == 1 ? "Агенту " : "От агента ") + agentName(t.to()) + " " + signed(d.negate()))));
        }
        mv.sort(Comparator.comparing(Mv::time));
        BigDecimal open = a.balance, close = a.balance, in = ZERO, out = ZERO; // back from the balance now
        List<Row> rows = new ArrayList<>();
        for (Mv m : mv) {
            LocalDate d = m.time().toLocalDate();
            if (!d.isBefore(day)) open = open.subtract(m.delta());
            if (d.isAfter(day)) close = close.subtract(m.delta());
            if (d.equals(day)) {
                rows.add(m.row());
                if (m.delta().signum() > 0) in = in.add(m.delta()); else out = out.subtract(m.delta());
            }
        }
        return report(q, "Выписка", List.of("Агент: " + a.name(), "Дата: " + day.format(DAY), "На начало дня: " + money(open),
                "Приход: " + money(in) + ", расход: " + money(out), "На конец дня: " + money(close)), rows, "repAccount", "agent", "page");
    }

    /**
     * Balance operations of one payment type (1 Касса: cash, 2 Банк: bank, 3 Кредиты: credit) in the period. Bank: agent is the
     * receiver. Kassa, Credit: agent the cabinet that made it, agent2 the receiver, user who made it; Kassa's trantype 1 top-ups, 0 withdrawals.
     */
    static String ops(Req q, int ptype, String title, String action, String... keys) {
        Period per = period(q);
        boolean bank = ptype == 2;
        Sel src = bank ? new Sel(id -> true, "") : pick(q, "agent"), dst = pick(q, bank ? "agent" : "agent2");
        String uv = bank ? "" : q.s("user"), tv = q.s("trantype");
        List<Row> rows = new ArrayList<>();
        BigDecimal in = ZERO, out = ZERO;
        for (Txn t : txns) {
            if (t.ptype() != ptype || !per.has(t.time()) || !dst.test().test(t.to()) || !src.test().test(t.from())) continue;
            if (!any(uv) && num(uv, -9) != t.user() || tv.equals("1") && t.action() != 1 || tv.equals("0") && t.action() != 0) continue;
            if (t.action() == 1) in = in.add(t.amount()); else out = out.add(t.amount());
            rows.add(0, new Row("detail(" + t.id() + ",2)", t.time().format(STAMP) + " " + agentName(t.from()) + " > " + agentName(t.to()) + ": "
                    + (t.action() == 1 ? "+" : "-") + money(t.amount())));
        }
        List<String> head = new ArrayList<>(List.of("Период: " + per.label(), "Агент: " + (bank ? dst : src).label()));
        if (!bank) head.addAll(List.of("Получатель: " + dst.label(), "Пользователь: " + (any(uv) ? "все" : userName(num(uv, -9)))));
        head.add("Операций: " + rows.size() + ", пополнения: " + money(in) + ", списания: " + money(out));
        if (ptype == 3)
            head.add("Задолженность сейчас: " + money(agents.values().stream().filter(a -> a.id != q.scope && within(a.id, q.scope) && dst.test().test(a.id))
                    .map(a -> a.credit).reduce(ZERO, BigDecimal::add)));
        return report(q, title, head, rows, action, keys);
    }

    /** One record of a report: repType 2 a balance operation, else a payment. Back returns to the report page (close2). */
    static String detail(Req q) {
        int id = q.n("id", -1);
        String html = null;
        if (q.s("repType").equals("2")) {
            for (Txn t : txns)
                if (t.id() == id && (within(t.to(), q.scope) || within(t.from(), q.scope)))
                    html = "<b>Операция №" + id + "</b><br/>Дата: " + t.time().format(FULL) + "<br/>" + (t.action() == 1 ? "Пополнение" : "Списание")
                            + " (" + label(PTYPES, t.ptype()) + ")<br/>От: " + esc(agentName(t.from())) + "<br/>Кому: " + esc(agentName(t.to()))
                            + "<br/>Сумма: <b>" + money(t.amount()) + "</b><br/>Пользователь: " + esc(userName(t.user()))
                            + (t.comment().isEmpty() ? "" : "<br/>Комментарий: " + esc(t.comment()));
        } else {
            for (Pay p : pays)
                if (p.id() == id && within(p.agent(), q.scope))
                    html = "<b>Платёж №" + id + "</b><br/>Дата: " + p.time().format(FULL) + "<br/>Услуга: " + p.service() + "<br/>Номер: " + p.number()
                            + "<br/>Сумма: <b>" + money(p.sum()) + "</b><br/>Комиссия: " + money(p.fee()) + "<br/>Статус: " + label(PSTATUS, p.status())
                            + "<br/>Агент: " + esc(agentName(p.agent())) + "<br/>Терминал: " + esc(termName(p.terminal())) + ", " + label(TTYPES, p.ttype());
        }
        if (html == null) throw new Fail("Запись не найдена: " + q.s("id"));
        return details("Подробно", html, "close2");
    }

    // ---- messages, update

    /** Each message once: those not fetched yet, then marked fetched. */
    static String messages(Req q) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (Msg m : msgs) if (m.owner == q.scope && !m.fetched) { m.fetched = true; b.append(tag("Mr", "s", m.head, "m", m.body)); n++; }
        return doc(0, n == 0 ? "Новых сообщений нет" : "Новых сообщений: " + n, b);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0, c; i < Math.max(x.length, y.length); i++)
            if ((c = Integer.compare(i < x.length ? num(x[i], 0) : 0, i < y.length ? num(y[i], 0) : 0)) != 0) return c;
        return 0;
    }

    static String update(Req q) {
        String v = q.s("version");
        if (compareVersions(v, VERSION) >= 0) return "Новой версии нет: " + v + " - последняя";
        return "0http://127.0.0.1:" + port + "/jm/frmMain.jad|Доступна версия <b>" + VERSION + "</b> (у вас " + esc(v) + ").<br/>Нажмите «Обновить».";
    }

    // ---- server

    /** The body "&key=value&...": values URL-encoded UTF-8; split at the first '='. */
    static Map<String, String> form(String body) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String part : body.split("&")) {
            int i = part.indexOf('=');
            if (!part.isEmpty()) p.put(i < 0 ? part : part.substring(0, i), i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    static void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        Function<Req, String> fn = m.matches() ? ENDPOINTS.get(m.group(1)) : null;
        boolean tags = fn != null && TAGS.contains(m.group(1));
        Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int code = fn == null ? 404 : "POST".equals(ex.getRequestMethod()) ? 200 : 405;
        String body, note;
        if (code != 200) {
            body = note = code == 404 ? "Неизвестный запрос" : "Нужен POST";
        } else {
            try {
                synchronized (LOCK) { body = fn.apply(auth(p)); }
                note = tags || body.startsWith("0") ? "ok" : "отказ: " + body;
            } catch (Fail f) {
                body = tags ? doc(1, f.getMessage(), "") : f.getMessage(); // a text-form error never starts with 0
                note = "отказ: " + f.getMessage();
            } catch (RuntimeException x) {
                x.printStackTrace();
                body = tags ? doc(1, "Ошибка шлюза: " + x, "") : "Ошибка шлюза: " + x;
                note = "ошибка: " + x;
            }
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (tags ? "text/xml" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        System.out.println(LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + ex.getRequestMethod() + " "
                + ex.getRequestURI().getPath() + " login=" + p.getOrDefault("login", "") + " AgentID=" + p.getOrDefault("AgentID", "")
                + " -> " + code + ", " + out.length + " B, " + note);
    }

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        seed();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", GateStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("GateStub on http://127.0.0.1:" + port + "/jm/ (login " + LOGIN + ", password " + PASSWORD + ")");
    }
}
