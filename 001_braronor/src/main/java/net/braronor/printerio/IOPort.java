/*
 * Shares reference-counted connections to receipt printers through a native SDK reached over JNA.
 * getPort returns the already-open IOPort for a port name, or builds a new one whose constructor
 * turns the name and settings into the SDK's connection string and opens it. TCP printers also get
 * a second connection on port 4000, used only for status. writePort and getPrinterStatus work on
 * the open handles, and releasePort closes them when the last user releases. The native binding is
 * chosen once by platform; loading it runs getDllPath, which sets the flag that getPort checks.
 */
package net.braronor.printerio;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.braronor.tools.PrinterStatus;

public class IOPort {
    /**
     * Set only inside getDllPath, which runs while a binding interface loads; it stays false if
     * extraction throws.
     */
    private static boolean isDllLoadSuccess = false;
    /**
     * Open ports, looked up by portName; touched only from the static synchronized getPort and
     * releasePort.
     */
    private final static ArrayList<IOPort> ports = new ArrayList<>();
    private final String portName;
    private final String portSettings;
    private static IJnaPort ins;
    /**
     * Number of getPort calls sharing this object; each one needs a matching releasePort.
     */
    private int usageCount;
    private Pointer printer;
    /**
     * Second TCP connection to port 4000 for status queries; null for USB and serial ports, or
     * when that connection could not be opened.
     */
    private Pointer printer4000;

    public static IJnaPort getIns() {
        // The first read of instance on either interface triggers its Native.load, which calls
        // getDllPath.
        if (ins == null) {
            if (Platform.isWindows())
                ins = JnaCallBackDll.instance;
            else
                ins = JnaCallBackSO.instance;
        }
        return ins;
    }

    public synchronized static IOPort getPort(String portName, String portSettings, int timeout) throws IOPortException {
        getIns();
        if (!isDllLoadSuccess) {
            throw new RuntimeException("The required native libraries  & class services are not available.");
        }

        // Trying to reuse existing port object
        for (IOPort p : ports) {
            // Name and settings are compared as exact strings, so the same device written in
            // different case counts as a different port.
            if (p.portName.equals(portName)) {
                if (p.portSettings.equals(portSettings)) {
                    p.usageCount++;
                    return p;
                } else {
                    // A second open of the same name with other settings is refused rather than
                    // reopening the device.
                    throw new RuntimeException("This port is already opened and is configured with different settings.");
                }
            }
        }

        // No matching open port, so open a new one
        IOPort port = new IOPort(portName, portSettings, timeout);
        // Added only after the constructor succeeded, so a failed open leaves no entry behind.
        ports.add(port);
        return port;

    }

    public synchronized static void releasePort(IOPort targetPort) {
        targetPort.usageCount--;
        // Native handles close only when the count drops to exactly zero.
        if (targetPort.usageCount == 0) {
            targetPort.closeNative();
            ports.remove(targetPort);
        }
    }

    public synchronized int writePort(byte[] bytes) throws IOPortException {
        if (printer == null)
            throw new IOPortException("This port has been closed.");
        // OposWriteData returns 0 on success; the whole buffer is then reported as written, since
        // no partial count comes back.
        if (ins.OposWriteData(printer, bytes, bytes.length) == 0) {
            return bytes.length;
        } else {
            throw new IOPortException("The native writePort function failed.");
        }
    }

    /**
     * Returns four status bytes. On the main connection it sends DLE EOT 1 to 4 together and reads
     * up to one byte per query. On the port 4000 connection it sends ESC v 0, waits 100 ms, then
     * reads. Bytes the read does not fill stay 0, and a read count of zero or less is a failure.
     */
    private byte[] readStatus() throws IOPortException {
        byte[] result = new byte[4];
        byte[] command = {0x10, 0x04, 0x01, 0x10, 0x04, 0x02, 0x10, 0x04, 0x03, 0x10, 0x04, 0x04};
        byte[] command4000;
        int off = 0;
        // The port 4000 connection is queried with ESC v, the main port with DLE EOT 1..4
        if (printer4000 != null) {
            command4000 = new byte[]{0x1B, 0x76, 0x00};
            if (ins.WriteData(printer4000, command4000, command4000.length) != 0) {
                throw new IOPortException("The native readStatus function failed.");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            off = ins.ReadData(printer4000, result, 4);
        } else {
            if (ins.WriteData(printer, command, command.length) != 0) {
                throw new IOPortException("The native readStatus function failed.");
            }
            off = ins.ReadData(printer, result, 4);
        }

        if (off <= 0) {
            throw new IOPortException("The native readStatus function failed.");
        }
        return result;
    }

    /**
     * Decodes the bytes from readStatus, using a bit layout that depends on which connection
     * answered. In both layouts, byte 0 gives offline (0x08) and drawer (0x04, drawCash 1 when
     * set).
     */
    public synchronized PrinterStatus getPrinterStatus() throws IOPortException {
        if (printer == null)
            throw new IOPortException("This port has been closed.");
        PrinterStatus status = new PrinterStatus(false);
        byte[] read = readStatus();
        status.offline = ((read[0] & 0x8) > 0);
        status.drawCash = ((read[0] & 0x4) == 0) ? 0 : 1;

        if (printer4000 == null) {
            // Main connection: cover comes from byte 1 bit 0x04, and paper from byte 3, where 0x60
            // means empty and 0x0C near empty.
            status.coverOpen = ((read[1] & 0x04) > 0);

            // Paper bits are read only while the cover is closed; otherwise those fields keep the
            // values PrinterStatus was built with.
            if (!status.coverOpen) {
                status.receiptPaperEmpty = ((read[3] & 0x60) > 0);
                status.receiptPaperNearEmptyInner = ((read[3] & 0xc) > 0);
            }
        } else {
            // Port 4000 layout: cover comes from byte 0 bit 0x20, and paper from byte 2, with 0x0C
            // meaning empty and 0x03 near empty.
            status.coverOpen = ((read[0] & 0x20) > 0);
            if (!status.coverOpen) {
                status.receiptPaperEmpty = ((read[2] & 0xc) > 0);
                status.receiptPaperNearEmptyInner = ((read[2] & 0x3) > 0);
            }
        }
        return status;
    }

    private void closeNative() {
        if (printer != null) {
            ins.ClosePort(printer);
            ins.ReleasePrinter(printer);
        }
        if (printer4000 != null) {
            ins.ClosePort(printer4000);
            ins.ReleasePrinter(printer4000);
        }
        // Nulling the handles makes later writePort and getPrinterStatus calls throw the
        // closed-port exception.
        printer = null;
        printer4000 = null;
    }

    private IOPort(String portName, String portSettings, int timeout) throws IOPortException {
        this.portName = portName;
        this.portSettings = portSettings;
        // Example strings: "tcp:host" with empty settings becomes "NET,HOST,9100". "USB:name"
        // becomes "USB,NAME" and "USB1" becomes "USB,1". A serial name becomes the name plus its
        // settings on Windows and is prefixed with "COM," elsewhere, without upper-casing.
        String setting = portName.toUpperCase();
        boolean isNet = false;
        if (setting.contains("TCP:")) {
            // Reassigns only the parameter; the field already holds the original settings, which
            // getPort compares on reuse.
            if (portSettings.trim().isEmpty()) portSettings = "9100";
            setting = setting.replace("TCP:", "NET,") + "," + portSettings;
            isNet = true;
        } else {
            if (setting.startsWith("USB")) { // USB ports take no settings; "USB:name" and "USBname" become "USB,name"
                setting = setting.contains(":") ? setting.replace(":", ",") : setting.replace("USB", "USB,");
            } else {
                if (Platform.isWindows()) setting = portName + "," + portSettings;
                else setting = "COM," + portName + "," + portSettings;
            }
        }

        PointerByReference p = new PointerByReference(Pointer.NULL);
        ins.PrinterCreator(p, "");
        // SetConnectTimeout takes no handle, so it is set right before each PortOpen; after a TCP
        // open the last value set is 2000.
        ins.SetConnectTimeout(timeout);
        printer = p.getValue();
        // A nonzero result is a failure; the new handle is released before throwing so it is not
        // left allocated.
        if (ins.PortOpen(printer, setting) != 0) {
            ins.ReleasePrinter(printer);
            throw new IOPortException(false, "The native OpenPort function failed.");
        }
        if (isNet) {
            p = new PointerByReference(Pointer.NULL);
            ins.PrinterCreator(p, "");
            ins.SetConnectTimeout(2000);
            printer4000 = p.getValue();
            String setting4000 = portName.toUpperCase().replace("TCP:", "NET,") + ",4000";
            // Failure here is tolerated: printer4000 stays null and status falls back to DLE EOT
            // on the main connection.
            if (ins.PortOpen(printer4000, setting4000) != 0) {
                ins.ReleasePrinter(printer4000);
                printer4000 = null;
            }
        }

        usageCount = 1;
    }


    /**
     * Extracts the SDK binary matching the OS and os.arch from resources and returns its file
     * path. On Windows, any arch name containing "86" or "32" picks the 32-bit DLL. Elsewhere,
     * amd64 or x86_64 picks the x86-64 library and every other arch picks the aarch64 one. An
     * IOException becomes a RuntimeException, which surfaces while the binding interface loads.
     */
    public static String getDllPath() {
        try {
            Properties p = System.getProperties();
            String arch = p.getProperty("os.arch");
            String path;
            if (Platform.isWindows()) {
                if (arch.contains("86") || arch.contains("32")) {
                    path = Native.extractFromResourcePath("win32-x86/printer.sdk.dll").getAbsolutePath();
                } else {
                    path = Native.extractFromResourcePath("win32-x86-64/printer.sdk.dll").getAbsolutePath();
                }
            } else {
                if (arch.equals("amd64") || arch.equals("x86_64")) {
                    path = Native.extractFromResourcePath("linux-x86-64/libPrinterSDK.so").getAbsolutePath();
                } else {
                    path = Native.extractFromResourcePath("linux-aarch64/libPrinterSDK.so").getAbsolutePath();
                }
            }
            isDllLoadSuccess = true;

            return path;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Calls the list function twice: first with no buffer to learn the byte size, then with a
     * buffer of that size. Records are fixed-size: 64 mode bytes plus 520 path bytes on Windows
     * (584 in all), and 32 plus 260 elsewhere (292). Only the path part is kept, decoded as
     * UTF-16LE and trimmed, which also strips padding NULs. Example: 1168 bytes on Windows holds
     * two records, with paths at bytes 64 to 583 and 648 to 1167.
     */
    public static List<String> getDeviceList(boolean isUsb) {
        ArrayList<String> ret = new ArrayList<>();
        int modeSize = Platform.isWindows() ? 64 : 32;
        int portSize = Platform.isWindows() ? 520 : 260;
        int allSize = modeSize + portSize;
        IntByReference needSize = new IntByReference(0);
        byte[] buffer;
        if (isUsb) {
            getIns().ListPrinters(null, 0, needSize);
        } else {
            getIns().ListComPorts(null, 0, needSize);
        }
        if (needSize.getValue() > 0) {
            buffer = new byte[needSize.getValue()];
            if (isUsb) {
                getIns().ListPrinters(buffer, needSize.getValue(), needSize);
            } else {
                getIns().ListComPorts(buffer, needSize.getValue(), needSize);
            }
            for (int i = 0; i < needSize.getValue(); i += allSize) {
                byte[] portPath = new byte[portSize];
                System.arraycopy(buffer, i + modeSize, portPath, 0, portPath.length);
                ret.add(new String(portPath, StandardCharsets.UTF_16LE).trim());
            }
        }
        return ret;
    }


}
