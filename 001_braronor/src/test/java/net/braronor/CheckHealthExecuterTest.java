/*
 * Runs CheckHealthExecuter.main against the printer that StandInPrinter serves on port 9100, then
 * checks the bytes the printer received and the text left in the result window. The first test
 * marks the output file before the run, so only bytes written from then on are searched. The
 * second test expects an argument list whose second entry names a different device to be rejected
 * with the usage message.
 */
package net.braronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.TextArea;

import org.junit.ClassRule;
import org.junit.Test;

public class CheckHealthExecuterTest {
    @ClassRule
    public static final StandInPrinter standIn = new StandInPrinter();

    @Test
    public void levelTwoOnTheDrawerKicksItAndShowsTheResult() {
        standIn.mark();
        CheckHealthExecuter.main(new String[] {"jpos.xml", "CashDrawer", "CashDrawer", "2"});
        // These five bytes are the drawer kick of the jpos.xml CashDrawer entry, the same bytes as
        // KICK in CashDrawerServiceTest. waitForOutput polls for up to ten seconds.
        assertTrue(standIn.waitForOutput(new byte[] {0x1B, 0x70, 0x00, 100, (byte) 200}));
        Frame window = null;
        // The window is found by its title among all frames. The last visible match wins, and if
        // none matches, window stays null and the assertion fails with a NullPointerException.
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible() && "CheckHealthExecuter".equals(frame.getTitle())) {
                window = frame;
            }
        }
        try {
            assertEquals("Success!\n\ncheckHealthText = The execution of checkHealth succeeded.\n", ((TextArea) window.getComponent(0)).getText());
        } finally {
            // Disposing in finally closes the window even when the text differs.
            window.dispose();
        }
    }

    @Test
    public void aBadArgumentListGivesTheUsage() {
        try {
            CheckHealthExecuter.main(new String[] {"jpos.xml", "Scanner", "CashDrawer", "2"});
            fail("ran with a bad argument list");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("bad usage, try: java CheckHealthExecuter"));
        }
    }
}
