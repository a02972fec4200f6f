/*
 * Checks the port's protected-data crypto from three sides: the adapter identity kept in a file
 * under the external files folder, the transform call that seals and opens blobs bound to entropy
 * and a UTF-16 description, and the command line that reads a framed input from standard input and
 * prints the sealed blob. Each test starts from Fixtures.newProcess. The command-line test swaps
 * System.out and System.in around PortCrypto.main and puts them back in a finally block.
 */
package org.ut3.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.ut3.port.Fixtures.context;
import static org.ut3.port.Fixtures.game;
import static org.ut3.port.Fixtures.launchIntent;
import static org.ut3.port.Fixtures.startGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortCryptoTest {
    @Before
    public void newProcess() throws Exception {
        Fixtures.newProcess();
    }

    @Test
    public void theGamesStartKeepsOneIdentityAcrossStarts() throws Exception {
        // Starting the game must leave the identity file behind, and its hex form is six bytes
        // written as twelve lowercase digits.
        startGame(launchIntent(game("UT3", "INT"), "gles"));
        File identity = new File(context().getExternalFilesDir(null), "port-adapter-v1.bin");
        assertTrue(identity.isFile());
        String first = PortCrypto.getAdapterMacHex();
        assertTrue(first, first.matches("[0-9a-f]{12}"));
        // The low two bits of the first byte must equal 2: the locally administered bit is set and
        // the multicast bit is clear, as IEEE MAC addresses define them.
        assertEquals(2, Integer.parseInt(first.substring(0, 2), 16) & 3);
        Fixtures.newProcess();
        // After a new process, init on the same folder must read the stored identity back, so the
        // address matches the one before.
        PortCrypto.init(context().getExternalFilesDir(null));
        assertEquals(first, PortCrypto.getAdapterMacHex());
    }

    /**
     * Descriptions are passed as UTF-16LE bytes, the form transform takes and gives back.
     */
    private static byte[] utf16(String text) {
        return text.getBytes(StandardCharsets.UTF_16LE);
    }

    @Test
    public void protectedDataRoundTripsWithItsDescription() throws Exception {
        // Each call gets its own copy of the entropy, so the array reused below stays as written
        // whatever transform does with its arguments.
        byte[] entropy = {9, 8, 7};
        byte[] blob = PortCrypto.transform(true, "secret".getBytes(), entropy.clone(), utf16("Saved password"))[0];
        // A sealed blob begins with the ASCII letters UT3DP followed by the bytes 1, 0, 0.
        assertArrayEquals(new byte[]{'U', 'T', '3', 'D', 'P', 1, 0, 0}, Arrays.copyOf(blob, 8));
        // Sealing the same input twice must give two different blobs.
        assertNotEquals(Arrays.toString(blob), Arrays.toString(
                PortCrypto.transform(true, "secret".getBytes(), entropy.clone(), utf16("Saved password"))[0]));
        // Opening returns two arrays, the plain data and the description stored in the blob, which
        // is why an empty description is passed here.
        byte[][] plain = PortCrypto.transform(false, blob.clone(), entropy.clone(), new byte[0]);
        assertEquals("secret", new String(plain[0]));
        assertEquals("Saved password", new String(plain[1], StandardCharsets.UTF_16LE));
        assertTrue(Security.getProvider("AndroidKeyStore") != null);
    }

    @Test
    public void wrongEntropyAndAFlippedTagAreRefused() throws Exception {
        byte[] blob = PortCrypto.transform(true, "secret".getBytes(), new byte[]{1}, new byte[0])[0];
        // Flipping the low bit of the last byte alters the end of the sealed data, where the check
        // value sits.
        byte[] flipped = blob.clone();
        flipped[flipped.length - 1] ^= 1;
        // One blob sealed with entropy {1} is tried three ways: with entropy {2}, with its last
        // byte flipped, and cut to its first 30 bytes; each must throw GeneralSecurityException.
        for (byte[][] attempt : new byte[][][]{{blob.clone(), {2}}, {flipped, {1}}, {Arrays.copyOf(blob, 30), {1}}}) {
            try {
                PortCrypto.transform(false, attempt[0], attempt[1], new byte[0]);
                fail("opened");
            } catch (GeneralSecurityException expected) {
                // Refused.
            }
        }
        try {
            // Three description bytes cannot be UTF-16, which uses two bytes per unit, so sealing
            // must refuse them.
            PortCrypto.transform(true, new byte[1], new byte[0], new byte[3]);
            fail("an odd description was taken");
        } catch (GeneralSecurityException expected) {
            // A description is UTF-16.
        }
    }

    /**
     * Builds the ENCRYPT input: the eight ASCII bytes UT3MIG01, the entropy and data lengths as
     * little-endian 32-bit ints, then the entropy and the data. For entropy {5, 6} and the eight
     * bytes of "migrated" this is 16 + 2 + 8 = 26 bytes.
     */
    private static byte[] frame(byte[] entropy, byte[] data) {
        return ByteBuffer.allocate(16 + entropy.length + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("UT3MIG01".getBytes(StandardCharsets.US_ASCII)).putInt(entropy.length).putInt(data.length)
                .put(entropy).put(data).array();
    }

    /** The command line as the app's process runs it: SELFTEST, then ENCRYPT of a framed input. */
    @Test
    public void theCommandLineEncryptsAFramedInput() throws Exception {
        // The real streams are kept so the finally block can put them back even if main throws.
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            PortCrypto.main(new String[]{"SELFTEST"});
            assertTrue(printed.toString(), printed.toString().startsWith("PASS AndroidKeyStore AES-GCM"));
            // The self-test text is cleared so only the ENCRYPT output is parsed below.
            printed.reset();
            System.setIn(new ByteArrayInputStream(frame(new byte[]{5, 6}, "migrated".getBytes())));
            PortCrypto.main(new String[]{"ENCRYPT"});
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        // The output is read as one hex number, which relies on ENCRYPT printing hex digits alone.
        // BigInteger may prepend a zero sign byte, so only the last size/2 bytes are kept; the
        // blob begins with 'U', a nonzero byte, so no leading byte is lost.
        byte[] blob = new java.math.BigInteger(printed.toString(), 16).toByteArray();
        blob = Arrays.copyOfRange(blob, blob.length - printed.size() / 2, blob.length);
        // The sealed blob must open with the same entropy that was given in the frame.
        assertEquals("migrated", new String(PortCrypto.transform(false, blob, new byte[]{5, 6}, new byte[0])[0]));
    }

    /** A malformed frame ends the command with status 1: run in a process of its own, as the README says. */
    @Test
    public void theCommandLineRefusesAMalformedFrame() throws Exception {
        byte[] good = frame(new byte[]{1}, "x".getBytes());
        // The three inputs: the good frame one byte short, the good frame with one zero byte more
        // than its lengths say, and eight bytes with another magic and no lengths at all.
        for (byte[] input : new byte[][]{Arrays.copyOf(good, good.length - 1), Arrays.copyOf(good, good.length + 1),
                "UT3MIG02".getBytes()}) {
            // A separate JVM on this test's class path and library path runs
            // org.ut3.port.host.Start with main, the class name and ENCRYPT; its error stream is
            // merged into the output read below.
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Drobolectric.usePreinstrumentedJars=false", "-Djava.library.path=" + System.getProperty("java.library.path"),
                    "--add-opens", "java.base/java.io=ALL-UNNAMED",
                    "-cp", System.getProperty("java.class.path"), "org.ut3.port.host.Start", "main",
                    "org.ut3.port.PortCrypto", "ENCRYPT").redirectErrorStream(true).start();
            process.getOutputStream().write(input);
            // Closing standard input gives the command its end of input.
            process.getOutputStream().close();
            // All output is read before waiting, so the child never blocks on a full pipe; the
            // wait itself is bounded at 120 seconds.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(process.waitFor(120, TimeUnit.SECONDS));
            assertEquals(output, 1, process.exitValue());
            assertTrue(output, output.contains("Protected-data operation failed"));
        }
    }
}
