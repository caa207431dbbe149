/*
 * Checks the terminals screens against the test gate: the list with each terminal's type number,
 * refresh, creating, editing, details, going back, and blank fields that must send nothing. The
 * list and form helpers come from UsersTest. addTerminal() creates a terminal with a fresh name
 * directly on the gate, so a test edits a row no other test uses. refreshedTerminals() pulls the
 * gate's current list before any row is looked up.
 */
package Quadelix;

import static Quadelix.UsersTest.gate;
import static Quadelix.UsersTest.menu;
import static Quadelix.UsersTest.pick;
import static Quadelix.UsersTest.rowAction;
import static Quadelix.UsersTest.rowCount;
import static Quadelix.UsersTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TerminalsTest extends EmulatorTest {

    // Opens the terminals list as the gate has it now.
    static void refreshedTerminals() throws Exception {
        // Opens the list, chooses "Обновить" from the menu and closes the result popup with -5, so
        // the rows match the gate.
        run("Terminals");
        menu("Обновить");
        press(-5);
    }

    static String addTerminal() throws Exception {
        // Posts tAdd straight to the gate with type 1 and a unique name, then returns that name so
        // the test can find its row after a refresh.
        String name = unique("Киоск");
        gate("tAdd", LOGIN, PASSWORD, "&tname=" + name + "&ttype=1");
        return name;
    }

    @Test
    public void terminalsShowsTheStoredTerminalsWithTypes() throws Exception {
        signIn();
        refreshedTerminals();
        press(-7);
        run("Terminals");
        // Reopening the list after going back shows the stored rows, each with its type number
        // after the name.
        assertTrue(shown(screen()), shown(screen()).contains("Касса офис 2"));
        assertTrue(shown(screen()).contains("Мобильный 1 3"));
    }

    @Test
    public void refreshReplacesTheListAndTheStore() throws Exception {
        signIn();
        refreshedTerminals();
        menu("Обновить");
        String message = popupText();
        press(-5);
        // Strips every non-digit from the popup text, leaving only the count; for example
        // "Терминалов: 12" gives 12.
        int count = Integer.parseInt(message.replaceAll("\\D+", ""));
        assertTrue(message, message.startsWith("Терминалов:"));
        // The refreshed list has as many rows as the popup reports, and reopening it from the
        // store gives the same count.
        assertEquals(count, rowCount());
        press(-7);
        run("Terminals");
        assertEquals(count, rowCount());
    }

    @Test
    public void newTerminalIsCreated() throws Exception {
        signIn();
        run("Terminals");
        menu("Новый");
        String name = unique("Касса");
        type("tname", name);
        // Moves to the type choice, opens it and picks "Мобильный". The new row then shows the
        // name followed by that type's number, 3.
        press(-2);
        press(-5);
        pick("Мобильный");
        press(-6);
        assertTrue(shown(screen()), shown(screen()).contains("Терминал «" + name + "» добавлен"));
        press(-7);
        assertTrue(shown(screen()), shown(screen()).contains(name + " 3"));
    }

    @Test
    public void editSavesTheRow() throws Exception {
        signIn();
        String name = addTerminal();
        refreshedTerminals();
        rowAction(name, "Изменить");
        type("tn", name + "б");
        press(-6);
        assertTrue(shown(screen()), shown(screen()).contains("сохранён"));
        press(-7);
        // The edited row keeps the type 1 it was created with.
        assertTrue(shown(screen()), shown(screen()).contains(name + "б 1"));
    }

    @Test
    public void detailShowsTheGatesDetails() throws Exception {
        signIn();
        refreshedTerminals();
        rowAction("Касса офис", "Подробно");
        assertTrue(shown(screen()), shown(screen()).contains("Тип: Касса"));
    }

    @Test
    public void backShowsTheMainScreen() throws Exception {
        signIn();
        refreshedTerminals();
        press(-7);
        assertTrue(find("cMail") != null);
        // Going back to the main screen leaves no terminals in the store.
        assertEquals(0, RecordStoreManager.instance.getIntValue("Terminals"));
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        signIn();
        String name = addTerminal();
        refreshedTerminals();
        rowAction(name, "Изменить");
        // A name made only of a space must not be sent. No popup appears and the form stays open;
        // an untouched new-terminal form behaves the same way.
        type("tn", " ");
        press(-6);
        assertNull("tSave", popupText());
        assertTrue(find("tn") != null);
        run("Terminals");
        menu("Новый");
        press(-6);
        assertNull("createTerminal", popupText());
        assertTrue(find("tname") != null);
    }
}
