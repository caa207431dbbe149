package Quadelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmokeTest extends EmulatorTest {

    @Test
    public void balanceShowsTheGatesAmount() throws Exception {
        signIn();
        run("Balance");
        assertTrue(shown(find("msg")), shown(find("msg")).contains("15000.50"));
        run("close");
        assertEquals("15000.50", text("cMail"));
    }
}
