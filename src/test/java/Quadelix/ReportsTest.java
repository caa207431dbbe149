/*
 * Opens each report form from the Reports menu, sets its fields as a user would, submits with -6
 * and checks the page built from the gate stub's answer. Text fields are set with type, choices
 * through focus and fire (pick), and a page is read as one string with shown. Expected dates
 * derive from LocalDate.now() in the dd.MM.yyyy form the pages print, so the tests pass on any
 * day.
 */
package Quadelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

import unnamed.ChoiceScreen;
import unnamed.Element;
import unnamed.TextElement;

public class ReportsTest extends EmulatorTest {

    static final LocalDate TODAY = LocalDate.now();

    /**
     * Zero-padded, so day 5 of month 3 prints as "05.03." followed by the four-digit year.
     */
    static String day(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    static Element focused() {
        // The screen's focus loop, which may have nothing focused; focusOn checks for null before
        // testing the condition.
        return screen().getFocusLoop().getFocused();
    }

    // Moves the focus down (up from the end), as the user would, until the condition holds.
    static void focusOn(Condition condition) throws Exception {
        int key = -2;
        for (int i = 0; i < 300 && !(focused() != null && condition.holds()); i++) {
            Element before = focused();
            press(key);
            // When a press leaves the focus where it was, the end has been reached, and the walk
            // goes up (-1) from then on; at most 300 presses in all.
            key = focused() == before ? -1 : key;
        }
        assertTrue(condition.holds());
    }

    // Opens the choice with this id by fire and picks the option with this value.
    static void pick(String id, String value) throws Exception {
        Element field = find(id);
        focusOn(() -> focused().parent instanceof ChoiceScreen && focused().parent.getChild("choiceradiogroup") == field);
        press(-5);
        // The option is matched by its "value" attribute, not its label.
        focusOn(() -> value.equals(focused().getAttributeValue("value")));
        press(-5);
    }

    static String value(Element form, String id) {
        Element e = form.findChild(id);
        // String.valueOf turns a missing value into "null" instead of throwing.
        return String.valueOf(e instanceof TextElement ? ((TextElement) e).getText() : e.getAttributeValue("value"));
    }

    static void assertDate(Element form, String suffix, LocalDate d) {
        // The fields hold unpadded numbers, so the expected date is built the same way, such as
        // "9.3." plus the year.
        assertEquals(d.getDayOfMonth() + "." + d.getMonthValue() + "." + d.getYear(),
                value(form, "txtDay" + suffix) + "." + value(form, "txtMonth" + suffix) + "." + value(form, "txtYear" + suffix));
    }

    static void typeDate(String suffix, String day, String month, String year) throws Exception {
        type("txtDay" + suffix, day);
        type("txtMonth" + suffix, month);
        type("txtYear" + suffix, year);
    }

    // The options (value=label) of a choice.
    static String options(String id) {
        StringBuffer all = new StringBuffer();
        for (Element e = find(id).getFirstChild(); e != null; e = e.nextSibling) {
            all.append(e.getAttributeValue("value")).append('=').append(shown(e)).append(';');
        }
        return all.toString();
    }

    static Element openReport(String action) throws Exception {
        run("Reports");
        run(action);
        return screen();
    }

    static String page() {
        return shown(screen());
    }

    @Test
    public void reportsMenuOffersEveryReportAndGoesBack() throws Exception {
        signIn();
        run("Reports");
        // The menu's full contents in order, ending with the back item.
        assertEquals("Поиск платежа Оборот Мониторинг терминалов Выписка по счёту Банк Касса Кредит Премии Кредиты агентов Отчёты Назад", page());
        focusOn(() -> shown(focused()).equals("Банк"));
        press(-5);
        assertNotNull(find("chDate"));
        press(-7);
        assertTrue(page().startsWith("Поиск платежа"));
        press(-7);
        assertNotNull(find("cMail"));
    }

    @Test
    public void paymentSearchShowsPagesOfOwnDatesAndDetails() throws Exception {
        signIn();
        Element form = openReport("repAskSearch");
        assertDate(form, "", TODAY);
        assertDate(form, "2", TODAY);
        assertEquals("-1=--Все--;", options("chAgent"));
        assertFalse(find("cndate").isChecked());
        // Choosing value 7 checks "cndate", so the typed dates are used.
        pick("chDate", "7");
        assertTrue(find("cndate").isChecked());
        LocalDate from = TODAY.minusDays(9);
        typeDate("", "" + from.getDayOfMonth(), "" + from.getMonthValue(), "" + from.getYear());
        press(-6);
        // The period runs from nine days back to today, for all agents.
        assertTrue(page(), page().startsWith("Период: " + day(from) + " - " + day(TODAY) + " Агент: все"));
        assertTrue(page(), page().contains("Далее Платежи (1/"));
        focusOn(() -> shown(focused()).equals("Далее"));
        press(-5);
        assertTrue(page(), page().contains(" Платежи (2/"));
        press(-2);
        String row = shown(focused());
        press(-5);
        // The third word of the focused row is the payment number that the detail page shows.
        assertTrue(page(), page().startsWith("Платёж №") && page().contains("Номер: " + row.split(" ")[2]));
        press(-7);
        assertTrue(page(), page().contains(" Платежи (2/"));
        press(-7);
        // Two presses of -7 return to the same form element, not a new one.
        assertEquals(form, screen());
    }

    @Test
    public void ownDatesOutOfRangeBecomeToday() throws Exception {
        signIn();
        Element form = openReport("repAskBank");
        assertEquals("0", value(form, "chAgent"));
        pick("chDate", "7");
        // Both typed dates are out of range; the period becomes today alone, and the form's fields
        // are rewritten to today.
        typeDate("", "32", "13", "2000");
        typeDate("2", "0", "0", "2039");
        press(-6);
        assertTrue(page(), page().startsWith("Период: " + day(TODAY) + " Агент: Соколов Андрей Операций: "));
        assertDate(form, "", TODAY);
        assertDate(form, "2", TODAY);
        press(-7);
        // Choosing value 1 unchecks "cndate" again.
        pick("chDate", "1");
        assertFalse(find("cndate").isChecked());
    }

    @Test
    public void turnOverGroupsByDay() throws Exception {
        signIn();
        openReport("repAskTurnOver");
        assertTrue(options("chAgent"), options("chAgent").matches("-1=--Все--;0=[^;]+;"));
        pick("chDate", "3");
        pick("chGrpDate", "1");
        press(-6);
        // Value 3 of "chDate" gives seven days, from six days back to today; grouping 1 lists a
        // line per day with no "Все платежи" line.
        assertTrue(page(), page().startsWith("Период: " + day(TODAY.minusDays(6)) + " - " + day(TODAY) + " Агент: все Итого: "));
        assertTrue(page(), page().contains(" " + day(TODAY) + ": ") && !page().contains("Все платежи"));
    }

    @Test
    public void reportsOfTheCurrentAgentNameIt() throws Exception {
        signIn();
        openReport("repAskMonitoring");
        // Monitoring offers only the current agent.
        assertEquals("0=--Текущий агент--;", options("chAgent"));
        press(-6);
        assertTrue(page(), page().startsWith("Агент: Соколов Андрей Терминалов: "));
        LocalDate d = TODAY.minusDays(1);
        openReport("repAskAccount");
        typeDate("", "" + d.getDayOfMonth(), "" + d.getMonthValue(), "" + d.getYear());
        press(-6);
        assertTrue(page(), page().startsWith("Агент: Соколов Андрей Дата: " + day(d)));
        Element form = openReport("repAskCredit");
        assertEquals("0", value(form, "chAgent"));
        assertEquals("-1=--Все--;", options("chUser"));
        pick("chDate", "3");
        press(-6);
        // The credit report names the current agent and all recipients.
        assertTrue(page(), page().startsWith("Период: " + day(TODAY.minusDays(6)) + " - " + day(TODAY) + " Агент: Соколов Андрей Получатель: все"));
        assertTrue(page(), page().contains("Задолженность сейчас"));
    }

    @Test
    public void kassaOffersTheSecondAgentOnlyForTheCurrentOrAll() throws Exception {
        signIn();
        // In Smirnova's cabinet (agent 15) her sub-agents stay listed for the reports.
        run("Agents");
        // Enters cabinet 15 and loads its agents, so the kassa form can offer them.
        run("aR");
        run("close");
        focusOn(() -> shown(focused()).startsWith("Смирнова Анна"));
        press(-5);
        press(-5); // "Войти в кабинет"
        press(-6); // "Да"
        run("Agents");
        run("LoadAgents(0)");
        press(-7);
        Element form = openReport("repAskKassa");
        String agents = options("chAgent");
        // The sub-agents come first, then the current agent 15, then all; 15 is chosen by default.
        assertTrue(agents, agents.startsWith("40=Фёдоров Илья;41=Морозова Ольга;") && agents.endsWith(";15=--Текущий агент--;-1=--Все--;"));
        assertEquals("15", value(form, "chAgent"));
        pick("chAgent2", "41");
        // A single agent in "chAgent" disables the second choice and resets it to -1; choosing all
        // enables it again.
        pick("chAgent", "40");
        assertFalse(find("chComboAgent2").isActive());
        assertEquals("-1", value(form, "chAgent2"));
        pick("chAgent", "-1");
        assertTrue(find("chComboAgent2").isActive());
        pick("chDate", "3");
        pick("chTrantype", "1");
        press(-6);
        assertTrue(page(), page().contains("Смирнова Анна > Фёдоров Илья: +2000.00") && page().contains("Смирнова Анна > Морозова Ольга: +700.00"));
    }

    @Test
    public void payableAwardIsTransferredOnce() throws Exception {
        signIn();
        Element form = openReport("repAskAwards");
        // The period defaults to the current month as two digits and the year to the current year.
        assertEquals(String.format("%02d", TODAY.getMonthValue()), value(form, "chPeriod"));
        assertEquals("" + TODAY.getYear(), value(form, "txtYear"));
        press(-6);
        // A row ending in " 1" can be paid; after the transfer it ends in " 2", and the popup
        // names the agent from the row's first word.
        focusOn(() -> shown(focused()).endsWith(" 1"));
        Element row = focused();
        press(-5);
        press(-5);
        assertTrue(popupText(), popupText().contains("перечислено агенту " + shown(row).split(" ")[0]));
        assertTrue(shown(row), shown(row).endsWith(" 2"));
        press(-5);
        // The paid row's "Выплатить" sends nothing: no answer from the gate pops up.
        press(-5);
        press(-5);
        assertNull(popupText());
        assertTrue(shown(row), shown(row).endsWith(" 2"));
    }

    @Test
    public void agentsCreditListsTheSubAgents() throws Exception {
        signIn();
        run("Reports");
        run("Credit");
        // The list holds the signed-in agent's sub-agents with their sums, followed by the menu's
        // two items.
        assertTrue(page(), page().matches("Иванов Пётр \\d+\\.\\d\\d .*Кузнецов Олег \\d+\\.\\d\\d .*Кредиты агентов Назад"));
        assertFalse(page().contains("Фёдоров"));
    }
}
