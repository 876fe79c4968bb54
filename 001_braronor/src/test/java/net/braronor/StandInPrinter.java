/*
 * Wraps PrinterStandIn as a JUnit class rule. before() points the JavaPOS loader at jpos.xml and
 * starts the server on 9100, writing to a fresh temp file; after() closes the server. Tests call
 * command() to change the printer's state, then mark(), then read output() or poll waitForOutput,
 * which only look past the mark. waitUntil, freePort and indexOf are static helpers that other
 * test classes import.
 */
package net.braronor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import standin.PrinterStandIn;

/** Runs the stand-in printer of stubs/ on 127.0.0.1:9100, where the example jpos.xml points. */
public class StandInPrinter extends ExternalResource {
    private File outputFile;
    private PrinterStandIn printer;
    /**
     * Byte offset in the output file where output() begins. It is cast from a long, so offsets
     * beyond 2 GB do not fit.
     */
    private int mark;

    @Override
    protected void before() throws IOException {
        // Names the XML file the JavaPOS service loader populates its registry from. It is set
        // here, before any test opens a device.
        System.setProperty("jpos.config.populatorFile", "jpos.xml");
        outputFile = File.createTempFile("printer-output", ".bin");
        outputFile.deleteOnExit();
        // The constructor binds port 9100 on loopback, so only one such rule can run at a time in
        // the JVM. after() frees the port again.
        printer = new PrinterStandIn(9100, outputFile);
    }

    @Override
    protected void after() {
        try {
            printer.close();
        } catch (IOException | InterruptedException e) {
            // close() can be interrupted while it joins the accept thread. after() declares no
            // checked exceptions, so both kinds are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public void command(String line) {
        printer.command(line);
    }

    /** What the printer received from here on is what output() and waitForOutput look at. */
    public void mark() {
        mark = (int) outputFile.length();
    }

    public byte[] output() {
        try {
            byte[] all = Files.readAllBytes(outputFile.toPath());
            // Example: with a file of 120 bytes and a mark of 100, this returns the 20 bytes
            // written since mark().
            return Arrays.copyOfRange(all, mark, all.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean waitForOutput(byte... expected) {
        // The whole file is re-read on each poll, so a match may span bytes that arrived in
        // separate writes.
        return waitUntil(() -> indexOf(output(), expected) >= 0);
    }

    public static boolean waitUntil(BooleanSupplier condition) {
        try {
            // Polls every 50 ms for at most 10 seconds. The condition is checked before the first
            // sleep, so a condition that already holds returns at once; a timeout returns false.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                if (condition.getAsBoolean()) {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to return false.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /** A local port that nothing listens on. */
    public static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. The socket closes on return, so nothing
        // listens there, though another process could take the port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static int indexOf(byte[] data, byte[] part) {
        // An empty part matches at index 0, and a part longer than data returns -1 without any
        // comparison. Example: data {1,2,3} and part {2,3} give 1.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }
}
