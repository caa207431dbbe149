/*
 * Drives the whole application in the emulator through its session flows: first sign-in, the PIN
 * prompt at start, setting and removing the PIN, program settings that last across a restart,
 * signing in as another user, the main screen, the about screen's version check and quitting.
 * restart() simulates a new launch inside the same JVM. It swaps in a fresh RecordStoreManager and
 * re-runs the app's start-up on the UI thread, so the record stores written by earlier steps stay
 * in place. Tests that end the MIDlet press their last key with pressLast() and bring the app back
 * with revive(), so later tests still find it running. Many tests put the PIN back to "-1" or
 * re-save program settings in finally blocks, because every test shares the same record stores.
 */
package Quadelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import ISIMUI.core.UIManager;
import unnamed.ActionItem;
import unnamed.Element;
import unnamed.TextElement;
import unnamed.Task;
import unnamed.TextItem;
import unnamed.Timers;

public class SessionTest extends EmulatorTest {

    /**
     * Action names of the main menu entries. The tests compare them with the ActionItem actions
     * that actions() collects from a screen.
     */
    static final List<String> ENTRIES = Arrays.asList("Agents", "Users", "Terminals", "Reports", "Balance",
            "Award", "Mail", "Settings", "Info", "askQuit");

    // A new start: no popups, styles and settings read afresh, the record stores kept.
    static void restart() throws Exception {
        // Replacing the shared instance drops any settings held in memory, so onAdded has to read
        // them from the stores again, as on a real launch.
        RecordStoreManager.instance = new RecordStoreManager();
        onUi(() -> {
            // Hides screens from the top down until the one screen() returns is uppermost. This
            // closes popups and sub-screens left over from earlier steps.
            while (desktop().getTopScreen() != screen()) {
                desktop().getTopScreen().hide();
            }
            // Styles are rebuilt from scratch before onAdded runs. Otherwise a font or menu style
            // changed by an earlier test would carry into the "new" start.
            UIManager.resetStyles();
            app().initDesktopStyles();
            app().onAdded();
        });
    }

    // Starts the MIDlet again after it ended (the emulator forgets an ended MIDlet).
    static void revive(MIDletContext context) throws Exception {
        // Before onAdded runs, the saved context is registered again, the app is made the current
        // MIDlet and the canvas is put back on its display. The app is then usable again.
        MIDletBridge.registerMIDletContext(context);
        MIDletBridge.setCurrentMIDlet(app());
        Display.getDisplay(app()).setCurrent(UIManager.getCanvas());
        onUi(() -> {
            // The listener is set back to the app because quitting leaves UIManager with no
            // listener; quitAsksFirst asserts this.
            UIManager.getInstance().setListener(app());
            app().onAdded();
        });
        // These checks show the revived app works: the main screen is up, the login is still
        // stored, the quit prompt can be dismissed with -7, and Balance opens a screen with a msg
        // element.
        assertNotNull(find("cMail"));
        assertEquals(LOGIN, stored().login);
        run("askQuit");
        press(-7);
        assertEquals(null, popupText());
        run("Balance");
        assertNotNull(find("msg"));
    }

    // A key that ends the MIDlet: press() would then wait on the ended MIDlet's display.
    static void pressLast(int keyCode) throws Exception {
        // Calls the protected Canvas.keyPressed by reflection, so nothing waits for the UI after
        // the key.
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        pressed.setAccessible(true);
        pressed.invoke(UIManager.getCanvas(), keyCode);
    }

    /**
     * Loads the settings into a fresh manager, so assertions see what was saved to the record
     * store rather than the shared in-memory copy. The test fails at once if no settings can be
     * loaded.
     */
    static RecordStoreManager stored() {
        RecordStoreManager settings = new RecordStoreManager();
        assertTrue(settings.loadSettings());
        return settings;
    }

    /**
     * Writes through the shared instance and saves, so the next restart() reads this PIN from the
     * store.
     */
    static void storePin(String pin) {
        RecordStoreManager.instance.pin = pin;
        RecordStoreManager.instance.saveSettings();
    }

    /**
     * Collects, depth first and in document order, the private action field of every ActionItem in
     * the element and its descendants. It adds them to the given list and returns that list.
     */
    static List<String> actions(Element element, List<String> actions) throws Exception {
        if (element instanceof ActionItem) {
            Field action = ActionItem.class.getDeclaredField("action");
            action.setAccessible(true);
            actions.add((String) action.get(element));
        }
        // Children are walked through getFirstChild and nextSibling, so the order of the list
        // follows the screen's order.
        for (Element child = element.getFirstChild(); child != null; child = child.nextSibling) {
            actions(child, actions);
        }
        return actions;
    }

    /**
     * Returns the element itself if it is a TextItem. Otherwise it returns the first TextItem
     * found depth first among its children, or null when there is none.
     */
    static TextItem firstText(Element element) {
        TextItem text = element instanceof TextItem ? (TextItem) element : null;
        // The loop stops as soon as a child subtree yields a text, so later siblings are not
        // searched.
        for (Element child = element.getFirstChild(); child != null && text == null; child = child.nextSibling) {
            text = firstText(child);
        }
        return text;
    }

    // The size of the font the first text of the element is drawn with.
    static int fontSize(Element element) throws Exception {
        Method font = TextElement.class.getDeclaredMethod("getFont");
        font.setAccessible(true);
        return ((Font) font.invoke(firstText(element))).getSize();
    }

    /**
     * Rewrites MIDlet-Version in the manifest held by the emulator's Common instance. The app then
     * reports that version as its own until it is set back.
     */
    static void setAppVersion(String version) throws Exception {
        Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
        common.setAccessible(true);
        jad.setAccessible(true);
        ((java.util.jar.Manifest) jad.get(common.get(null))).getMainAttributes().putValue("MIDlet-Version", version);
    }

    @Test
    public void firstStartAsksForLoginAndStoresIt() throws Exception {
        signIn();
        // Deleting the settings store makes restart() act like a first launch. The app then asks
        // for the login, then the password, and only then shows the main screen.
        RecordStoreManager.deleteStore("DBsettings");
        restart();
        press(-6);
        type("login", LOGIN);
        press(-6);
        assertNotNull(find("password"));
        type("password", PASSWORD);
        press(-6);
        assertEquals("?", text("cMail"));
        assertEquals(LOGIN, stored().login);
        // The stored value is a hash of the typed password, compared with a fixed expected string.
        assertEquals("81aaec388138a8a2b5d0e79943c660c6", stored().passwordHash);
    }

    @Test
    public void laterStartOpensMainOrAsksForPin() throws Exception {
        signIn();
        restart();
        assertNotNull(find("cMail"));
        // With a PIN stored, the next start opens a pin field instead of the main screen. A wrong
        // PIN leaves that field open; the right one lets the main screen through.
        storePin("4321");
        try {
            restart();
            type("pin", "1234");
            press(-6);
            assertNotNull(find("pin"));
            type("pin", "4321");
            press(-6);
            assertNotNull(find("cMail"));
        } finally {
            // "-1" is what the app stores once the PIN is removed. Resetting it keeps later
            // restarts in other tests from stopping at the prompt.
            storePin("-1");
        }
    }

    @Test
    public void pinIsSetChangedAndRemoved() throws Exception {
        signIn();
        try {
            run("Settings");
            run("pin");
            // The old-PIN part pn stays hidden while no PIN is set and becomes visible once one is
            // stored.
            assertFalse(find("pn").isVisible());
            type("newpin", "1111");
            press(-6);
            assertTrue(popupText(), popupText().contains("сохранены"));
            press(-5);
            assertNotNull(find("cMail"));
            assertEquals("1111", stored().pin);
            run("Settings");
            run("pin");
            assertTrue(find("pn").isVisible());
            type("oldpin", "1111");
            type("newpin", "2222");
            press(-6);
            assertEquals("2222", stored().pin);
            run("Settings");
            run("pin");
            // Giving only the old PIN, with the new one left empty, removes the PIN, and "-1" is
            // stored.
            type("oldpin", "2222");
            press(-6);
            assertNotNull(find("cMail"));
            assertEquals("-1", stored().pin);
        } finally {
            storePin("-1");
        }
    }

    @Test
    public void wrongOrMissingPinChangesNothing() throws Exception {
        signIn();
        try {
            // Each of these submissions must leave the stored PIN alone: an empty form with no PIN
            // set, a wrong old PIN with a new one, a wrong old PIN alone, and a new PIN without
            // the old one. The last one keeps the form open.
            run("pin");
            press(-6);
            assertEquals("-1", stored().pin);
            storePin("1111");
            run("pin");
            type("oldpin", "9999");
            type("newpin", "2222");
            press(-6);
            run("pin");
            type("oldpin", "9999");
            press(-6);
            run("pin");
            type("newpin", "2222");
            press(-6);
            assertNotNull(find("newpin"));
            assertEquals("1111", stored().pin);
        } finally {
            storePin("-1");
        }
    }

    @Test
    public void programSettingsAreStoredAndInForceAfterRestart() throws Exception {
        signIn();
        try {
            run("Settings");
            run("prog");
            fontSize(screen());
            type("psize", "25");
            // The two choices are set directly on the UI thread rather than through keys.
            onUi(() -> {
                find("chMenu").setAttribute("value", "2");
                find("chFont").setAttribute("value", "3");
            });
            press(-6);
            assertTrue(popupText(), popupText().contains("сохранены"));
            // Font level 3 from chFont must show as Font.SIZE_LARGE on the screen that is already
            // open, before any restart.
            assertEquals("redrawn", Font.SIZE_LARGE, fontSize(screen()));
            restart();
            assertEquals(Font.SIZE_LARGE, fontSize(find("cMail")));
            // After the restart, with chMenu at "2", pressing -6 on the main screen opens a screen
            // that offers every entry in ENTRIES.
            press(-6);
            assertTrue(actions(desktop().getTopScreen(), new ArrayList<String>()).containsAll(ENTRIES));
            press(-6);
            run("Settings");
            run("prog");
            assertEquals("25", text("psize"));
            assertEquals("2", find("chMenu").getAttributeValue("value"));
        } finally {
            // Re-saves the program settings through the same save action with fixed arguments, so
            // other tests start from the same settings.
            run("saveprog(100,1,2)");
        }
    }

    @Test
    public void textSizeHoldsAfterARestartWithPin() throws Exception {
        signIn();
        // Stores font level 3 through the save action. The restart then has to pass the PIN prompt
        // and still apply Font.SIZE_LARGE to the main screen.
        run("saveprog(100,1,3)");
        storePin("4321");
        try {
            restart();
            type("pin", "4321");
            press(-6);
            assertEquals(Font.SIZE_LARGE, fontSize(find("cMail")));
        } finally {
            storePin("-1");
            run("saveprog(100,1,2)");
        }
    }

    @Test
    public void signingInAgainReplacesThePairAndClearsTheLists() throws Exception {
        signIn();
        try {
            run("Agents");
            run("aR");
            // "aR" leaves a positive agent count in the store, so the clearing below has something
            // to remove.
            assertTrue(RecordStoreManager.instance.getIntValue("Agents") > 0);
            run("Settings");
            run("auth");
            assertEquals(LOGIN, text("login"));
            type("login", "sokolov");
            type("password", "1111");
            press(-6);
            assertNotNull(find("cMail"));
            assertEquals("sokolov", stored().login);
            assertEquals("b5aac561971e001cf5fc9bf6e531be17", stored().passwordHash);
            // Signing in with a new pair clears the stored agent list. Even loadAgents brings back
            // no agents afterwards.
            assertEquals(0, RecordStoreManager.instance.getIntValue("Agents"));
            RecordStoreManager.instance.loadAgents();
            assertEquals(0, RecordStoreManager.instance.getIntValue("Agents"));
        } finally {
            // Signs in again with the default pair, so later tests run under the usual login.
            signIn();
        }
    }

    @Test
    public void mainScreenShowsBalanceAndEveryEntry() throws Exception {
        signIn();
        assertEquals("?", text("cMail"));
        assertFalse(find("cnuser").isChecked());
        assertNotNull(find("txtuser"));
        List<String> actions = actions(screen(), new ArrayList<String>());
        // The main screen's actions must include every entry plus askQuitUser; the list is shown
        // in the failure message.
        assertTrue(actions.toString(), actions.containsAll(ENTRIES) && actions.contains("askQuitUser"));
    }

    @Test
    public void aboutChecksTheGateForANewerVersion() throws Exception {
        signIn();
        run("Info");
        assertTrue(shown(find("msg")), shown(find("msg")).contains("Java Manager"));
        assertEquals("Проверить...", shown(screen().getFirstMenu()));
        // Receives every parameter the version check puts into app().params, so the request can be
        // checked without touching the network code.
        final Hashtable<Object, Object> sent = new Hashtable<Object, Object>();
        Hashtable params = app().params;
        // The anonymous Hashtable copies each put into sent and still stores it normally. The
        // original table goes back in the finally block even if the key press throws.
        app().params = new Hashtable() {
            public synchronized Object put(Object key, Object value) {
                sent.put(key, value);
                return super.put(key, value);
            }
        };
        try {
            press(-6);
        } finally {
            app().params = params;
        }
        // The check must send the manifest version, the canvas phone model, and the canvas width
        // and height as decimal strings.
        assertEquals("1.0.0", sent.get("version"));
        assertEquals(UIManager.getCanvas().getPhoneModel(), sent.get("Phone"));
        assertEquals(String.valueOf(UIManager.getCanvas().getWidth()), sent.get("width"));
        assertEquals(String.valueOf(UIManager.getCanvas().getHeight()), sent.get("height"));
        // The test gate answers with 1.1.0. The about screen then shows that version, and its
        // first menu becomes an update action pointing at the jad on the local gate port.
        assertTrue(shown(find("msg")), shown(find("msg")).contains("1.1.0"));
        assertEquals("Обновить", shown(screen().getFirstMenu()));
        assertEquals(Arrays.asList("update(http://127.0.0.1:" + PORT + "/jm/frmMain.jad)"),
                actions(screen().getFirstMenu(), new ArrayList<String>()));
        // With the app's own version raised to 1.1.0, the same check must report that there is no
        // newer version.
        setAppVersion("1.1.0");
        try {
            run("close");
            run("Info");
            press(-6);
        } finally {
            setAppVersion("1.0.0");
        }
        assertTrue(popupText(), popupText().contains("Новой версии нет"));
    }

    @Test
    public void updateOpensTheLinkAndEndsTheMidlet() throws Exception {
        signIn();
        run("Info");
        press(-6);
        // The context is saved before the MIDlet ends because the emulator drops it; revive()
        // needs it afterwards.
        MIDletContext context = MIDletBridge.getMIDletContext(app());
        try {
            // Pressing -6 on the update menu opens the link and ends the MIDlet, after which the
            // emulator has no context for the app.
            pressLast(-6);
            assertEquals(null, MIDletBridge.getMIDletContext(app()));
        } finally {
            revive(context);
        }
    }

    @Test
    public void quitAsksFirst() throws Exception {
        signIn();
        run("askQuit");
        // The first askQuit shows a confirmation; -7 dismisses it and leaves the main screen in
        // place.
        assertTrue(popupText(), popupText().contains("выйти"));
        press(-7);
        assertEquals(null, popupText());
        assertNotNull(find("cMail"));
        run("askQuit");
        MIDletContext context = MIDletBridge.getMIDletContext(app());
        try {
            pressLast(-5);
            assertEquals(null, MIDletBridge.getMIDletContext(app()));
            // Once the MIDlet has ended, UIManager has no listener and the desktop has no screens.
            assertEquals(null, UIManager.getInstance().getListener());
            assertEquals(null, desktop().getTopScreen());
            // Schedules an empty task on the shared Timers after the end and gives it 200 ms to
            // run while nothing is shown.
            Timers.INSTANCE.schedule(new Task() { });
            Thread.sleep(200);
        } finally {
            revive(context);
        }
        // After revive, a popup given only a text must close by itself, which shows the timed
        // closing works again.
        onUi(() -> UIManager.showPopup("Ждём"));
        waitUntil(() -> popupText() == null);
    }
}
