/*
 * Tests the UI toolkit on its own. Screens are built from XML strings through UIManager.parse,
 * driven by key codes, and checked by reading private state through reflection and by painting the
 * canvas into an image. listening() puts in a listener that writes each fired action into heard as
 * text, then restores the app as listener, so a test can check which actions ran and with what
 * arguments. Screens bound to an AgentRecord or a Node test how bound text and list rows follow
 * changes to their data. The areas covered are text entry, focus, text fields and masks, choices,
 * bound lists, popups, HTML messages and styles.
 */
package Quadelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import ISIMUI.core.MainCanvas;
import ISIMUI.core.UIManager;
import unnamed.ChoiceField;
import unnamed.Color;
import unnamed.Element;
import unnamed.MaskedTextField;
import unnamed.MenuPopup;
import unnamed.MessageView;
import unnamed.Node;
import unnamed.TextElement;

public class ToolkitTest extends EmulatorTest {

    /**
     * One entry per action heard by the listening() listener: the action name, then each argument
     * after a space, with an AgentRecord written as "@" plus its name. It is cleared at the start
     * of each listening() call.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void loginScreenTakesKeysAndSignsIn() throws Exception {
        signIn();
        run("auth");
        assertEquals(LOGIN, text("login"));
        // After this run of keys the login field must still read LOGIN.
        keys(-8, -8, -8, -8, -8, 50, 52, 51, 51, 54, 54, 56);
        assertEquals(LOGIN, text("login"));
        press(-2);
        assertSame(find("password"), focused());
        // Holding KEY_NUM1 through KEY_NUM4 must enter the password. The field then shows stars
        // for every character but the last.
        for (int key = Canvas.KEY_NUM1; key <= Canvas.KEY_NUM4; key++) {
            hold(key);
        }
        assertEquals(PASSWORD, text("password"));
        assertEquals("***4", showing(find("password")));
        press(-6);
        assertTrue(find("cMail") != null);
        // Loads the settings into the shared instance to confirm the login screen saved the pair.
        assertTrue(RecordStoreManager.instance.loadSettings());
        assertEquals(LOGIN, RecordStoreManager.instance.login);
    }

    @Test
    public void actionsReachOnMessageWithTheirArguments() throws Exception {
        signIn();
        AgentRecord agent = agent("7", "Иванов");
        listening(() -> {
            // "@{name|?}" and "@{nick|нет}" bind to the agent's fields; the text after | is shown
            // when the field has no value. After notifyChanged("name") on the UI thread, the text
            // redraws with the new name.
            show("<screen><text id='t' text='@{name|?} (@{nick|нет})'/><textfield id='f' text='abc'/>"
                    + "<menuitem action='go(#f.text,#t.text,lit,@)'><text text='Go'/></menuitem>"
                    + "<menuitem action='plain' shortcuts='fire'><text text='P'/></menuitem>"
                    + "<screenfirstmenu action='first(1)'><text text='A'/></screenfirstmenu><screensecondmenu>"
                    + "<text text='M'/><menupopup><menuitem action='inner'><text text='I'/></menuitem></menupopup>"
                    + "</screensecondmenu></screen>", agent);
            assertEquals("Иванов (нет)", text("t"));
            onUi(() -> {
                agent.name = "Петров";
                agent.notifyChanged("name");
            });
            assertEquals("Петров (нет)", text("t"));
            // The heard list fixes the order: plain through its fire shortcut, go with #f.text,
            // #t.text, the literal and @ as the bound agent, first(1) from the first soft menu,
            // and inner from the popup the second menu opens.
            keys(-5, -2, -5, -6, -7);
            assertTrue(desktop().getTopScreen() instanceof MenuPopup);
            press(-5);
            assertSame(screen(), desktop().getTopScreen());
            assertEquals("[plain, go abc Петров (нет) lit @Петров, first 1, inner]", heard.toString());
        });
    }

    @Test
    public void focusMovesCyclicallyScrollsAndIsMarked() throws Exception {
        signIn();
        StringBuilder xml = new StringBuilder("<screen focusloop='true'>");
        for (int i = 0; i < 30; i++) {
            xml.append("<menuitem id='i" + i + "'><text text='Пункт " + i + "'/></menuitem>");
        }
        show(xml + "</screen>", null);
        // With focusloop, moving up from the first item wraps to i29. Only the focused item is
        // painted in 0x3d7fd1, the menuitem background read by stylesSetTextSizeAndColour.
        press(-1);
        assertSame(find("i29"), focused());
        assertEquals(0x3d7fd1, pixel(find("i29")));
        assertNotEquals(0x3d7fd1, pixel(find("i28")));
        press(-2);
        assertSame(find("i0"), focused());
        // Without focusloop, two moves down from the start end on the last item b.
        show("<screen><menuitem id='a'><text text='A'/></menuitem><menuitem id='b'><text text='B'/></menuitem></screen>",
                null);
        keys(-2, -2);
        assertSame(find("b"), focused());
    }

    @Test
    public void textFieldsTakeMultiTapDigitsMaskAndFullScreenEntry() throws Exception {
        signIn();
        listening(() -> {
            show("<screen><textfield id='ru' locale='ru'/><textfield id='num' constraints='numeric'/>"
                    + "<textfield id='dec' constraints='decimal'/><textfield id='pin' constraints='numeric|password'/>"
                    + "<textfield id='tel' mask='+7(***)***' constraints='numeric' onchange='changed(#tel.text)'/>"
                    + "<textfield id='en'/></screen>", null);
            // Types into each field in turn, moving down between them. The result is multi-tap
            // Cyrillic in ru, digits only in num, a decimal point in dec, stars in pin, and digits
            // filling the tel mask's slots.
            keys(50, 50, 51, -2, 49, 50, 42, -2, 49, 42, 53, 42, -2, 52, 50, -2, 57, 49);
            assertEquals("бд", text("ru"));
            assertEquals("12", text("num"));
            assertEquals("1.5", text("dec"));
            assertEquals("**", showing(find("pin")));
            assertEquals("+7(91*)***", showing(find("tel")));
            // onchange receives the raw digits "91", not the masked text.
            waitUntil(() -> heard.contains("changed 91"));
            MaskedTextField tel = (MaskedTextField) find("tel");
            // KEY_POUND opens a full-screen TextBox holding the raw digits. The private okCommand
            // is fed to commandAction to confirm it.
            press(Canvas.KEY_POUND);
            Display display = Display.getDisplay(app());
            waitUntil(() -> display.getCurrent() instanceof TextBox);
            TextBox box = (TextBox) display.getCurrent();
            assertEquals("91", box.getString());
            box.setString("9161234");
            Field okField = MaskedTextField.class.getDeclaredField("okCommand");
            okField.setAccessible(true);
            Command ok = (Command) okField.get(tel);
            onUi(() -> tel.commandAction(ok, box));
            waitUntil(() -> display.getCurrent() == UIManager.getCanvas());
            // The mask has six slots, so "9161234" shows as "+7(916)123", while onchange still
            // receives all seven digits.
            assertEquals("+7(916)123", showing(tel));
            waitUntil(() -> heard.contains("changed 9161234"));
            keys(-2, 52, 52, 51, 51, 53, 53, 53);
            // The pause lets the pending multi-tap letter commit. Without it, the next three
            // presses of key 5 would go on cycling the same letter instead of starting the second
            // "l".
            Thread.sleep(1000);
            keys(53, 53, 53, 54, 54, 54);
            assertEquals("hello", text("en"));
            MaskedTextField en = (MaskedTextField) find("en");
            // After maxsize is set to 4, the full-screen box opens with only "hell".
            onUi(() -> en.setAttribute("maxsize", "4"));
            press(Canvas.KEY_POUND);
            waitUntil(() -> display.getCurrent() instanceof TextBox);
            assertEquals("hell", ((TextBox) display.getCurrent()).getString());
            onUi(() -> en.commandAction(null, display.getCurrent()));
        });
    }

    @Test
    public void choicesOpenTheirOptionsAndSetTheValue() throws Exception {
        signIn();
        run("prog");
        press(-2);
        Element chosen = focused();
        // With value "1" the focused choice shows "Список". Opening it, moving down and selecting
        // sets value "2", shown as "Меню".
        onUi(() -> ((ChoiceField) find("chMenu")).setSelectedValue("1"));
        assertEquals("Список", showing(chosen));
        keys(-5, -2, -5);
        assertEquals("2", find("chMenu").getAttributeValue("value"));
        assertEquals("Меню", showing(chosen));
        Node shelf = new Node();
        shelf.retain("Agents", agent("1", "Иванов"));
        shelf.retain("Agents", agent("2", "Петров"));
        listening(() -> {
            // The radio group takes its items from the Node's "Agents" list through the renderer.
            // Picking the second row fires onchange with that agent's id, 2.
            show("<screen><choice><choiceradiogroup id='ch' onchange='picked(#ch.value)' items='@{Agents}' "
                    + "renderer=\"<menuitem value='@{id}'><text text='@{name}'/></menuitem>\"/></choice></screen>", shelf);
            keys(-5, -2, -5);
            assertEquals("[picked 2]", heard.toString());
            assertEquals("Петров", showing(focused()));
        });
    }

    @Test
    public void listRowsFollowTheNode() throws Exception {
        signIn();
        Node shelf = new Node();
        AgentRecord b = agent("1", "Петров");
        AgentRecord a = agent("2", "Иванов");
        shelf.retain("Agents", b);
        shelf.retain("Agents", a);
        listening(() -> {
            String list = "<screen><list id='l' items='@{Agents}' renderer=\"<menuitem action='pick(@)'><text text='@{name}'/>"
                    + "<text text='@{balance}'/></menuitem>\"/></screen>";
            show(list, shelf);
            // Rows appear in the order retained. A later retain appends a row, and notifyChanged
            // on a field redraws only that row's text.
            assertEquals("[Петров 0, Иванов 0]", rows());
            onUi(() -> {
                shelf.retain("Agents", agent("3", "Сидоров"));
                a.balance = "5";
                a.notifyChanged("balance");
            });
            assertEquals("[Петров 0, Иванов 5, Сидоров 0]", rows());
            keys(-2, -5);
            assertEquals("[pick @Иванов]", heard.toString());
            // Calling reset with 1 leaves the order as it was, while calling it with 0 puts Иванов
            // first.
            onUi(() -> shelf.reset("Agents", 1));
            assertEquals("[Петров 0, Иванов 5, Сидоров 0]", rows());
            onUi(() -> shelf.reset("Agents", 0));
            assertEquals("[Иванов 5, Петров 0, Сидоров 0]", rows());
            onUi(() -> shelf.release("Agents", b));
            assertEquals("[Иванов 5, Сидоров 0]", rows());
            // With this binding, only the record whose name starts with "С" is shown. Setting and
            // clearing a binding on the "Others" key does not affect the "Agents" rows.
            onUi(() -> shelf.setBinding("Agents", r -> ((AgentRecord) r).name.startsWith("С") ? 1 : 0));
            assertEquals("[Сидоров 0]", rows());
            onUi(() -> {
                shelf.retain("Others", agent("4", "Орлов"));
                shelf.setBinding("Others", r -> 1);
                shelf.setBinding("Others", null);
            });
            show(list, shelf);
            assertEquals("[Сидоров 0]", rows());
            // Clearing the binding shows every record still retained, and remove empties the list.
            onUi(() -> shelf.setBinding("Agents", null));
            assertEquals("[Иванов 5, Сидоров 0]", rows());
            onUi(() -> shelf.remove("Agents"));
            assertEquals("[]", rows());
            shelf.retain("Agents", a);
            show("<screen><list id='l' items='@{Agents}'><text text='Итого'/></list></screen>", shelf);
            boolean[] synced = new boolean[1];
            // synced proves the block ran to completion on the UI thread before the rows are read.
            // A list with no renderer keeps only its static child text.
            onUi(() -> {
                shelf.setBinding("Agents", r -> 1);
                synced[0] = true;
            });
            assertTrue(synced[0]);
            assertEquals("[Итого]", rows());
        });
    }

    @Test
    public void popupsCloseByKeyOrTimeoutAndRunTheirAction() throws Exception {
        signIn();
        AgentRecord agent = agent("7", "Иванов");
        listening(() -> {
            // The progress popup shows its text and is removed by hiding the top screen.
            onUi(() -> UIManager.showPopupScreen("iprogress.xml", null));
            assertEquals("Подождите...", popupText());
            onUi(() -> desktop().getTopScreen().hide());
            // A popup given only a text gets an OK button and closes on -5.
            onUi(() -> UIManager.showPopup("Готово"));
            assertEquals("Готово OK", popupText());
            press(-5);
            assertNull(popupText());
            // With 64, -7 leaves the popup open and -6 closes it.
            onUi(() -> UIManager.showPopup("Одна", 64));
            press(-7);
            assertEquals("Одна OK", popupText());
            press(-6);
            assertNull(popupText());
            // A popup with no key pressed closes on its own, which waitUntil waits for.
            onUi(() -> UIManager.showPopup("Ждём"));
            waitUntil(() -> popupText() == null);
            // With an action and a bound agent, -7 closes the popup without running the action. -6
            // runs yes with the agent, and heard records it once.
            onUi(() -> UIManager.showPopup("Выйти?", 784, "yes(@)", agent));
            press(-7);
            assertNull(popupText());
            onUi(() -> UIManager.showPopup("Выйти?", 784, "yes(@)", agent));
            press(-6);
            assertNull(popupText());
            assertEquals("[yes @Иванов]", heard.toString());
        });
    }

    @Test
    public void messageShowsHtmlWrappedToTheWidth() throws Exception {
        signIn();
        listening(() -> {
            show("<screen><message id='m'/></screen>", null);
            MessageView m = (MessageView) find("m");
            onUi(() -> m.setText("Раз<br/>два <b>жир</b> <i>кур</i> <u>под</u><p>абзац</p>"
                    + "<a href='http://x.ru'><b>ссылка</b></a><img src='/none.png'/> конец"));
            // Tags are dropped from the shown text, and <br/> and <p> start new lines. The link
            // becomes a "hyperlink" element and the image an element of its own type, even though
            // the image source is absent.
            assertEquals("Раз два жир кур под абзац ссылка конец", shown(m).replaceAll("\\s+", " "));
            snapshot();
            assertTrue(word(m, "два").getY() > word(m, "Раз").getY());
            assertTrue(word(m, "ссылка").getY() > word(m, "абзац").getY() + word(m, "абзац").getHeight());
            assertTrue(font(word(m, "жир")).isBold() && font(word(m, "кур")).isItalic());
            assertTrue(font(word(m, "под")).isUnderlined());
            assertEquals("hyperlink", word(m, "ссылка").getType());
            word(m, "img");
            // Firing the focused link sends goUrl with the href.
            press(-5);
            assertEquals("[goUrl http://x.ru]", heard.toString());
            StringBuilder words = new StringBuilder();
            for (int i = 0; i < 60; i++) {
                words.append("слово").append(i).append(' ');
            }
            // Sixty words must wrap onto more lines, with no word reaching past the message's
            // width.
            onUi(() -> m.setText(words.toString()));
            snapshot();
            assertTrue(word(m, "слово59").getY() > word(m, "слово0").getY());
            for (Element w = m.getFirstChild(); w != null; w = w.nextSibling) {
                assertTrue(w.getX() + w.getWidth() <= m.getWidth());
            }
        });
    }

    @Test
    public void stylesSetTextSizeAndColour() throws Exception {
        signIn();
        int level = RecordStoreManager.instance.fontSize;
        try {
            // The style sheet gives menuitem the background 0x3d7fd1.
            assertEquals(0x3d7fd1, ((Color) UIManager.lookupStyle("menuitem", null, "background-color", true)).getRgb());
            Element sum = find("cMail");
            snapshot();
            // Font level 3 must paint the main screen's sum text in Font.SIZE_LARGE once
            // setFontSize runs and the desktop is repainted.
            RecordStoreManager.instance.fontSize = 3;
            onUi(() -> app().setFontSize());
            snapshot();
            assertEquals(Font.SIZE_LARGE, font(sum).getSize());
            onUi(() -> sum.setStyle("txtgreen"));
            assertEquals(0x008000, sum.getForeground().getRgb());
            onUi(() -> sum.setStyle("txtred"));
            assertEquals(0xcc0000, sum.getForeground().getRgb());
        } finally {
            // Restores the shared font level and reloads style.css, so later tests see the default
            // styles.
            RecordStoreManager.instance.fontSize = level;
            onUi(() -> {
                UIManager.resetStyles();
                UIManager.loadStyleSheet("style.css");
            });
        }
    }

    /**
     * A body that may throw checked exceptions, so test lambdas can call press and the reflection
     * helpers.
     */
    interface Steps {
        void run() throws Exception;
    }

    // Runs the steps with a listener that notes each action and its arguments; then app() again.
    private void listening(Steps steps) throws Exception {
        heard.clear();
        // Formats each call as the name plus its arguments and adds it to heard.
        UIManager.getInstance().setListener((name, params) -> {
            StringBuilder call = new StringBuilder(name.toString());
            for (Object p : params) {
                call.append(' ').append(p instanceof AgentRecord ? "@" + ((AgentRecord) p).name : p);
            }
            heard.add(call.toString());
            return false;
        });
        try {
            steps.run();
        } finally {
            // Restores the app as listener even when a step fails, so later tests fire real
            // actions.
            UIManager.getInstance().setListener(app());
        }
    }

    private static AgentRecord agent(String id, String name) {
        AgentRecord agent = new AgentRecord();
        agent.agentId = id;
        agent.name = name;
        return agent;
    }

    /**
     * Parses the XML from its UTF-8 bytes with the node as binding source and shows the result on
     * the UI thread. The IOException is wrapped because the lambda cannot throw it.
     */
    private static void show(String xml, Node node) throws Exception {
        onUi(() -> {
            try {
                UIManager.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), node).show();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
        }
    }

    // A long press: the key goes down, then repeats.
    private static void hold(int key) throws Exception {
        // The repeat goes to Canvas.keyRepeated by reflection, and idle() then waits for the UI.
        press(key);
        invoke(UIManager.getCanvas(), Canvas.class, "keyRepeated", key);
        idle();
    }

    private static Element focused() {
        return desktop().getFocusGroup().getFocused();
    }

    /**
     * The shown text of each child of the element with id "l", in order, as a list string.
     */
    private static String rows() {
        List<String> rows = new ArrayList<>();
        for (Element row = find("l").getFirstChild(); row != null; row = row.nextSibling) {
            rows.add(shown(row));
        }
        return rows.toString();
    }

    // The word (or the element of that type) in a message.
    private static Element word(Element message, String text) {
        // Returns the first child whose shown text or type equals the given string. If none
        // matches, it fails with that string as the message.
        for (Element w = message.getFirstChild(); w != null; w = w.nextSibling) {
            if (shown(w).equals(text) || w.getType().equals(text)) {
                return w;
            }
        }
        throw new AssertionError(text);
    }

    // The text as painted (password stars, mask, a choice's label).
    private static String showing(Element e) throws Exception {
        return (String) invoke(e, TextElement.class, "getTextValue");
    }

    private static Font font(Element e) throws Exception {
        return (Font) invoke(e, TextElement.class, "getFont");
    }

    // Paints the desktop as the canvas does, laying it out first.
    private static Image snapshot() throws Exception {
        // Paints into an image the size of the canvas through MainCanvas.paint on the UI thread,
        // so the layout runs as it does on screen. It returns the painted image.
        MainCanvas canvas = UIManager.getCanvas();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Method paint = MainCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        onUi(() -> {
            try {
                paint.invoke(canvas, image.getGraphics());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        return image;
    }

    private static int pixel(Element e) throws Exception {
        int[] rgb = new int[1];
        // Samples the pixel one step inside the element's top-left corner and masks off the alpha.
        snapshot().getRGB(rgb, 0, 1, e.getAbsoluteX() + 1, e.getAbsoluteY() + 1, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static Object invoke(Object target, Class<?> type, String name, Object... args) throws Exception {
        // Looks up a no-argument method when no arguments are given, and otherwise a method taking
        // one int. Only those two shapes work; for example, hold() calls keyRepeated(int) with the
        // key code.
        Method method = args.length == 0 ? type.getDeclaredMethod(name) : type.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

}
