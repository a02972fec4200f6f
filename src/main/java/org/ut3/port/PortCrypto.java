/*
 * Provides two services for the port: a lasting random adapter MAC address, and authenticated
 * encryption of opaque blobs under an AES-256 key held in AndroidKeyStore. init must succeed
 * before getAdapterMacHex works; it creates or loads the identity record once per process and pins
 * the directory it came from. transform is the single entry point for both encryption and
 * decryption. It packs description and data into one plaintext, binds the caller's entropy through
 * GCM additional data, and zeroes every buffer it was given. main runs the encrypt path in a
 * separate command-line process, reading a framed record on stdin and printing hex; it also has a
 * SELFTEST mode.
 */
package org.ut3.port;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class PortCrypto {
    /**
     * Every encrypted blob starts with these 8 bytes, and they are also part of the authenticated
     * data, so changing them makes decryption fail.
     */
    private static final byte[] MAGIC = {'U','T','3','D','P',1,0,0};
    /**
     * Header of the 14-byte identity record: these 8 bytes followed by the 6 MAC bytes.
     */
    private static final byte[] ID_MAGIC = {'U','T','3','I','D',0,0,1};
    private static final byte[] MIGRATION = {'U','T','3','M','I','G','0','1'};
    private static final String ALIAS = "org.ut3.port.dpapi.v1";
    /**
     * Limit of 1 MiB on data, on entropy and on a whole encrypted blob.
     */
    private static final int MAX_BLOB = 1 << 20;
    private static final int MAX_DESCRIPTION = 8192;
    /**
     * Process-wide state guarded by the class lock: init sets identityRoot and adapterMac
     * together, and key sets cachedKey.
     */
    private static String identityRoot;
    private static byte[] adapterMac;
    private static SecretKey cachedKey;

    private PortCrypto() {}

    /**
     * Runs its work once per process. After the first success, later calls only check that root
     * resolves to the same canonical path, and they throw if it does not.
     */
    public synchronized static void init(File root) throws IOException {
        if (root == null || (!root.isDirectory() && !root.mkdirs()))
            throw new IOException("Port identity unavailable");
        String canonical = root.getCanonicalPath();
        if (adapterMac != null) {
            if (!canonical.equals(identityRoot)) throw new IOException("Port identity root changed");
            return;
        }
        AtomicFile file = new AtomicFile(new File(root, "port-adapter-v1.bin"));
        // The file lock orders identity creation across processes, while synchronized covers
        // threads in this one, so two racing callers cannot each write a different MAC.
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, "port-adapter-v1.lock"), "rw");
             FileLock lock = lockFile.getChannel().lock()) {
            byte[] record = new byte[14];
            // AtomicFile keeps a .bak while a write is in progress, and openRead recovers from it,
            // so a new identity is made only when neither file exists.
            boolean missing = !file.getBaseFile().exists() &&
                    !new File(file.getBaseFile().getPath() + ".bak").exists();
            if (missing) {
                System.arraycopy(ID_MAGIC, 0, record, 0, ID_MAGIC.length);
                byte[] mac = new byte[6];
                new SecureRandom().nextBytes(mac);
                // Locally administered, unicast address.
                mac[0] = (byte) ((mac[0] & ~0x03) | 0x02);
                System.arraycopy(mac, 0, record, 8, 6);
                Arrays.fill(mac, (byte) 0);
                FileOutputStream output = null;
                try {
                    output = file.startWrite();
                    output.write(record);
                    // sync flushes the bytes to storage before finishWrite commits them. On any
                    // error, failWrite undoes the partial write and the failure is rethrown.
                    output.getFD().sync();
                    file.finishWrite(output);
                } catch (Throwable failure) {
                    if (output != null) file.failWrite(output);
                    throw failure;
                }
                // Reads the record back and requires exactly the same 14 bytes before using it.
                try (DataInputStream input = new DataInputStream(file.openRead())) {
                    byte[] check = new byte[record.length];
                    input.readFully(check);
                    if (input.read() != -1 || !Arrays.equals(check, record)) {
                        throw new IOException("Port identity write failed");
                    }
                    Arrays.fill(check, (byte) 0);
                }
            } else {
                try (DataInputStream input = new DataInputStream(file.openRead())) {
                    input.readFully(record);
                    // A longer file is rejected here; a shorter one fails inside readFully.
                    if (input.read() != -1) throw new IOException("Invalid port identity");
                }
                if (!Arrays.equals(Arrays.copyOf(record, ID_MAGIC.length), ID_MAGIC) ||
                        (record[8] & 0x03) != 0x02)
                    throw new IOException("Invalid port identity");
            }
            // adapterMac is set only after the record has been validated, and identityRoot is set
            // with it.
            adapterMac = Arrays.copyOfRange(record, 8, 14);
            identityRoot = canonical;
            Arrays.fill(record, (byte) 0);
        }
    }

    /**
     * Returns 12 lowercase hex characters; throws until init has succeeded.
     */
    public synchronized static String getAdapterMacHex() {
        if (adapterMac == null) throw new IllegalStateException("Port identity unavailable");
        return hex(adapterMac);
    }

    /**
     * Returns the one AES key under ALIAS and caches it for the process. With create false a
     * missing key is an error, so decryption never generates a fresh key that could not open
     * existing blobs.
     */
    private static synchronized SecretKey key(boolean create)
            throws GeneralSecurityException, IOException {
        if (cachedKey != null) return cachedKey;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            if (!create) throw new GeneralSecurityException("Protected-data key unavailable");
            KeyGenerator generator =
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Because randomized encryption is required, the key store picks each GCM nonce and
            // callers cannot supply one.
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            cachedKey = generator.generateKey();
        } else {
            Key existing = store.getKey(ALIAS, null);
            if (!(existing instanceof SecretKey)) {
                throw new GeneralSecurityException("Protected-data key unavailable");
            }
            cachedKey = (SecretKey)existing;
        }
        return cachedKey;
    }

    /**
     * Domain label fed into the additional data, which ties every ciphertext to this blob format.
     */
    private static final byte[] DOMAIN =
            "org.ut3.port.CryptProtectData.v1\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * Input that is authenticated but not encrypted: DOMAIN, MAGIC, the entropy length as 4
     * little-endian bytes, then the entropy. The length prefix makes the boundary unambiguous.
     * Encryption and decryption must feed the same sequence, or the tag check fails.
     */
    private static void aad(Cipher cipher, byte[] entropy) {
        cipher.updateAAD(DOMAIN);
        cipher.updateAAD(MAGIC);
        cipher.updateAAD(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(entropy.length).array());
        cipher.updateAAD(entropy);
    }

    /**
     * Encrypting returns {blob, empty array}; decrypting returns {data, description}. All four
     * arguments are zeroed on return, on success or failure, so callers must pass copies of
     * anything they still need. When decrypting, the description argument is only validated and
     * its contents are not used.
     */
    public static byte[][] transform(boolean encrypt, byte[] data, byte[] entropy, byte[] description)
            throws GeneralSecurityException, IOException {
        byte[] plain = null;
        try {
            // The description must have an even byte count, as UTF-16 text needs; a length of 6
            // passes and 7 fails.
            if (data == null || entropy == null || description == null || data.length > MAX_BLOB ||
                    entropy.length > MAX_BLOB || description.length > MAX_DESCRIPTION ||
                    (description.length & 1) != 0)
                throw new GeneralSecurityException("Invalid protected data");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (encrypt) {
                // Blob size is 8 magic + 12 nonce + 4 length + description + data + 16 tag, which
                // is 40 + description + data, so this check keeps the blob within MAX_BLOB. For
                // example, 100 data bytes with a 20-byte description give a 160-byte blob.
                if (data.length > MAX_BLOB - 40 - description.length)
                    throw new GeneralSecurityException("Invalid protected data");
                // Plaintext layout: description length as a little-endian int, then the
                // description, then the data.
                plain = ByteBuffer.allocate(4 + description.length + data.length)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(description.length)
                        .put(description)
                        .put(data)
                        .array();
                cipher.init(Cipher.ENCRYPT_MODE, key(true));
                // The key store generated the nonce inside init; the blob format reserves exactly
                // 12 bytes for it.
                byte[] nonce = cipher.getIV();
                if (nonce == null || nonce.length != 12)
                    throw new GeneralSecurityException("Protected-data nonce unavailable");
                aad(cipher, entropy);
                byte[] ciphertext = cipher.doFinal(plain);
                return new byte[][] { ByteBuffer.allocate(MAGIC.length + nonce.length + ciphertext.length)
                        .put(MAGIC).put(nonce).put(ciphertext).array(), new byte[0] };
            }
            // 40 bytes is the smallest valid blob: header, nonce, 4-byte length and 16-byte tag,
            // with an empty description and empty data.
            if (data.length < MAGIC.length + 12 + 4 + 16 ||
                    !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC))
                throw new GeneralSecurityException("Invalid protected data");
            // The nonce is read directly from bytes 8 to 19 of the blob, and the 128-bit tag is
            // the last 16 bytes of the ciphertext part.
            cipher.init(Cipher.DECRYPT_MODE, key(false),
                    new GCMParameterSpec(128, data, MAGIC.length, 12));
            aad(cipher, entropy);
            plain = cipher.doFinal(data, MAGIC.length + 12,
                    data.length - MAGIC.length - 12);
            // The plaintext is range-checked even after the tag passes, so a bad length cannot
            // index past its end. For example, a 10-byte plaintext allows description lengths of
            // 0, 2, 4 or 6.
            if (plain.length < 4)
                throw new GeneralSecurityException("Invalid protected data");
            int descriptionLength =
                    ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (descriptionLength < 0 || descriptionLength > MAX_DESCRIPTION ||
                    (descriptionLength & 1) != 0 || descriptionLength > plain.length - 4)
                throw new GeneralSecurityException("Invalid protected data");
            return new byte[][] { Arrays.copyOfRange(plain, 4 + descriptionLength, plain.length),
                    Arrays.copyOfRange(plain, 4, 4 + descriptionLength) };
        } finally {
            // Zeroing in finally covers every exit, including exceptions thrown by validation or
            // by the cipher.
            if (plain != null) Arrays.fill(plain, (byte)0);
            if (data != null) Arrays.fill(data, (byte)0);
            if (entropy != null) Arrays.fill(entropy, (byte)0);
            if (description != null) Arrays.fill(description, (byte)0);
        }
    }

    /**
     * Two lowercase digits per byte, high nibble first; 0x3A gives "3a".
     */
    private static String hex(byte[] value) {
        char[] text = new char[value.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < value.length; i++) {
            text[i * 2] = digits[(value[i] & 0xff) >>> 4];
            text[i * 2 + 1] = digits[value[i] & 0x0f];
        }
        return new String(text);
    }

    /**
     * Reads exactly four bytes as a little-endian int; bytes 10 00 00 00 give 16.
     */
    private static int littleInt(DataInputStream input) throws IOException {
        byte[] bytes = new byte[4];
        input.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Runs only under an application UID, which is 10000 or above. A command-line process may not
     * have the AndroidKeyStore provider registered, so the provider is installed by reflection and
     * then checked. The keystore2 class is tried first, then the older package.
     */
    private static void cliProvider() throws Exception {
        if (android.os.Process.myUid() < 10000) {
            throw new GeneralSecurityException("Application UID required");
        }
        if (Security.getProvider("AndroidKeyStore") != null) return;
        Class<?> provider;
        try {
            provider = Class.forName("android.security.keystore2.AndroidKeyStoreProvider");
        } catch (ClassNotFoundException ignored) {
            provider = Class.forName("android.security.keystore.AndroidKeyStoreProvider");
        }
        provider.getDeclaredMethod("install").invoke(null);
        if (Security.getProvider("AndroidKeyStore") == null) {
            throw new GeneralSecurityException("Protected-data provider unavailable");
        }
    }

    /**
     * Tests transform against the real key. Two encryptions of one input must differ, and a round
     * trip must return both data and description. Changed entropy or a flipped tag byte must be
     * rejected. Inputs are cloned because transform zeroes them.
     */
    private static void selfTest() throws Exception {
        byte[] data = "UT3 platform crypto canary".getBytes(StandardCharsets.UTF_8);
        byte[] entropy = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        byte[] description = "Canary Ω".getBytes(StandardCharsets.UTF_16LE);
        boolean failed = false;
        byte[] ciphertext = transform(true, data.clone(), entropy.clone(), description.clone())[0];
        byte[] second = transform(true, data.clone(), entropy.clone(), description.clone())[0];
        if (Arrays.equals(ciphertext, second)) throw new GeneralSecurityException();
        byte[][] plain = transform(false, ciphertext.clone(), entropy.clone(), new byte[0]);
        if (!Arrays.equals(data, plain[0]) || !Arrays.equals(description, plain[1])) {
            throw new GeneralSecurityException();
        }
        Arrays.fill(plain[0], (byte)0);
        Arrays.fill(plain[1], (byte)0);
        byte[] badEntropy = entropy.clone();
        badEntropy[0] ^= 1;
        try {
            transform(false, ciphertext.clone(), badEntropy, new byte[0]);
            // Reaching this line means the decryption wrongly succeeded. The flag is acted on
            // outside the try so the catch cannot swallow that error.
            failed = true;
        } catch (GeneralSecurityException expected) {
            // Required behavior.
        }
        if (failed) throw new GeneralSecurityException();
        failed = false;
        // Flips a bit in the last byte, which belongs to the GCM tag.
        second[second.length - 1] ^= 1;
        try {
            transform(false, second, entropy.clone(), new byte[0]);
            failed = true;
        } catch (GeneralSecurityException expected) {
            // Required behavior.
        }
        if (failed) throw new GeneralSecurityException();
        Arrays.fill(data, (byte)0);
        Arrays.fill(entropy, (byte)0);
        Arrays.fill(description, (byte)0);
        Arrays.fill(ciphertext, (byte)0);
        System.out.println("PASS AndroidKeyStore AES-GCM: real roundtrip, UTF16 description, randomized nonce, wrong entropy and tamper rejected");
    }

    /**
     * Reads from stdin: the 8-byte MIGRATION header, the entropy length and then the data length
     * as little-endian ints, then the entropy, then the data, with nothing after. Prints the blob
     * as hex without a newline. Any error prints one fixed line to stderr and exits with status 1.
     */
    public static void main(String[] args) {
        byte[] data = null;
        byte[] entropy = null;
        byte[] output = null;
        boolean failed = false;
        try {
            cliProvider();
            if (args.length == 1 && args[0].equals("SELFTEST")) {
                selfTest();
                return;
            }
            if (args.length != 1 || !args[0].equals("ENCRYPT")) throw new IOException();
            DataInputStream input = new DataInputStream(System.in);
            byte[] magic = new byte[MIGRATION.length];
            input.readFully(magic);
            if (!Arrays.equals(magic, MIGRATION)) throw new IOException();
            int entropyLength = littleInt(input);
            int dataLength = littleInt(input);
            // Data is capped at MAX_BLOB - 40 so that transform's combined size check passes when
            // the description is empty.
            if (entropyLength < 0 || entropyLength > MAX_BLOB || dataLength < 0 ||
                    dataLength > MAX_BLOB - 40)
                throw new IOException();
            entropy = new byte[entropyLength];
            data = new byte[dataLength];
            input.readFully(entropy);
            input.readFully(data);
            if (input.read() != -1) throw new IOException();
            output = transform(true, data, entropy, new byte[0])[0];
            System.out.print(hex(output));
            System.out.flush();
        } catch (Exception ignored) {
            failed = true;
            System.err.println("Protected-data operation failed");
        } finally {
            if (data != null) Arrays.fill(data, (byte)0);
            if (entropy != null) Arrays.fill(entropy, (byte)0);
            if (output != null) Arrays.fill(output, (byte)0);
        }
        // exit is called after finally, so the buffers are already zeroed; the SELFTEST return
        // also passes through finally.
        if (failed) System.exit(1);
    }
}
