/*
 * Drives the JavaPOS CashDrawer of the jpos.xml "CashDrawer" entry against the printer served by
 * StandInPrinter. Before each test, the printer is set to drawer closed and online, and the drawer
 * is opened, claimed, given power notification and enabled. The output mark is set after that, so
 * each test sees only its own bytes, and @After closes the drawer. Status events from every drawer
 * enabled through enable(CashDrawer, String) go into one shared list.
 */
package net.braronor.javaposdrv;

import static net.braronor.JposAssert.copyEntry;
import static net.braronor.JposAssert.refused;
import static net.braronor.StandInPrinter.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import net.braronor.StandInPrinter;

public class CashDrawerServiceTest {
    @ClassRule
    public static final StandInPrinter standIn = new StandInPrinter();

    /** ESC p with pin 2 (m = 0), PulseONTime 100 and PulseOFFTime 200 of the example entry. */
    private static final byte[] KICK = {0x1B, 0x70, 0x00, 100, (byte) 200};
    /**
     * The bytes that waitForDrawerClose is expected to send while the drawer stays open.
     */
    private static final byte[] BEEP = {0x1D, 0x07, 0x01, 0x01, 0x01};
    private final CashDrawer drawer = new CashDrawer();
    /**
     * Written by the status listeners and read by the polling lambdas of waitUntil, so it must
     * allow concurrent reads and writes.
     */
    private final List<Integer> statusEvents = new CopyOnWriteArrayList<>();

    @Before
    public void enable() throws JposException {
        // Resets the state an earlier test may have left, before enabling, so the first events
        // report closed and online.
        standIn.command("drawer closed");
        standIn.command("online");
        enable(drawer, "CashDrawer");
        standIn.mark();
    }

    private void enable(CashDrawer cashDrawer, String logicalName) throws JposException {
        // The listener is added before open, so events raised while enabling are captured too.
        cashDrawer.addStatusUpdateListener(e -> statusEvents.add(e.getStatus()));
        cashDrawer.open(logicalName);
        cashDrawer.claim(1000);
        // Power notification is set while still disabled; once enabled, a change is refused (see
        // openDrawerNeedsTheClaimAndTheEnabledState).
        cashDrawer.setPowerNotify(JposConst.JPOS_PN_ENABLED);
        cashDrawer.setDeviceEnabled(true);
    }

    @After
    public void close() throws JposException {
        drawer.close();
    }

    @Test
    public void openDrawerKicksThePinOfTheEntryAndWaitsUntilOpen() throws JposException {
        assertFalse(drawer.getDrawerOpened());
        drawer.openDrawer();
        // capStatus is true: openDrawer returns once the drawer reports open
        assertTrue(drawer.getDrawerOpened());
        assertTrue(standIn.waitForOutput(KICK));
    }

    @Test
    public void drawerAndPowerChangesAreReported() throws JposException {
        // Enabling alone posts exactly two events: drawer closed, then power online, in that
        // order.
        assertTrue(waitUntil(() -> statusEvents.equals(List.of(CashDrawerConst.CASH_SUE_DRAWERCLOSED, JposConst.JPOS_SUE_POWER_ONLINE))));
        drawer.openDrawer();
        assertTrue(waitUntil(() -> statusEvents.contains(CashDrawerConst.CASH_SUE_DRAWEROPEN)));
        standIn.command("drawer closed");
        // Index 0 already holds the closed event from enabling, so a last index above 1 proves a
        // new closed event after the open.
        assertTrue(waitUntil(() -> statusEvents.lastIndexOf(CashDrawerConst.CASH_SUE_DRAWERCLOSED) > 1));
        assertFalse(drawer.getDrawerOpened());

        standIn.command("offline");
        assertTrue(waitUntil(() -> statusEvents.contains(JposConst.JPOS_SUE_POWER_OFFLINE)));
        refused(JposConst.JPOS_E_OFFLINE, drawer::openDrawer);
        standIn.command("online");
        // Index 1 holds the first online event, so a last index above 1 means a second one was
        // posted after the printer came back.
        assertTrue(waitUntil(() -> statusEvents.lastIndexOf(JposConst.JPOS_SUE_POWER_ONLINE) > 1));
    }

    @Test
    public void statusReversalReadsTheDrawerPinTheOtherWay() throws JposException {
        // The copy differs only in StatusReversal, so it reads the same printer with the drawer
        // pin taken the other way.
        copyEntry("CashDrawer", "ReversedDrawer").modifyPropertyValue("StatusReversal", Boolean.TRUE);

        CashDrawer reversedDrawer = new CashDrawer();
        enable(reversedDrawer, "ReversedDrawer");
        try {
            // With the printer's drawer closed, the reversed copy reports it opened.
            assertTrue(reversedDrawer.getDrawerOpened());
            // The kick goes through the original drawer, and the reversed copy must see the change
            // in the printer's status.
            drawer.openDrawer();
            assertTrue(waitUntil(() -> {
                try {
                    return !reversedDrawer.getDrawerOpened();
                } catch (JposException e) {
                    throw new IllegalStateException(e);
                }
            }));
        } finally {
            reversedDrawer.close();
        }
    }

    @Test
    public void anEnableWhoseStatusReadFailsReleasesThePort() throws JposException, IOException {
        // A listener that never writes back, so the status read made on enable gets no reply.
        try (ServerSocket silentPrinter = new ServerSocket(0)) {
            JposEntry silent = copyEntry("CashDrawer", "SilentDrawer");
            // another port name: the drawer enabled before the test holds tcp:127.0.0.1 with 9100
            silent.modifyPropertyValue("portName", "tcp:localhost");
            // For a tcp: port name, portSettings carries the TCP port number.
            silent.modifyPropertyValue("portSettings", String.valueOf(silentPrinter.getLocalPort()));
            CashDrawer silentDrawer = new CashDrawer();
            silentDrawer.open("SilentDrawer");
            silentDrawer.claim(1000);
            try {
                // Enabling fails with JPOS_E_NOHARDWARE when the status query goes unanswered.
                refused(JposConst.JPOS_E_NOHARDWARE, () -> silentDrawer.setDeviceEnabled(true));
                // The driver's connection waited in the socket backlog during enable and is only
                // accepted now.
                try (Socket connection = silentPrinter.accept()) {
                    connection.setSoTimeout(5000);
                    InputStream status = connection.getInputStream();
                    // the unanswered status query, then the end of the connection
                    while (status.read() >= 0) {
                    }
                }
            } finally {
                silentDrawer.close();
            }
        }
    }

    @Test
    public void waitForDrawerCloseBeepsWhileTheDrawerIsOpen() throws JposException, InterruptedException {
        drawer.openDrawer();
        // The call returns here while the drawer is still open, since the test only closes the
        // drawer afterwards.
        drawer.waitForDrawerClose(0, 1000, 10000, 100);
        assertTrue(standIn.waitForOutput(BEEP));
        standIn.command("drawer closed");
        // Index 0 holds the closed event from enabling, so any later one shows that the close was
        // reported.
        assertTrue(waitUntil(() -> statusEvents.lastIndexOf(CashDrawerConst.CASH_SUE_DRAWERCLOSED) > 0));
        // The first sleep lets a beep already in flight arrive before the mark. The second gives
        // any further beep time to arrive, so no BEEP after the mark means beeping stopped.
        Thread.sleep(300);
        standIn.mark();
        Thread.sleep(500);
        assertEquals(-1, StandInPrinter.indexOf(standIn.output(), BEEP));
    }

    @Test
    public void checkHealthKicksTheDrawer() throws JposException {
        // The external check must succeed and send the kick; the internal level is refused with
        // JPOS_E_ILLEGAL.
        drawer.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        assertEquals("The execution of checkHealth succeeded.", drawer.getCheckHealthText());
        assertTrue(standIn.waitForOutput(KICK));
        refused(JposConst.JPOS_E_ILLEGAL, () -> drawer.checkHealth(JposConst.JPOS_CH_INTERNAL));
    }

    @Test
    public void openDrawerNeedsTheClaimAndTheEnabledState() throws JposException {
        // A second instance on the same entry, opened but never claimed, while the test's drawer
        // holds the claim.
        CashDrawer other = new CashDrawer();
        other.open("CashDrawer");
        try {
            refused(JposConst.JPOS_E_DISABLED, other::openDrawer);
            // claim(0) times out at once because the other instance holds the device.
            refused(JposConst.JPOS_E_TIMEOUT, () -> other.claim(0));
        } finally {
            other.close();
        }
        // Power notification cannot change while the device is enabled.
        refused(JposConst.JPOS_E_ILLEGAL, () -> drawer.setPowerNotify(JposConst.JPOS_PN_DISABLED));
        drawer.setDeviceEnabled(false);
        refused(JposConst.JPOS_E_DISABLED, drawer::openDrawer);
        // None of the refused calls wrote anything to the printer since the mark.
        assertEquals(0, standIn.output().length);
    }
}
