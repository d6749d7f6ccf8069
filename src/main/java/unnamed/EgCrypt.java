package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Reversible encryption of the passwords that tests receive in their arguments and settings:
 * the UTF-8 bytes of the text are XOR-ed with a repeating key and written as lowercase hex.
 * encrypt(text, true) is undone by decrypt, encrypt(text, false) by olddecrypt (the older
 * key). Text that is not in that hex form (e.g. "none") is given back as it is.
 */
public class EgCrypt {

    private static final String newKey = "eg-agent-key";
    private static final String oldKey = "egkey";

    public static String encrypt(String text, boolean newScheme) {
        if (text == null) {
            return null;
        }
        byte[] data = xor(text.getBytes(StandardCharsets.UTF_8), newScheme ? newKey : oldKey);
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes two hex digits, high nibble first. The & 0xf keeps sign extension
            // out, so byte -1 gives "ff".
            sb.append(Character.forDigit((data[i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(data[i] & 0xf, 16));
        }
        return sb.toString();
    }

    public static String decrypt(String text) {
        return decrypt(text, newKey);
    }

    public static String olddecrypt(String text) {
        return decrypt(text, oldKey);
    }

    private static String decrypt(String text, String key) {
        // Odd-length text cannot be hex pairs, so it is treated as plain text and returned
        // unchanged.
        if (text == null || text.length() % 2 != 0) {
            return text;
        }
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(text.charAt(2 * i), 16);
            int lo = Character.digit(text.charAt(2 * i + 1), 16);
            // Character.digit gives -1 for a non-hex character; the whole text is then returned as
            // it came.
            if (hi < 0 || lo < 0) {
                return text;
            }
            data[i] = (byte) ((hi << 4) | lo);
        }
        return new String(xor(data, key), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats: byte i uses key byte i % key length. With a 5-byte key, byte 7 uses
            // key byte 2.
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }
}
