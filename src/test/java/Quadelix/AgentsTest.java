/*
 * Drives the agents screens of the MIDlet end to end and compares what the list shows with what
 * the gate stub answers over HTTP. Each test signs in afresh through openAgents and reaches
 * screens and menu items by key presses through pick, focus and rowAction. It reads the screen
 * back as text through rows and shown. gate and gateList talk to the stub directly, both to set up
 * state (a new sub-agent, a balance change) and to fetch the list the app must match. restart
 * replaces the RecordStoreManager, so a test can check that a list survives in the record stores,
 * which stay in memory for the whole run.
 */
package Quadelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import ISIMUI.core.UIManager;
import unnamed.ChoiceScreen;
import unnamed.Element;
import unnamed.MaskedTextField;
import unnamed.Menu;

public class AgentsTest extends EmulatorTest {

    /**
     * Counter appended by unique, so two names made within the same millisecond still differ.
     */
    private static int seq;

    static String unique(String prefix) {
        // The name is the prefix, then the clock's last five digits, then the counter. For example
        // "Тест" with a clock ending 12345 and seq 3 gives "Тест123453"; leading zeros drop, so a
        // clock ending 00042 gives "Тест423".
        return prefix + System.currentTimeMillis() % 100000 + seq++;
    }

    /**
     * Posts straight to the stub, not through the MIDlet, at /jm/<name>.php/ on the loopback port.
     * The body is the test login, the MD5 of the password from the app's own getMD5, then params,
     * each of which must start with "&". Returns the raw reply decoded as UTF-8.
     */
    static String gate(String name, String params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/jm/" + name + ".php/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("&login=" + LOGIN + "&pwd=" + app().getMD5(PASSWORD) + params).getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    // A cabinet's list at the gate, sorted: "name balance" for agents, else names.
    static List<String> gateList(String name, int cabinet) throws Exception {
        List<String> rows = new ArrayList<>();
        // Each n="..." is one row, and a b="..." directly after it adds its value. So n="A"
        // b="3.00" gives "A 3.00", and a lone n="A" gives "A".
        Matcher m = Pattern.compile(" n=\"([^\"]*)\"( b=\"([^\"]*)\")?").matcher(gate(name, "&AgentID=" + cabinet));
        while (m.find()) {
            // Only &amp; is turned back into "&", so a name such as the "… & Ко" made below
            // compares equal to what the list shows.
            rows.add(m.group(1).replace("&amp;", "&") + (m.group(3) == null ? "" : " " + m.group(3)));
        }
        Collections.sort(rows);
        return rows;
    }

    // Signs in, opens Агенты and refreshes them (with fresh, a new sub-agent made at the gate first).
    static String openAgents(boolean fresh) throws Exception {
        signIn();
        run("Agents");
        // The name is made before the gate call so that the returned name is the one the stub
        // stored.
        String last = unique("Тест");
        if (fresh) {
            gate("AgentAdd", "&AgentID=0&ALName=" + last + "&AFName=Агент");
        }
        // The refresh fetches the list again from the gate, so a fresh agent appears in it; -7
        // then closes the message that reports the count.
        pick(-6, "Обновить");
        press(-7);
        // Returned as "surname first name", the order in which the rows show names.
        return last + " Агент";
    }

    // The rows the list shows, "name balance" each, sorted.
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        rows(screen(), rows);
        Collections.sort(rows);
        return rows;
    }

    /**
     * Depth first; a Menu whose node is an AgentRecord is one row, and the walk does not descend
     * into it, so its words come only from shown(c).
     */
    private static void rows(Element e, List<String> rows) {
        for (Element c = e.getFirstChild(); c != null; c = c.nextSibling) {
            if (c instanceof Menu && Element.getNode(c) instanceof AgentRecord) {
                rows.add(shown(c));
            } else {
                rows(c, rows);
            }
        }
    }

    /**
     * Reads the desktop's focus group, not a screen's focus loop; pick relies on it giving the
     * focused item of a menu that was just opened.
     */
    static Element focused() {
        return desktop().getFocusGroup().getFocused();
    }

    // Down keys from the top of the screen till the condition holds.
    static void focus(Condition at) throws Exception {
        // Resetting the loop makes the search start at the top whatever was focused before; at
        // most 80 down presses, then the assertion fails instead of looping forever.
        onUi(() -> screen().getFocusLoop().reset());
        for (int i = 0; i < 80 && !at.holds(); i++) {
            press(-2);
        }
        assertTrue(at.holds());
    }

    // A key opens a menu (fire: the focused row's or choice's, -6: the screen's); fire picks the item.
    static void pick(int key, String label) throws Exception {
        press(key);
        // Moves down at most eight items looking for the label, then fires on whatever is focused
        // at that point.
        for (int i = 0; i < 8 && !label.equals(shown(focused())); i++) {
            press(-2);
        }
        press(-5);
    }

    // Focuses the agent's row; with an item, runs it from the row's menu.
    static AgentRecord rowAction(String agent, String item) throws Exception {
        focus(() -> Element.getNode(focused()) instanceof AgentRecord && agent.equals(((AgentRecord) Element.getNode(focused())).name));
        AgentRecord row = (AgentRecord) Element.getNode(focused());
        // With a null item the row is only focused, as balancesComeFromTheGate does to read its
        // agentId.
        if (item != null) {
            pick(-5, item);
        }
        return row;
    }

    static void choose(String id, String option) throws Exception {
        Element field = find(id);
        // A choice is reached through the focusable element whose parent ChoiceScreen holds this
        // field as its "choiceradiogroup" child.
        focus(() -> focused().parent instanceof ChoiceScreen && focused().parent.getChild("choiceradiogroup") == field);
        pick(-5, option);
    }

    static void keys(String typed) throws Exception {
        for (char c : typed.toCharArray()) {
            // Each char goes in as a key code; digits and '*' have the same codes as MIDP's
            // KEY_NUM and KEY_STAR keys, so "7*5" presses 7, star, 5.
            press(c);
        }
    }

    static void restart() throws Exception {
        // A new manager drops what was held in memory; onAdded then loads from the record stores,
        // so the rows seen afterwards come from what was stored.
        RecordStoreManager.instance = new RecordStoreManager();
        onUi(() -> app().onAdded());
        run("Agents");
    }

    static void fill(String last) throws Exception {
        type("lname", last);
        type("fname", "Агент");
        type("addr", "Адрес");
        type("phone", "5550101");
    }

    @Test
    public void agentsListsTheStoredAgents() throws Exception {
        openAgents(false);
        // Leaving and reopening shows the list that is loaded when the screen opens, after
        // openAgents has refreshed and stored it.
        press(-7);
        run("Agents");
        List<String> gate = gateList("Agents", 0);
        assertEquals(gate, rows());
        assertTrue(shown(screen()).contains("Агенты (" + gate.size() + ")"));
    }

    @Test
    public void refreshReplacesTheListAndTheStore() throws Exception {
        String agent = openAgents(true);
        pick(-6, "Обновить");
        List<String> gate = gateList("Agents", 0);
        assertTrue(shown(find("msg")).contains("Агентов: " + gate.size()));
        press(-7);
        assertEquals(gate, rows());
        assertTrue(rows().contains(agent + " 0.00"));
        assertTrue(shown(screen()).contains("Агенты (" + gate.size() + ")"));
        // After the reload the list must come back from the store unchanged.
        restart();
        assertEquals(gate, rows());
    }

    @Test
    public void balancesComeFromTheGate() throws Exception {
        String agent = openAgents(true);
        String id = rowAction(agent, null).agentId;
        // The balance is changed at the gate only, so the list can show 3.00 only after the
        // "Балансы" item fetches it; the finally block sends the same request with Action=0 even
        // if an assertion fails.
        gate("EditBalanceT", "&AgentID=0&CAgentID=" + id + "&Money=3&Action=1&PType=1");
        try {
            pick(-6, "Балансы");
            assertTrue(popupText(), popupText().contains("Балансы обновлены"));
            assertEquals(gateList("Agents", 0), rows());
            assertTrue(rows().contains(agent + " 3.00"));
            restart();
            assertTrue(rows().contains(agent + " 3.00"));
        } finally {
            gate("EditBalanceT", "&AgentID=0&CAgentID=" + id + "&Money=3&Action=0&PType=1");
        }
    }

    @Test
    public void filterKeepsTheAgentsWhoseNameStartsWithTheText() throws Exception {
        String agent = openAgents(true);
        try {
            // Only the surname, lower-cased; the assertion below expects it to match, so the
            // filter must match a name's start regardless of case.
            type("flt", agent.substring(0, agent.indexOf(' ')).toLowerCase());
            pick(-6, "Фильтр");
            assertEquals(Collections.singletonList(agent + " 0.00"), rows());
            type("flt", "");
            pick(-6, "Фильтр");
            assertEquals(gateList("Agents", 0), rows());
        } finally {
            // Clears the stored filter on the UI thread even after a failure, so later tests see
            // every agent.
            onUi(() -> RecordStoreManager.instance.filterAgents(null));
        }
    }

    @Test
    public void newAgentAloneWithAManagerOrWithACashier() throws Exception {
        openAgents(false);
        pick(-6, "Новый");
        assertFalse(find("cnmng").isVisible() || find("cnkassir").isVisible());
        // The "&" checks that an ampersand in a name survives the gate and the list.
        String alone = unique("Один") + " & Ко";
        fill(alone);
        type("phone", "");
        focus(() -> focused() == find("phone"));
        keys("79161234567");
        // KEY_POUND makes the phone field open a TextBox holding the digits typed so far; after
        // commandAction the test waits for the canvas to be current again.
        press(Canvas.KEY_POUND);
        Display display = Display.getDisplay(app());
        waitUntil(() -> display.getCurrent() instanceof TextBox);
        assertEquals("79161234567", ((TextBox) display.getCurrent()).getString());
        onUi(() -> ((MaskedTextField) find("phone")).commandAction(null, display.getCurrent()));
        waitUntil(() -> display.getCurrent() == UIManager.getCanvas());
        // -6 on this form submits it, and "msg" reports the result.
        press(-6);
        assertTrue(shown(find("msg")).contains("Агент «" + alone + " Агент» добавлен"));
        press(-7);
        assertTrue(rows().contains(alone + " Агент 0.00"));

        pick(-6, "Новый");
        choose("chUser", "Менеджер");
        assertTrue(find("cnmng").isVisible() && !find("cnkassir").isVisible());
        String manager = unique("mng");
        fill(manager);
        type("txtLoginmng", manager);
        type("txtPWDmng", "4321");
        press(-6);
        assertTrue(shown(find("msg")).contains("главный менеджер " + manager));
        press(-7);
        assertTrue(rows().contains(manager + " Агент 0.00"));

        pick(-6, "Новый");
        choose("chUser", "Кассир");
        assertTrue(find("cnkassir").isVisible() && !find("cnmng").isVisible());
        choose("chGrp", "Касса");
        String cashier = unique("kas");
        fill(cashier);
        type("txtLoginkassir", cashier);
        type("txtPWDkassir", "4321");
        type("txtComm", "2.5");
        press(-6);
        // The message carries the new agent's code, which the test reads to ask the gate for that
        // agent's terminals and details.
        Matcher code = Pattern.compile("код (\\d+), кассир " + cashier + ", терминал").matcher(shown(find("msg")));
        assertTrue(shown(find("msg")), code.find());
        String id = code.group(1);
        assertTrue(gate("Terminals", "&AgentID=" + id).contains("t=\"2\""));
        assertTrue(gate("AgentDetail", "&AgentID=0&agent=" + id).contains("Комиссия: 2.50%"));
        press(-7);
        assertTrue(rows().contains(cashier + " Агент 0.00"));
    }

    @Test
    public void editOpensTheGatesFormAndSaves() throws Exception {
        String agent = openAgents(true);
        String last = agent.substring(0, agent.indexOf(' '));
        rowAction(agent, "Изменить");
        // The edit form is filled from the gate's data, so "ln" already holds the surname.
        assertEquals(last, text("ln"));
        type("fn", "Правка");
        press(-6);
        assertTrue(shown(find("msg")).contains("Агент «" + last + " Правка» сохранён"));
        press(-7);
        assertTrue(rows().contains(last + " Правка 0.00"));
        restart();
        assertTrue(rows().contains(last + " Правка 0.00"));
    }

    @Test
    public void emptyFieldsSendNothing() throws Exception {
        String agent = openAgents(true);
        rowAction(agent, "Изменить");
        type("fn", "");
        press(-6);
        assertNull(popupText());
        type("fn", null);
        press(-6);
        assertNull(popupText());
        // Neither the empty nor the null first name reached the gate: it still lists the agent
        // under its old name.
        List<String> before = gateList("Agents", 0);
        assertTrue(before.contains(agent + " 0.00"));

        // A new agent without a surname is refused silently, and the gate's list stays as it was.
        run("aNew");
        type("fname", "Агент");
        type("addr", "Адрес");
        type("phone", "5550101");
        press(-6);
        assertNull(popupText());
        assertEquals(before, gateList("Agents", 0));
    }

    @Test
    public void detailShowsTheGatesDetails() throws Exception {
        openAgents(false);
        rowAction("Смирнова Анна", "Подробно");
        assertTrue(shown(screen()).contains("Смирнова Анна (код 15)"));
    }

    // Пополнить / Списать 7.5 on the row: its screen, the sum in its colour, the gate's message.
    static void change(String agent, String item, String title, String label, String section, int color, String done) throws Exception {
        rowAction(agent, item);
        assertTrue(shown(screen()).contains(title));
        assertEquals(label, text("txtdd"));
        // The section for the item (AType for a top-up, MType for a take-back) is shown, and the
        // other one is hidden.
        assertTrue(find(section).isVisible() && !find("AType".equals(section) ? "MType" : "AType").isVisible());
        // The star key works as the decimal point, so the field reads "7.5".
        keys("7*5");
        waitUntil(() -> "7.5".equals(text("txtSum")));
        assertEquals(color, find("txtSum").getColor().getRgb());
        press(-6);
        assertTrue(shown(find("msg")).contains(done));
        press(-7);
    }

    @Test
    public void topUpAndTakeBack() throws Exception {
        String agent = openAgents(true);
        // Green 0x008000 for a top-up and red 0xcc0000 for a take-back; after both, the balance is
        // back to 0.00.
        change(agent, "Пополнить", "Пополнение", "Сумма к зачислению:", "AType", 0x008000, "Баланс пополнен: 7.50");
        assertTrue(rows().contains(agent + " 7.50"));
        change(agent, "Списать", "Списание", "Сумма к списанию:", "MType", 0xcc0000, "Средства списаны: 7.50");
        assertTrue(rows().contains(agent + " 0.00"));
    }

    @Test
    public void balanceChangesNeedAnAmountWithinTheBalance() throws Exception {
        String agent = openAgents(true);
        // No amount and an amount of zero are both refused without a popup; taking 5 from a
        // balance of 0.00 gets a message naming the balance, and the gate still shows 0.00.
        rowAction(agent, "Пополнить");
        press(-6);
        assertNull(popupText());
        keys("0");
        waitUntil(() -> "0.0".equals(text("txtSum")));
        press(-6);
        assertNull(popupText());
        press(-7);
        rowAction(agent, "Списать");
        keys("5");
        waitUntil(() -> "5.0".equals(text("txtSum")));
        press(-6);
        assertTrue(popupText(), popupText().contains("Сумма списания больше баланса агента (0.00)"));
        assertTrue(gateList("Agents", 0).contains(agent + " 0.00"));
    }

    @Test
    public void enterASubAgentsCabinetAndLeaveIt() throws Exception {
        openAgents(false);
        rowAction("Смирнова Анна", "Войти в кабинет");
        assertTrue(popupText().contains("Войти в кабинет: Смирнова Анна"));
        press(-6);
        // Inside the cabinet, "cnuser" is checked and "txtuser" names the sub-agent; the agents,
        // users and terminals lists must then match the gate's answers for cabinet 15.
        assertTrue(find("cnuser").isChecked());
        assertEquals("Смирнова Анна", text("txtuser"));
        run("Agents");
        pick(-6, "Загрузить");
        assertEquals(gateList("Agents", 15), rows());
        for (String list : new String[] {"Users", "Terminals"}) {
            run(list);
            run("Load" + list + "(0)");
            for (String name : gateList(list, 15)) {
                assertTrue(name, shown(screen()).contains(name));
            }
        }
        press(-7);
        // Leaving the cabinet unchecks "cnuser", and the list goes back to cabinet 0's.
        run("askQuitUser");
        press(-6);
        assertFalse(find("cnuser").isChecked());
        run("Agents");
        assertEquals(gateList("Agents", 0), rows());
    }

    @Test
    public void backShowsTheMainScreenAndDropsTheFilter() throws Exception {
        openAgents(false);
        try {
            type("flt", "x");
            pick(-6, "Фильтр");
            press(-7);
            // Back from a filtered list shows the main screen; on reopening, every agent is listed
            // again.
            assertTrue(find("cMail") != null && find("flt") == null);
            run("Agents");
            assertEquals(gateList("Agents", 0), rows());
        } finally {
            onUi(() -> RecordStoreManager.instance.filterAgents(null));
        }
    }
}
