/*
 * Computes an MD5 digest over all text passed in so far. update appends the UTF-8 bytes of each
 * string to a growing buffer. getHexDigest pads a copy of that buffer and runs the 64-step
 * compression over each 64-byte block. It then formats the four state words as lower-case hex. The
 * buffer itself is never padded or cleared, so more updates can follow a digest, and a later
 * digest covers everything appended.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * The MD5 digest (RFC 1321) of the UTF-8 bytes of the strings given to update, as lower-case hex.
 */
public final class Md5 {

    /**
     * The left-rotation amount for each of the 64 steps, used at the end of every step.
     */
    private static final int[] SHIFTS = {
        7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
        5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
        4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
        6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
    };

    // floor(abs(sin(i + 1)) * 2^32)
    private static final int[] SINES = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // The cast goes through long because narrowing a double straight to int clamps at
            // Integer.MAX_VALUE. Through long, values at or above 2^31 keep their low 32 bits.
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private byte[] data = new byte[0];

    public final void update(String text) {
        byte[] bytes;
        try {
            // The platform default encoding is used only if UTF-8 is unavailable.
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        byte[] joined = new byte[data.length + bytes.length];
        System.arraycopy(data, 0, joined, 0, data.length);
        System.arraycopy(bytes, 0, joined, data.length, bytes.length);
        data = joined;
    }

    public final String getHexDigest() {
        // Rounds up to whole 64-byte blocks with room for the 0x80 marker and the 8-byte length.
        // For 55 bytes of data: (63/64+1)*64 = 64. For 56 bytes: (64/64+1)*64 = 128, because
        // 56+1+8 exceeds 64. Empty data gives one 64-byte block.
        int padded = ((data.length + 8) / 64 + 1) * 64;
        byte[] message = new byte[padded];
        System.arraycopy(data, 0, message, 0, data.length);
        message[data.length] = (byte) 0x80;
        // The message length in bits is stored in the last 8 bytes, lowest byte first.
        long bits = (long) data.length * 8;
        for (int i = 0; i < 8; i++) {
            message[padded - 8 + i] = (byte) (bits >>> (8 * i));
        }
        // The starting state words defined by the standard named in the class comment.
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] words = new int[16];
        for (int block = 0; block < padded; block += 64) {
            for (int i = 0; i < 16; i++) {
                int at = block + i * 4;
                // Each 32-bit word is read little-endian from four consecutive bytes.
                words[i] = (message[at] & 0xff) | ((message[at + 1] & 0xff) << 8)
                        | ((message[at + 2] & 0xff) << 16) | ((message[at + 3] & 0xff) << 24);
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                // There are four rounds of 16 steps, each with its own mixing function and word
                // order. For example, at i = 17 the word index is (5*17+1)%16 = 6.
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) % 16;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) % 16;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) % 16;
                }
                // Int addition wraps modulo 2^32, which is the arithmetic MD5 needs.
                int rotated = a + f + SINES[i] + words[g];
                a = d;
                d = c;
                c = b;
                // This is a left rotation; the unsigned shift keeps sign bits out of the
                // wrapped-around part.
                b = b + ((rotated << SHIFTS[i]) | (rotated >>> (32 - SHIFTS[i])));
            }
            // Each block's result is added into the running state carried to the next block.
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        StringBuffer hex = new StringBuffer();
        int[] digest = {a0, b0, c0, d0};
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Each word is emitted lowest byte first, two hex digits per byte, for 32
                // characters in all.
                int octet = (digest[i] >>> (8 * j)) & 0xff;
                hex.append("0123456789abcdef".charAt(octet >> 4)).append("0123456789abcdef".charAt(octet & 15));
            }
        }
        return hex.toString();
    }
}
