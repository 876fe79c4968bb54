package net.braronor.javaposdrv;

import static net.braronor.JposAssert.copyEntry;
import static net.braronor.JposAssert.refused;
import static net.braronor.StandInPrinter.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import jpos.BaseJposControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;

import net.braronor.StandInPrinter;
import net.braronor.printerio.IOPort;
import net.braronor.printerio.IOPortException;

public class POSPrinterThermalTest {
    @ClassRule
    public static final StandInPrinter standIn = new StandInPrinter();

    private static final int RECEIPT = POSPrinterConst.PTR_S_RECEIPT;
    private final POSPrinter printer = new POSPrinter();
    private final List<Integer> statusEvents = new CopyOnWriteArrayList<>();
    private final List<OutputCompleteEvent> completed = new CopyOnWriteArrayList<>();
    private final List<ErrorEvent> errors = new CopyOnWriteArrayList<>();
    private int seen;

    @Before
    public void enable() throws JposException {
        standIn.command("cover closed");
        standIn.command("paper ok");
        standIn.command("online");
        printer.addStatusUpdateListener(e -> statusEvents.add(e.getStatus()));
        printer.addOutputCompleteListener(completed::add);
        printer.addErrorListener(errors::add);
        printer.open("POSPrinter");
        printer.claim(1000);
        printer.setPowerNotify(JposConst.JPOS_PN_ENABLED);
        printer.setDeviceEnabled(true);
        standIn.mark();
    }

    @After
    public void close() throws JposException {
        standIn.command("cover closed");
        standIn.command("paper ok");
        assertTrue(waitUntil(() -> printer.getState() == JposConst.JPOS_S_IDLE));
        printer.close();
    }

    /** Waits for a status event after the ones already seen. */
    private boolean statusArrives(int status) {
        return waitUntil(() -> {
            int at = statusEvents.subList(seen, statusEvents.size()).indexOf(status);
            seen += at + 1;
            return at >= 0;
        });
    }

    @Test
    public void enableAppliesTheFactoryDefaultsAndReportsTheState() throws JposException {
        assertTrue(printer.getDeviceEnabled());
        assertEquals("BraroNor THERMAL80", printer.getPhysicalDeviceName());
        // printableArea 72.0 gives 576 dots a line, and the font B default allows 64 characters
        assertEquals(576, printer.getRecLineWidth());
        assertTrue(printer.getRecLineCharsList().endsWith(",64"));
        assertTrue(statusArrives(POSPrinterConst.PTR_SUE_COVER_OK));
        assertTrue(statusArrives(POSPrinterConst.PTR_SUE_REC_PAPEROK));
        assertTrue(statusArrives(JposConst.JPOS_SUE_POWER_ONLINE));
    }

    @Test
    public void closeAfterReleaseLetsTheControlOpenAgain() throws JposException {
        printer.setDeviceEnabled(false);
        printer.release();
        printer.close();
        assertEquals(JposConst.JPOS_S_CLOSED, printer.getState());
        // the control opened again here, unclaimed, is closed after the test
        printer.open("POSPrinter");
    }

    @Test
    public void enablingWithTheCoverOpenReportsItAndReleasesThePort() throws JposException, IOException {
        printer.setDeviceEnabled(false);
        standIn.command("cover open");
        assertEquals(POSPrinterConst.JPOS_EPTR_COVER_OPEN,
                refused(JposConst.JPOS_E_EXTENDED, () -> printer.setDeviceEnabled(true)).getErrorCodeExtended());
        try {
            // a port still held would be refused for its other settings instead
            IOPort.getPort("tcp:127.0.0.1", String.valueOf(StandInPrinter.freePort()), 1000);
            fail("opened a port nobody listens on");
        } catch (IOPortException released) {
        }
        standIn.command("cover closed");
        printer.setDeviceEnabled(true);
    }

    @Test
    public void releaseTakesTheLocksInTheOrderOfSetDeviceEnabled() throws Exception {
        Field serviceField = BaseJposControl.class.getDeclaredField("service");
        serviceField.setAccessible(true);
        POSPrinterBase service = (POSPrinterBase) serviceField.get(printer);
        Thread releasing = new Thread(() -> {
            try {
                service.release();
            } catch (JposException e) {
                throw new IllegalStateException(e);
            }
        });
        Thread checkingTheClaim = new Thread(() -> {
            try {
                service.verifyClaimedState();
            } catch (JposException e) {
                throw new IllegalStateException(e);
            }
        });
        boolean claimLockFree;
        // held as a setDeviceEnabled call holds it, before that call checks the claim
        synchronized (service) {
            releasing.start();
            assertTrue(waitUntil(() -> releasing.getState() == Thread.State.BLOCKED));
            checkingTheClaim.start();
            checkingTheClaim.join(2000);
            claimLockFree = !checkingTheClaim.isAlive();
        }
        releasing.join();
        assertTrue("release holds the claim lock while it waits for the service", claimLockFree);
        assertFalse(printer.getClaimed());
    }

    @Test
    public void anEntryWithoutDbcsOpens() throws JposException {
        copyEntry("POSPrinter", "PrinterWithoutDbcs").removeProperty("DBCS");
        POSPrinter other = new POSPrinter();
        other.open("PrinterWithoutDbcs");
        other.close();
    }

    @Test
    public void statusUpdatesFollowThePrinter() throws JposException {
        standIn.command("cover open");
        assertTrue(statusArrives(POSPrinterConst.PTR_SUE_COVER_OPEN));
        assertTrue(printer.getCoverOpen());
        assertEquals(POSPrinterConst.JPOS_EPTR_COVER_OPEN,
                refused(JposConst.JPOS_E_EXTENDED, () -> printer.printNormal(RECEIPT, "x")).getErrorCodeExtended());
        standIn.command("cover closed");
        standIn.command("paper near end");
        assertTrue(statusArrives(POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
        assertTrue(printer.getRecNearEnd());
        standIn.command("paper empty");
        assertTrue(statusArrives(POSPrinterConst.PTR_SUE_REC_EMPTY));
        assertTrue(printer.getRecEmpty());
        standIn.command("paper ok");
        assertTrue(statusArrives(POSPrinterConst.PTR_SUE_REC_PAPEROK));
        standIn.command("offline");
        assertTrue(statusArrives(JposConst.JPOS_SUE_POWER_OFFLINE));
        standIn.command("online");
        assertTrue(statusArrives(JposConst.JPOS_SUE_POWER_ONLINE));
    }

    @Test
    public void printNormalTranslatesEscapeSequences() throws JposException {
        printer.printNormal(RECEIPT, "\u001b|cA\u001b|bC\u001b|uCAB\u001b|3lF\u001b|rF\u001b|N");
        assertTrue(standIn.waitForOutput(new byte[] {0x1B, 0x61, 0x31, 0x1B, 0x45, 0x01, 0x1B, 0x2D, 0x32, 'A', 'B',
                0x1B, 0x64, 0x03, 0x1B, 0x74, 0x00}));
        // an unknown sequence passes through as it is; 100 dots of feed are 50 units of ESC J
        printer.printNormal(RECEIPT, "AB\n\u001bxCD\u001b|100uF");
        assertTrue(standIn.waitForOutput(new byte[] {0x1B, 'x', 'C', 'D', 0x1B, 0x4A, 50}));
        printer.printImmediate(RECEIPT, "now");
        assertTrue(standIn.waitForOutput("now".getBytes(StandardCharsets.US_ASCII)));
        printer.validateData(RECEIPT, "\u001b|4C");
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.validateData(RECEIPT, "\u001b|9C"));
    }

    @Test
    public void asyncTransactionCompletesAndARefusedPrintReportsAnError() throws JposException {
        printer.setAsyncMode(true);
        printer.transactionPrint(RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
        printer.printNormal(RECEIPT, "first\u001b|rF");
        printer.printNormal(RECEIPT, "second");
        assertTrue(standIn.output().length == 0);
        printer.transactionPrint(RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
        assertTrue(waitUntil(() -> completed.size() == 1));
        assertEquals(printer.getOutputID(), completed.get(0).getOutputID());
        assertTrue(standIn.waitForOutput("first".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(standIn.waitForOutput("second".getBytes(StandardCharsets.US_ASCII)));

        standIn.command("cover open");
        printer.printNormal(RECEIPT, "lost");
        assertTrue(waitUntil(() -> errors.size() == 1));
        assertEquals(JposConst.JPOS_E_EXTENDED, errors.get(0).getErrorCode());
        assertEquals(POSPrinterConst.JPOS_EPTR_COVER_OPEN, errors.get(0).getErrorCodeExtended());
        assertEquals(1, completed.size());
        printer.clearOutput();
    }

    @Test
    public void barcodesAreAlignedAndTheirDataChecked() throws JposException {
        printer.printBarCode(RECEIPT, "01234567890", POSPrinterConst.PTR_BCS_UPCA, 100, 400,
                POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);
        assertTrue(standIn.waitForOutput(new byte[] {0x1B, 0x61, 0x01, 0x1D, 0x48, 0x32}));
        assertTrue(standIn.waitForOutput(new byte[] {0x1D, 0x6B, 0x41, 11, '0', '1', '2'}));

        printer.printNormal(RECEIPT, "\u001b|26Rs108h80w300a-3t-11dCODE39e");
        assertTrue(standIn.waitForOutput(new byte[] {0x1B, 0x61, 0x02}));
        assertTrue(standIn.waitForOutput(new byte[] {0x1D, 0x6B, 0x45, 6, 'C', 'O', 'D', 'E', '3', '9'}));

        // PDF417 with its parameters first: error correction by ratio (49), 5
        printer.printBarCode(RECEIPT, "\u001b\u0000\u0000\u0003\u00031\u0005\u0000PDF4", POSPrinterConst.PTR_BCS_PDF417, 200, 200,
                POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE);
        assertTrue(standIn.waitForOutput(new byte[] {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, 0x31, 0x05}));

        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.printBarCode(RECEIPT, "0123456789X",
                POSPrinterConst.PTR_BCS_UPCA, 100, 400, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE));
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.printBarCode(RECEIPT, "abc",
                POSPrinterConst.PTR_BCS_QRCODE, 200, 200, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE));
    }

    /** ESC * 33 with the 64 dots of image.bmp, after ESC $ to the centre of the 576 dot line. */
    private static final byte[] CENTRED_IMAGE = {0x1B, 0x24, 0x00, 0x01, 0x1B, 0x2A, 0x21, 0x40, 0x00};

    @Test
    public void printBitmapPrintsABmpFile() throws JposException {
        printer.printBitmap(RECEIPT, "image.bmp", POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
        assertTrue(standIn.waitForOutput(CENTRED_IMAGE));
        refused(JposConst.JPOS_E_NOEXIST, () -> printer.printBitmap(RECEIPT, "missing.bmp",
                POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER));
    }

    @Test
    public void aStoredBitmapPrintsWithItsEscapeSequence() throws JposException {
        printer.setBitmap(1, RECEIPT, "image.bmp", POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
        assertEquals(0, standIn.output().length);
        printer.printNormal(RECEIPT, "\u001b|1B");
        assertTrue(standIn.waitForOutput(CENTRED_IMAGE));
    }

    @Test
    public void logosPrintWithTheirEscapeSequences() throws JposException {
        printer.setLogo(POSPrinterConst.PTR_L_TOP, "Bob");
        printer.setLogo(POSPrinterConst.PTR_L_BOTTOM, "Bye\u001b|bL");
        printer.printNormal(RECEIPT, "\u001b|tL-\u001b|bL");
        assertTrue(standIn.waitForOutput("Bob".getBytes(StandardCharsets.US_ASCII)));
        byte[] output = standIn.output();
        int bye = StandInPrinter.indexOf(output, "Bye".getBytes(StandardCharsets.US_ASCII));
        assertTrue(bye > StandInPrinter.indexOf(output, "-".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(-1, StandInPrinter.indexOf(output, "\u001b|".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void paperIsCutByCutPaperAndEscapeSequences() throws JposException {
        printer.cutPaper(100);
        assertTrue(standIn.waitForOutput(new byte[] {0x1D, 0x56, 0x00, 0x00}));
        printer.printNormal(RECEIPT, "\u001b|fP");
        assertTrue(standIn.waitForOutput(new byte[] {0x1D, 0x56, 0x41, 0x00}));
        printer.printNormal(RECEIPT, "\u001b|50P");
        assertTrue(standIn.waitForOutput(new byte[] {0x1D, 0x56, 0x01, 0x00}));
    }

    @Test
    public void directIOPassesBytesThrough() throws JposException {
        byte[] beep = {0x1B, 0x42, 0x02, 0x01};
        printer.directIO(EscConst.PTR_DI_PENETRATE, null, beep);
        assertTrue(standIn.waitForOutput(beep));
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.directIO(EscConst.PTR_DI_PENETRATE, null, "text"));
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.directIO(1, null, beep));
    }

    @Test
    public void receiptSettingsShapeTheOutput() throws JposException {
        printer.setRecLineChars(50);
        assertEquals(52, printer.getRecLineChars());
        printer.setCharacterSet(1252);
        printer.rotatePrint(RECEIPT, POSPrinterConst.PTR_RP_ROTATE180);
        printer.printNormal(RECEIPT, "upside down");
        assertTrue(standIn.waitForOutput(new byte[] {0x1B, 0x74, 16}));
        assertTrue(standIn.waitForOutput(new byte[] {0x1B, 0x7B, 0x01}));
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.rotatePrint(RECEIPT, POSPrinterConst.PTR_RP_LEFT90));
        printer.setMapMode(POSPrinterConst.PTR_MM_METRIC);
        assertEquals(7200, printer.getRecLineWidth());
        refused(JposConst.JPOS_E_ILLEGAL, () -> printer.setRotateSpecial(POSPrinterConst.PTR_RP_RIGHT90));
    }

    @Test
    public void checkHealthPrintsModelPortAndVersion() throws JposException {
        printer.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        assertTrue(printer.getCheckHealthText().endsWith("success!\n"));
        assertTrue(standIn.waitForOutput("THERMAL80".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(standIn.waitForOutput("tcp:127.0.0.1".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(standIn.waitForOutput("1.13.8".getBytes(StandardCharsets.US_ASCII)));
    }
}
