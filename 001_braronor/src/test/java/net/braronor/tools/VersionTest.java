/*
 * Loads the version from config.properties through the same class loader as Version, captures
 * System.out while Version.main runs, and compares the trimmed output with that version.
 * System.out is restored in finally, so the capture ends even if main throws.
 */
package net.braronor.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

public class VersionTest {
    @Test
    public void mainPrintsTheVersionOfConfigProperties() throws Exception {
        Properties config = new Properties();
        try (InputStream in = Version.class.getClassLoader().getResourceAsStream("config.properties")) {
            config.load(in);
        }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(config.getProperty("version"), printed.toString().trim());
    }
}
