import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements Runnable {
    private static MIDlet mainMidlet;

    // Encrypted resource: 20 four-byte values followed by the splash image from offset 80.
    private static byte[] data;
    private static String[] stringTable;
    public static int frameDelay;

    private int errorCode = 0;

    private int frameDelayMs;
    private long durationMs;
    private static long keyOffset;

    private Image cachedImage;

    private static int dataPos;
    private byte cacheMode = 2;
    private final byte[] sbox = new byte[256];
    private int rc4I;
    private int rc4J;
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;

    private long byteCount;
    private int bufferLength;
    private byte[] buffer;
    private int[] scratchColumns;

    private static int checkB = -996259813;
    private static int checkToken10 = -93731927;
    private static int expectedHash18 = 520471573;

    // MIDlet constructor entry point.
    public SplashCanvas(MIDlet midlet, int something) {
        frameDelayMs = 64;
        durationMs = 2048L;
        keyOffset = 0L;
        mainMidlet = midlet;
        loadResources();
        Display.getDisplay(mainMidlet).setCurrent(this);
    }

    // RC4 key schedule.
    private void setKey(byte[] key) {
        for (int i = 0; i < 256; i++) {
            sbox[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + sbox[i] + key[i % key.length] & 255;
            byte temp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = temp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    // String hashing function used for tamper detection.
    private static final int hashString(String input) {
        byte[] bytes = input.getBytes();
        int acc = 147;
        try {
            int index = bytes.length;
            while (0 < index) {
                index--;
                acc = acc * 147 ^ bytes[index];
            }
            return acc;
        } catch (Exception e) {
            return acc;
        }
    }

    // Static system time helper.
    public static long getTimeMillis() {
        return dataPos >= 1 ? System.currentTimeMillis() : 0L;
    }

    // Resource open.
    public static InputStream openResource(Class loader, String name) {
        if (dataPos >= 1) {
            if (loader != null) {
                return loader.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    // Lightweight XOR decoder (unpacks obfuscated string table entries).
    private String decodeString(String input) {
        char[] chars = new char[input.length()];
        input.getChars(0, input.length(), chars, 0);
        int mask = '\u0000';
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ mask++);
        }
        return new String(chars);
    }

    private void crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
        int index1 = rc4I;
        int index2 = rc4J;
        for (int i = 0; i < length; i++) {
            index1 = index1 + 1 & 0xff;
            index2 = index2 + sbox[index1] & 0xff;
            byte swap = sbox[index1];
            sbox[index1] = sbox[index2];
            sbox[index2] = swap;
            dst[dstOff + i] =
                    (byte) (src[srcOff + i] ^ sbox[sbox[index1] + sbox[index2] & 0xff]);
        }
        rc4I = index1;
        rc4J = index2;
    }

    private final void resetDigest() {
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        hashE = 0;
        byteCount = 0L;
        bufferLength = 0;
        hashE = -1009589776;
        buffer = new byte[64];
        scratchColumns = new int[80];
    }

    private static void writeInt(byte[] dst, int off, int value) {
        dst[off] = (byte) (value >>> 24);
        dst[off + 1] = (byte) (value >>> 16);
        dst[off + 2] = (byte) (value >>> 8);
        dst[off + 3] = (byte) value;
    }

    private void processBlock(byte[] block, int offset) {
        int[] words = scratchColumns;
        int i = 0;
        while (i < 16) {
            words[i] = block[offset] << 24 |
                    (block[offset + 1] & 0xff) << 16 |
                    (block[offset + 2] & 0xff) << 8 |
                    block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }
        for (int t = 16; t < 80; t++) {
            int v = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = v << 1 | v >>> 31;
        }
        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int r = 0;
        while (r < 20) {
            int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[r] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            r++;
        }
        while (r < 40) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[r] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            r++;
        }
        while (r < 60) {
            int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[r] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            r++;
        }
        while (r < 80) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[r] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            r++;
        }
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        byteCount += 512L;
    }

    private final void finishInto(byte[] out, int off) {
        byte[] block = buffer;
        if (block != null) {
            int inSize = bufferLength;
            long bitCount = byteCount + (inSize << 3);
            block[inSize++] = -128;
            if (inSize > 56) {
                while (inSize < 64) {
                    block[inSize++] = 0;
                }
                processBlock(block, 0);
                inSize = 0;
            }
            while (inSize < 56) {
                block[inSize++] = 0;
            }
            writeInt(block, 56, (int) (bitCount >> 32));
            writeInt(block, 60, (int) bitCount);
            processBlock(block, 0);
            buffer = null;
            scratchColumns = null;
        }
        writeInt(out, off, hashA);
        writeInt(out, off + 4, hashB);
        writeInt(out, off + 8, hashC);
        writeInt(out, off + 12, hashD);
        writeInt(out, off + 16, hashE);
    }

    private final byte[] digest() {
        byte[] out = new byte[20];
        finishInto(out, 0);
        return out;
    }

    private final void update(byte[] input, int offset, int length) {
        if (bufferLength > 0) {
            int freeSpace = 64 - bufferLength;
            if (length >= freeSpace) {
                System.arraycopy(input, offset, buffer, bufferLength, freeSpace);
                processBlock(buffer, 0);
                bufferLength = 0;
                offset += freeSpace;
                length -= freeSpace;
            }
        }
        while (length >= 64) {
            processBlock(input, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(input, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(mainMidlet).getCurrent() == null
                ? null
                : (dataPos < 1 ? null : Display.getDisplay(mainMidlet).getCurrent());
    }

    // Marks the splash as finished.
    private void startThread() {
        dataPos++;
    }

    private static int readInt(byte[] src, int off) {
        return (src[off] & 0xff) << 24 |
                (src[off + 1] & 0xff) << 16 |
                (src[off + 2] & 0xff) << 8 |
                src[off + 3] & 0xff;
    }

    private byte[] decryptData(byte[] key, byte[] input) {
        int inSize = input.length;
        if (inSize >= 36 && input[0] == cacheMode) {
            resetDigest();
            update(input, 1, 7);
            update(key, 0, key.length);
            setKey(digest());
            byte[] decrypted = new byte[inSize - 8];
            crypt(input, 8, decrypted, 0, inSize - 8);
            resetDigest();
            update(input, 0, 8);
            update(decrypted, 0, inSize - 28);
            byte[] expected = digest();
            for (int i = 0; i < 20; i++) {
                if (expected[i] != decrypted[inSize - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int decSize = readInt(decrypted, 0);
            int check = readInt(decrypted, 4);
            byte[] result = new byte[decSize];
            if (check == -1) {
                System.arraycopy(decrypted, 8, result, 0, inSize - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadData() {
        try {
            byte[] finalKey = new byte[16];
            System.arraycopy(decodeString("5h6ab63@").getBytes(), 0, finalKey, 0, 8);
            System.arraycopy(decodeString("574112ad").getBytes(), 0, finalKey, 8, 8);
            return decryptData(finalKey, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            data = loadData();
            int p = 0;
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = new StringBuffer().append("")
                        .append((data[p] & 0xff) << 24 |
                                (data[p + 1] & 0xff) << 16 |
                                (data[p + 2] & 0xff) << 8 |
                                data[p + 3] & 0xff).toString();
                p += 4;
            }
            cachedImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (cachedImage == null) {
                mainMidlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            mainMidlet.notifyDestroyed();
        }
    }

    // Per-frame hook; does nothing.
    private void onTick() {
    }

    // Main loop with frame limiting.
    public void run() {
        while (keyOffset < durationMs) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                onTick();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - start);
                if (elapsed < frameDelayMs) {
                    try {
                        Thread.sleep(frameDelayMs - elapsed);
                    } catch (Exception e) {
                    }
                    keyOffset += frameDelayMs;
                } else {
                    keyOffset += frameDelayMs;
                }
            }
        }
        startThread();
        try {
            startGame();
        } catch (Exception e) {
        }
    }

    public void startGame() throws Exception {
        ((BPGameMIDlet) mainMidlet).initialize();
        ((BPGameMIDlet) mainMidlet).resume();
    }

    // Starts the splash thread.
    public void enable() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        if (dataPos < 1) {
            if (errorCode < 20) {
                stringTable[errorCode] = decodeString(stringTable[errorCode]);
                errorCode++;
            }

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (cachedImage != null) {
                g.drawImage(cachedImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }

    }

    public static boolean checkTamper10() {
        return checkToken10 != hashString(stringTable[10]) - keyOffset;
    }

    public static boolean checkTamper18() {
        return expectedHash18 != hashString(stringTable[18]) - keyOffset;
    }

    public static boolean checkTamper4() {
        return checkB != hashString(stringTable[4]) - keyOffset;
    }
}
