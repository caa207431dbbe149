/*
 * Checks the main screen's balance and award amounts and the mail screen against the gate stub and
 * the "DBMessages" record store. Messages are seeded through RecordStoreManager on the UI thread,
 * and the mail screen is opened with run. Rows are the children of the first ListView found in the
 * screen. stored() counts records directly, so each test can check that the list and the store
 * agree. Tests that leave the app in a sub-agent's cabinet or a refused session sign in again at
 * the end.
 */
package Quadelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Element;
import unnamed.ListView;

public class MailTest extends EmulatorTest {

    @Test
    public void balanceShowsTheGatesAmount() throws Exception {
        signIn();
        assertAmountShown("Balance", "Баланс:");
    }

    @Test
    public void awardShowsTheGatesAmount() throws Exception {
        signIn();
        assertAmountShown("Balance", "Баланс:");
        // The award must not change the balance already shown on the main screen.
        String balance = text("cMail");
        run("Award");
        String message = shown(find("msg"));
        run("close");
        assertEquals(balance, text("cMail"));
        assertTrue(message, message.matches("Вознаграждение за .*: \\d+\\.\\d\\d .*"));
    }

    @Test
    public void mailListsStoredMessagesUnreadMarked() throws Exception {
        signIn();
        String unread = "mt-unread-" + System.nanoTime(), read = "mt-read-" + System.nanoTime();
        onUi(() -> {
            RecordStoreManager.instance.addMessage(unread, "a");
            RecordStoreManager.instance.addMessage(read, "b");
            // The test then expects the second message to be read and the first unread, so current
            // must be the message added last; updateMessage keeps the change in the store.
            RecordStoreManager.instance.current.markAsRead();
            RecordStoreManager.instance.updateMessage();
        });
        run("Mail");
        assertEquals(2, rows().size());
        // A row's last word is 0 for unread and 1 for read.
        assertEquals(unread + " 0", shown(row(unread)));
        assertEquals(read + " 1", shown(row(read)));
    }

    @Test
    public void getMailStoresAndListsTheNewMessagesKeepingFifty() throws Exception {
        signIn();
        onUi(() -> {
            // 49 old messages, one below the cap of fifty.
            for (int i = 0; i < 49; i++) {
                RecordStoreManager.instance.addMessage("mt-old-" + i, "old");
            }
        });
        run("Mail");
        List<String> before = headers();
        run("getMail");
        String popup = popupText();
        assertNotNull(popup);
        // The count comes from the popup's digits, so "Новых сообщений: 3" gives 3; any other
        // popup counts as no new messages.
        int fresh = popup.startsWith("Новых сообщений:") ? Integer.parseInt(popup.replaceAll("\\D", "")) : 0;
        List<String> added = headers();
        added.removeAll(before);
        assertEquals(fresh, added.size());
        // The store keeps at most fifty: 49 stored plus 3 new leaves 50.
        assertEquals(Math.min(50, 49 + fresh), stored());
        assertEquals(stored(), rows().size());
        run("backMain(Messages)");
        run("Mail");
        assertTrue(headers().containsAll(added));
    }

    @Test
    public void openedMessageShowsItsTextAndStaysRead() throws Exception {
        signIn();
        String header = "mt-open-" + System.nanoTime();
        // The <b> tags must not appear in the text shown.
        onUi(() -> RecordStoreManager.instance.addMessage(header, "Текст <b>письма</b>"));
        run("Mail");
        assertEquals(header + " 0", shown(row(header)));
        rowAction(header, 0);
        assertEquals("Текст письма", shown(find("msg")));
        run("close");
        // Reloading from the store shows that the read mark was saved.
        RecordStoreManager.instance = new RecordStoreManager();
        onUi(() -> app().onAdded());
        run("Mail");
        assertEquals(header + " 1", shown(row(header)));
    }

    @Test
    public void deleteAndClearEmptyListAndStore() throws Exception {
        signIn();
        String gone = "mt-del-" + System.nanoTime(), kept = "mt-kept-" + System.nanoTime();
        onUi(() -> {
            RecordStoreManager.instance.addMessage(gone, "a");
            RecordStoreManager.instance.addMessage(kept, "b");
        });
        run("Mail");
        // Entry 1 of the row's popup deletes the message, from the list and from the store.
        rowAction(gone, 1);
        assertNull(row(gone));
        assertNotNull(row(kept));
        assertEquals(1, stored());
        run("mailClear");
        assertEquals(0, rows().size());
        assertEquals(0, stored());
    }

    @Test
    public void mailIsForbiddenInASubAgentsCabinet() throws Exception {
        signIn();
        run("Agents");
        run("aR");
        run("close");
        // Entry 0 opens the first agent's row item, and -6 confirms; mail is then refused inside
        // that cabinet.
        rowAction(shown(rows().get(0)), 0);
        press(-6);
        assertTrue(find("cnuser").isChecked());
        run("Mail");
        assertEquals("Запрещено. OK", popupText());
        signIn();
    }

    // A session with a wrong password: the gate refuses, nothing shown or stored changes.
    @Test
    public void aRefusedRequestChangesNothing() throws Exception {
        signIn();
        // A second sign-in with a wrong password, so every later request is refused by the gate.
        run("check(" + LOGIN + ",wrong)");
        run("Balance");
        assertTrue(popupText().startsWith("Неверный"));
        assertEquals("?", text("cMail"));
        // Fire closes the refusal popup before mail is tried.
        press(-5);
        run("Mail");
        run("getMail");
        assertTrue(popupText().startsWith("Неверный"));
        assertEquals(0, rows().size());
        assertEquals(0, stored());
        signIn();
    }

    // Runs the action; the gate's message is shown, the amount in it goes to the main screen.
    private static void assertAmountShown(String action, String words) throws Exception {
        assertEquals("?", text("cMail"));
        run(action);
        String message = shown(find("msg"));
        run("close");
        String amount = text("cMail");
        assertTrue(amount, amount.matches("\\d+\\.\\d\\d"));
        // The words either start the message or follow a space, and the amount shown on the main
        // screen must appear in it too.
        assertTrue(message, message.startsWith(words) || message.contains(" " + words));
        assertTrue(message, message.contains(" " + amount));
    }

    private static int stored() throws Exception {
        // Opens the store directly, creating it if absent, and closes it in finally, so each call
        // leaves the open count as it was.
        RecordStore store = RecordStore.openRecordStore("DBMessages", true);
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Depth first; returns the first ListView found, or null.
     */
    private static ListView list(Element element) {
        if (element instanceof ListView) {
            return (ListView) element;
        }
        for (Element child = element.getFirstChild(); child != null; child = child.nextSibling) {
            ListView found = list(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<Element> rows() {
        List<Element> rows = new ArrayList<>();
        for (Element row = list(screen()).getFirstChild(); row != null; row = row.nextSibling) {
            rows.add(row);
        }
        return rows;
    }

    private static List<String> headers() {
        List<String> headers = new ArrayList<>();
        for (Element row : rows()) {
            headers.add(shown(row));
        }
        return headers;
    }

    // The row whose words start with the given ones, or null.
    private static Element row(String words) {
        for (Element row : rows()) {
            // A space is added to both sides, so "mt-del-5" does not match a row reading
            // "mt-del-51 0".
            if ((shown(row) + " ").startsWith(words + " ")) {
                return row;
            }
        }
        return null;
    }

    // Focuses the row, opens its popup with fire, and runs the popup's item-th entry.
    private static void rowAction(String words, int item) throws Exception {
        Element row = row(words);
        // The focus is set directly; fire opens the popup, and each -2 moves down one entry.
        onUi(() -> screen().getFocusLoop().setFocused(row));
        press(-5);
        for (int i = 0; i < item; i++) {
            press(-2);
        }
        press(-5);
    }
}
