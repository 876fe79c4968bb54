/*
 * Exercises IOPort against the PrinterStandIn server. The tests cover status decoding, refusal to
 * write while offline, one shared object per port name, connections closing on release, a refused
 * connection and device listing. Ports come from getPort and go back through releasePort; an
 * object handed out twice closes only on its second release. The first test changes the printer's
 * state with command() and restores online, cover closed, paper ok and drawer closed at its end,
 * because the rule's printer lives across all tests of the class.
 */
package net.braronor.printerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

import net.braronor.StandInPrinter;
import net.braronor.test.IOPortTest;
import net.braronor.tools.PrinterStatus;

public class PrinterPortTest {
    @ClassRule
    public static final StandInPrinter standIn = new StandInPrinter();

    private static final String PRINTER = "tcp:127.0.0.1";

    @Test
    public void statusBitsAreDecodedFromTheRealTimeStatus() throws IOPortException {
        IOPort port = IOPort.getPort(PRINTER, "9100", 5000);
        try {
            PrinterStatus status = port.getPrinterStatus();
            assertFalse(status.coverOpen || status.offline || status.receiptPaperEmpty || status.receiptPaperNearEmptyInner);
            // drawCash is 1 while the printer reports the drawer pin high, which it does with the
            // drawer closed.
            assertEquals(1, status.drawCash);
            standIn.command("paper near end");
            status = port.getPrinterStatus();
            // Near end sets only the near-end bits of the paper roll status, not the paper-end
            // bits.
            assertTrue(status.receiptPaperNearEmptyInner && !status.receiptPaperEmpty);
            standIn.command("paper empty");
            assertTrue(port.getPrinterStatus().receiptPaperEmpty);
            standIn.command("cover open");
            status = port.getPrinterStatus();
            // paper flags are only read while the cover is closed
            assertTrue(status.coverOpen && !status.receiptPaperEmpty);
            standIn.command("offline");
            assertTrue(port.getPrinterStatus().offline);
            try {
                // A write while the printer reports offline must fail with IOPortException.
                port.writePort(new byte[] {'x'});
                fail("a printer that cannot print took the data");
            } catch (IOPortException expected) {
            }
            standIn.command("online");
            standIn.command("cover closed");
            standIn.command("paper ok");
            // These bytes are an ESC p kick, so the printer opens its drawer and drawCash then
            // reads 0.
            port.writePort(new byte[] {0x1B, 0x70, 0x00, 0x10, 0x20});
            assertEquals(0, port.getPrinterStatus().drawCash);
            standIn.command("drawer closed");
        } finally {
            IOPort.releasePort(port);
        }
    }

    @Test
    public void aSharedPortClosesWithItsLastRelease() throws IOPortException {
        IOPort first = IOPort.getPort(PRINTER, "9100", 5000);
        IOPort second = IOPort.getPort(PRINTER, "9100", 5000);
        // A second getPort with the same name and settings returns the same object.
        assertSame(first, second);
        try {
            // The same name with other settings is refused with a RuntimeException while the port
            // is open.
            IOPort.getPort(PRINTER, "9101", 5000);
            fail("the port opened with other settings");
        } catch (RuntimeException expected) {
        }
        IOPort.releasePort(first);
        // After one of two releases, the port still answers.
        second.getPrinterStatus();
        IOPort.releasePort(second);
        try {
            // After the last release, any use throws IOPortException.
            second.getPrinterStatus();
            fail("the port is still open");
        } catch (IOPortException expected) {
        }
    }

    @Test
    public void theStatusConnectionClosesWithThePort() throws IOException, IOPortException {
        // The test expects getPort to open a second connection to port 4000 of the same host. Port
        // 4000 must be free for this bind to succeed.
        try (ServerSocket statusPort = new ServerSocket(4000)) {
            IOPort port = IOPort.getPort(PRINTER, "9100", 5000);
            try (Socket status = statusPort.accept()) {
                IOPort.releasePort(port);
                status.setSoTimeout(5000);
                // read returns -1 only once releasePort has closed that connection; the 5 second
                // timeout bounds the wait.
                assertEquals(-1, status.getInputStream().read());
            }
        }
    }

    @Test
    public void aRefusedConnectionFailsToOpen() throws IOException {
        try {
            // Nothing listens on this port, so the connection is refused and getPort must throw
            // IOPortException.
            IOPort.getPort(PRINTER, String.valueOf(StandInPrinter.freePort()), 1000);
            fail("opened a port nobody listens on");
        } catch (IOPortException expected) {
        }
    }

    /** Job 17: the stand-in printer reached as a listed USB printer, a pty linked to it by socat. */
    @Test
    public void ioPortTestOpensTheListedUsbPrinter() throws IOException {
        // Device entries are built under the directory named by PRINTERSDK_DEV_DIR. If the
        // variable is unset, new File(null) throws a NullPointerException.
        File devices = new File(System.getenv("PRINTERSDK_DEV_DIR"));
        File usbPrinter = new File(devices, "usb/lp0");
        usbPrinter.getParentFile().mkdirs();
        // The old link is removed so that waitUntil(usbPrinter::exists) succeeds only once socat
        // has created a new one.
        usbPrinter.delete();
        File serialPort = new File(devices, "ttyUSB0");
        serialPort.createNewFile();
        // socat creates a raw pty linked at usb/lp0 and relays it to the printer's TCP port; socat
        // must be on the PATH.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + usbPrinter, "tcp:127.0.0.1:9100")
                .inheritIO().start();
        try {
            assertTrue(StandInPrinter.waitUntil(usbPrinter::exists));
            // getDeviceList(true) must list only the USB entry, and getDeviceList(false) only the
            // serial one.
            assertEquals(List.of(usbPrinter.getPath()), IOPort.getDeviceList(true));
            assertEquals(List.of(serialPort.getPath()), IOPort.getDeviceList(false));
            IOPortTest.main(new String[0]);
        } finally {
            socat.destroy();
        }
    }
}
