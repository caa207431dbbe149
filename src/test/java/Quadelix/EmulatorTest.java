package Quadelix;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;

import ISIMUI.core.UIManager;
import unnamed.Desktop;
import unnamed.Element;
import unnamed.PopupBox;
import unnamed.Screen;
import unnamed.Script;
import unnamed.TextElement;

/**
 * Runs the MIDlet as a user would: the gate stand-in (stubs/GateStub.java) on a loopback
 * port and the MIDlet started once in headless MicroEmulator with in-memory record stores; actions
 * and keys go through the toolkit on the UI thread.
 */
public abstract class EmulatorTest {

    static final int PORT = Integer.getInteger("gate.port", 18090);
    static final String LOGIN = "agent";
    static final String PASSWORD = "1234";
    private static boolean started;

    static synchronized void startOnce() throws Exception {
        if (started) {
            return;
        }
        started = true;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process gate = new ProcessBuilder(java, "stubs/GateStub.java", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(File.createTempFile("gate", ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(gate::destroy));
        File jad = File.createTempFile("test", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Quadelix,,Quadelix.frmMain\nMIDlet-Name: Quadelix\nMIDlet-Vendor: Quadelix\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Gate-URL: http://127.0.0.1:" + PORT + "/jm/\n");
        out.close();
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("127.0.0.1", PORT).close();
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "Quadelix.frmMain"});
        waitUntil(() -> UIManager.getInstance() != null && desktop().getCurrentScreen() != null);
    }

    @Before
    public void startMidlet() throws Exception {
        startOnce();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static frmMain app() {
        return (frmMain) ISIMUI.core.ISIMMIDlet.getDefault();
    }

    static Desktop desktop() {
        return UIManager.getInstance().getDesktop();
    }

    static Screen screen() {
        return desktop().getCurrentScreen();
    }

    // Runs work on the UI thread and waits for it.
    static void onUi(final Runnable work) throws Exception {
        final boolean[] done = new boolean[1];
        UIManager.runSerially(() -> {
            try {
                work.run();
            } finally {
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
    }

    // Runs an action as a menu item would, then waits until no request is running.
    static void run(String action) throws Exception {
        onUi(() -> Script.executeScript(action));
        idle();
    }

    // Presses a key of the phone (a MIDP key code) on the canvas.
    static void press(int keyCode) throws Exception {
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        pressed.setAccessible(true);
        pressed.invoke(UIManager.getCanvas(), keyCode);
        idle();
    }

    // Waits until no request to the gate is running.
    static void idle() throws Exception {
        waitUntil(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof ResponseHandler && thread.isAlive()) {
                    return false;
                }
            }
            return true;
        });
        onUi(() -> { });
    }

    static Element find(String id) {
        return screen().findChild(id);
    }

    static String text(String id) {
        return ((TextElement) find(id)).getText();
    }

    static void type(String id, String value) throws Exception {
        onUi(() -> ((TextElement) find(id)).setText(value));
    }

    // The text shown by the popup on top, or null without one.
    static String popupText() {
        Element top = desktop().getTopScreen();
        return top instanceof PopupBox ? shown(top) : null;
    }

    // All the words of an element's subtree, joined by spaces.
    static String shown(Element element) {
        StringBuffer words = new StringBuffer();
        collect(element, words);
        return words.toString().trim();
    }

    private static void collect(Element element, StringBuffer words) {
        if (element instanceof TextElement && ((TextElement) element).getText() != null) {
            words.append(((TextElement) element).getText()).append(' ');
        }
        for (Element child = element.getFirstChild(); child != null; child = child.nextSibling) {
            collect(child, words);
        }
    }

    // Closes every popup and signs in afresh: stored lists gone, the main screen shown.
    static void signIn() throws Exception {
        onUi(() -> {
            while (desktop().getTopScreen() != screen()) {
                desktop().getTopScreen().hide();
            }
        });
        run("check(" + LOGIN + "," + PASSWORD + ")");
    }
}
