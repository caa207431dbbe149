/*
 * Drives the emulated MIDlet's Users screen through key presses and checks the outcome in two
 * places: the rendered screen text, and the gate's own answers fetched over HTTP from 127.0.0.1.
 * Every test calls signIn first. Most tests then call refreshedUsers, so the list shows the gate's
 * current data before any row is picked. addUser posts a new user straight to the gate, so a
 * refresh has to follow before its row can be found. The static seq counter is shared by all tests
 * and keeps the names and logins they create distinct.
 */
package Quadelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import org.junit.Test;

import unnamed.ChoiceField;
import unnamed.Element;

public class UsersTest extends EmulatorTest {

    /**
     * Starts between 10000 and 89999 so suffixes differ between runs against the same server; e.g.
     * a clock remainder of 12345 gives 22345, so the first unique("Тест") is "Тест22345".
     */
    static int seq = 10000 + (int) (System.currentTimeMillis() % 80000);

    static String unique(String name) {
        return name + (seq++);
    }

    /**
     * Lowercase hex with two digits per byte, 32 characters in all; the gate is sent passwords in
     * this form.
     */
    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // Posts a form to the gate stand-in as the given login and returns its answer.
    static String gate(String endpoint, String login, String password, String form) throws Exception {
        URLConnection c = new URL("http://127.0.0.1:" + PORT + "/jm/" + endpoint + ".php/").openConnection();
        c.setDoOutput(true);
        // Callers pass the plain password, which is hashed here; login and form go unencoded, and
        // form must begin with '&'.
        c.getOutputStream().write(("&AgentID=0&login=" + login + "&pwd=" + md5(password) + form).getBytes("UTF-8"));
        // An HTTP error status makes getInputStream throw, which fails the calling test.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    // Moves the focus down to the item showing text and presses fire on it.
    static void pick(String text) throws Exception {
        // The focused item is checked before each move, so an item already focused is fired
        // without moving; after 80 moves the test fails.
        for (int i = 0; i < 80; i++) {
            Element focused = desktop().getFocusGroup().getFocused();
            // A substring match, so the first item reached that contains the text wins; unique
            // names keep rows apart.
            if (focused != null && shown(focused).contains(text)) {
                press(-5);
                return;
            }
            press(-2);
        }
        fail("no item " + text);
    }

    // Opens a screen's first menu and picks an item of it.
    static void menu(String item) throws Exception {
        press(-6);
        pick(item);
    }

    // Opens the popup of the list row showing name and picks an item of it.
    static void rowAction(String name, String item) throws Exception {
        // The first pick fires on the row and opens its popup; the second searches that popup.
        pick(name);
        pick(item);
    }

    /**
     * Counts every element of type "menu" in the whole screen tree; the tests compare this count
     * with the gate's user count.
     */
    static int rowCount() {
        int n = 0;
        for (Element e = screen().getFirstChild(); e != null; e = next(e)) {
            n += "menu".equals(e.getType()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Depth-first order: first child, else the next sibling of this element or of its nearest
     * ancestor that has one; null ends the walk.
     */
    private static Element next(Element e) {
        if (e.getFirstChild() != null) {
            return e.getFirstChild();
        }
        for (; e != null; e = e.parent) {
            if (e.nextSibling != null) {
                return e.nextSibling;
            }
        }
        return null;
    }

    // Opens the users list as the gate has it now.
    static void refreshedUsers() throws Exception {
        run("Users");
        // The refresh shows a count popup (see refreshReplacesTheListAndTheStore), which the next
        // press dismisses.
        menu("Обновить");
        press(-5);
    }

    static String addUser(String role) throws Exception {
        String last = unique("Тест");
        // The login is the suffix plus "u", e.g. "Тест22345" gives "22345u"; uPass is already
        // hashed and uTID=0 assigns no terminal.
        gate("UserAdd", LOGIN, PASSWORD, "&uLName=" + last + "&uFName=Юзер&uUser=" + last.substring(4) + "u&uPass=" + md5("1") + "&uRole=" + role + "&uTID=0");
        return last;
    }

    @Test
    public void usersShowsTheStoredUsersWithRoles() throws Exception {
        signIn();
        refreshedUsers();
        // Leaves and reopens Users without a refresh, so the rows must come from what the refresh
        // stored.
        press(-7);
        run("Users");
        assertTrue(shown(screen()), shown(screen()).contains("Белова Ирина Менеджер"));
        assertTrue(shown(screen()).contains("Соколов Андрей Главный менеджер"));
    }

    @Test
    public void refreshReplacesTheListAndTheStore() throws Exception {
        signIn();
        refreshedUsers();
        menu("Обновить");
        String message = popupText();
        press(-5);
        // Joins all digits of the message, e.g. "Пользователей: 12" gives 12.
        int count = Integer.parseInt(message.replaceAll("\\D+", ""));
        assertTrue(message, message.startsWith("Пользователей:"));
        assertEquals(count, rowCount());
        // Reopening without a refresh must show the same count, so the stored list was replaced
        // too.
        press(-7);
        run("Users");
        assertEquals(count, rowCount());
    }

    @Test
    public void newUserIsCreated() throws Exception {
        signIn();
        // Terminals are refreshed first so the terminal choice offers them.
        TerminalsTest.refreshedTerminals();
        press(-7);
        run("Users");
        menu("Новый");
        String last = unique("Новиков");
        type("lname", last);
        type("fname", "Иван");
        // "Новиков" has 7 letters, so e.g. "Новиков22346" gives login "22346n".
        type("ulogin", last.substring(7) + "n");
        type("upwd", "secret");
        ChoiceField role = (ChoiceField) find("chRole");
        ChoiceField terminal = (ChoiceField) find("chTerminal");
        assertTrue("terminals offered: " + shown(terminal), shown(terminal).contains("Касса офис"));
        onUi(() -> role.setSelectedValue("2"));
        onUi(() -> terminal.setSelectedValue("202"));
        press(-6);
        assertTrue(shown(screen()), shown(screen()).contains("добавлен (Менеджер)"));
        press(-7);
        assertTrue(shown(screen()), shown(screen()).contains(last + " Иван Менеджер"));
        // Checks the gate's own record, then signs in as the new user; an answer starting with "0"
        // is taken as success.
        String users = gate("Users", LOGIN, PASSWORD, "");
        assertTrue(users, users.contains("n=\"" + last + " Иван\" r=\"2\" t=\"202\""));
        assertTrue(gate("balance", last.substring(7) + "n", "secret", "").startsWith("0"));
    }

    @Test
    public void editSavesTheRow() throws Exception {
        signIn();
        String last = addUser("3");
        refreshedUsers();
        rowAction(last, "Изменить");
        type("fn", "Пётр");
        press(-6);
        assertTrue(shown(screen()), shown(screen()).contains("сохранён"));
        press(-7);
        assertTrue(shown(screen()), shown(screen()).contains(last + " Пётр Кассир"));
    }

    @Test
    public void detailShowsTheGatesDetails() throws Exception {
        signIn();
        refreshedUsers();
        rowAction("Орлов Дмитрий", "Подробно");
        assertTrue(shown(screen()), shown(screen()).contains("Логин: orlov"));
    }

    @Test
    public void newPasswordSignsTheUserIn() throws Exception {
        signIn();
        String last = addUser("2");
        refreshedUsers();
        rowAction(last, "Сменить пароль");
        type("newpwd", "pw" + last);
        press(-6);
        assertTrue(shown(screen()), shown(screen()).contains("изменён"));
        // Same login as addUser built; gate() hashes the new password.
        assertTrue(gate("balance", last.substring(4) + "u", "pw" + last, "").startsWith("0"));
    }

    @Test
    public void backShowsTheMainScreen() throws Exception {
        signIn();
        refreshedUsers();
        press(-7);
        assertTrue(find("cMail") != null);
        // Leaving Users is expected to leave 0 as the store's int value for "Users".
        assertEquals(0, RecordStoreManager.instance.getIntValue("Users"));
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        signIn();
        String last = addUser("3");
        refreshedUsers();
        rowAction(last, "Изменить");
        // A lone space counts as empty: no popup appears and the form stays open.
        type("ln", " ");
        press(-6);
        assertNull(popupText());
        type("ln", null);
        press(-6);
        assertNull(popupText());
        assertTrue(find("ln") != null);
        run("Users");
        // Each pass leaves one field of the New form empty, fills the other three, and expects no
        // popup with that field still present.
        for (String empty : new String[] {"lname", "fname", "ulogin", "upwd"}) {
            menu("Новый");
            for (String id : new String[] {"lname", "fname", "ulogin", "upwd"}) {
                if (!id.equals(empty)) {
                    type(id, unique("x"));
                }
            }
            press(-6);
            assertNull(empty, popupText());
            assertTrue(empty, find(empty) != null);
            press(-7);
        }
    }
}
