/*
 * Opens the BraroNorTest and JposCashDrawerTest windows against the printer of StandInPrinter,
 * presses their buttons by label, and checks the bytes the printer received and the messages in
 * each window's tipsArea. Buttons are found by a depth-first search of the component tree and
 * clicked on the event thread. Each test closes the device its window opened and disposes the
 * window in finally.
 */
package net.rallelia.tools.test;

import static net.braronor.StandInPrinter.waitUntil;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;

import jpos.JposConst;

import net.braronor.StandInPrinter;

public class TestProgramsTest {
    @ClassRule
    public static final StandInPrinter standIn = new StandInPrinter();

    /**
     * return only leaves the current level, so a matching button in a later sibling container is
     * clicked as well. When nothing matches, nothing is clicked and no error is raised.
     */
    private static void click(Container window, String text) throws Exception {
        for (Component component : window.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                // invokeAndWait runs doClick on the event thread and blocks until it finishes, so
                // the button's action has run before the next step.
                SwingUtilities.invokeAndWait(((AbstractButton) component)::doClick);
                return;
            } else if (component instanceof Container) {
                click((Container) component, text);
            }
        }
    }

    private static boolean shows(JTextArea tips, String message) {
        // Polls the text for up to ten seconds and returns false if the message never appears.
        return waitUntil(() -> tips.getText().contains(message));
    }

    @Test
    public void braroNorTestPrintsAndShowsStatusEvents() throws Exception {
        BraroNorTest window = new BraroNorTest("jpos.xml", "POSPrinter");
        SwingUtilities.invokeAndWait(() -> window.setVisible(true));
        try {
            // The cover OK event shows the window has enabled the printer, so the clicks that
            // follow reach a ready device.
            assertTrue(shows(window.tipsArea, "StatusUpdateEvent->PTR_SUE_COVER_OK"));
            standIn.mark();
            click(window, "Sample Receipt");
            // The receipt text and the next byte sequence are searched separately, each anywhere
            // after the mark.
            assertTrue(standIn.waitForOutput("Ticket #30-57320".getBytes(StandardCharsets.US_ASCII)));
            assertTrue(standIn.waitForOutput(new byte[] {0x1B, 0x61, 0x01}));
            click(window, "Cut Paper");
            assertTrue(standIn.waitForOutput(new byte[] {0x1D, 0x56, 0x00, 0x00}));
            standIn.command("cover open");
            assertTrue(shows(window.tipsArea, "StatusUpdateEvent->PTR_SUE_COVER_OPEN"));
        } finally {
            // Closes the cover again so the printer can return to idle before close. The result of
            // waitUntil is ignored, so cleanup goes on after the timeout either way.
            standIn.command("cover closed");
            waitUntil(() -> window.ptr.getState() == JposConst.JPOS_S_IDLE);
            window.ptr.close();
            window.dispose();
        }
    }

    @Test
    public void jposCashDrawerTestOpensTheDrawerAndWaitsForItToClose() throws Exception {
        JposCashDrawerTest window = new JposCashDrawerTest("jpos.xml", "CashDrawer");
        SwingUtilities.invokeAndWait(() -> window.setVisible(true));
        try {
            // The closed event shows the drawer was enabled before the buttons are used.
            assertTrue(shows(window.tipsArea, "StatusUpdateEvent->CASH_SUE_DRAWERCLOSED"));
            standIn.mark();
            click(window, "Open Drawer");
            assertTrue(shows(window.tipsArea, "StatusUpdateEvent->CASH_SUE_DRAWEROPEN"));
            click(window, "Drawer Status");
            assertTrue(shows(window.tipsArea, "Drawer is OPENED"));
            click(window, "WaitForDrawerClose");
            // The same bytes CashDrawerServiceTest calls BEEP.
            assertTrue(standIn.waitForOutput(new byte[] {0x1D, 0x07, 0x01, 0x01, 0x01}));
            standIn.command("drawer closed");
            // This uses startsWith because tipsArea already holds an earlier CASH_SUE_DRAWERCLOSED
            // from enabling, so contains would pass at once.
            assertTrue(waitUntil(() -> window.tipsArea.getText().startsWith("StatusUpdateEvent->CASH_SUE_DRAWERCLOSED")));
        } finally {
            window.cd.close();
            window.dispose();
        }
    }
}
