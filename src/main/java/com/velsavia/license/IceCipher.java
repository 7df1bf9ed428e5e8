package com.velsavia.license;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * IceCipher is an implementation of the ICE block cipher, used to encode
 * plain-text strings for licensing.
 */
class IceCipher {
    /**
     * Constructor sets the key level. The cipher uses 16 rounds per level,
     * or 8 rounds if the level is less than 1.
     *
     * @param n Key level.
     */
    IceCipher(final int n) {
        if (n < 1) {
            rounds = 1;
            sz = 8;
        } else {
            rounds = n;
            sz = n * 16;
        }
        schedule = new int[sz][3];
    }

    /**
     * Set the key to the ICE cipher.
     *
     * @param key array of bytes containing the key. It must be 8 bytes per key level.
     */
    public void setKey(final byte[] key) {
        int[] kb = new int[4];
        if (sz == 8) {
            for (int i = 0; i < 4; i++) {
                kb[3 - i] = ((int) key[i * 2] & 0xff) << 8 | ((int) key[i * 2 + 1] & 0xff);
            }
            expandKeyBlock(kb, 0, 0);
        } else {
            for (int i = 0; i < rounds; i++) {
                for (int j = 0; j < 4; j++) {
                    kb[3 - j] = ((int) key[i * 8 + j * 2] & 0xff) << 8 | ((int) key[i * 8 + j * 2 + 1] & 0xff);
                }
                expandKeyBlock(kb, i * 8, 0);
                expandKeyBlock(kb, sz - 8 - i * 8, 8);
            }
        }
    }

    public void clearKey() {
        for (int j = 0; j < sz; j++) {
            for (int k = 0; k < 3; k++) {
                schedule[j][k] = 0;
            }
        }
    }

    /**
     * Encrypt a block of bytes.
     *
     * @param plaintext  Array of bytes to be encrypted. Must be 8 bytes.
     * @param ciphertext Destination array for the encrypted bytes.
     */
    public void encryptBlock(final byte[] plaintext, final byte[] ciphertext) {
        int l = 0;
        int r = 0;
        for (int i = 0; i < 4; i++) {
            l |= ((int) plaintext[i] & 0xff) << (24 - i * 8);
            r |= ((int) plaintext[i + 4] & 0xff) << (24 - i * 8);
        }
        for (int i = 0; i < sz; i += 2) {
            l ^= feistel(r, schedule[i]);
            r ^= feistel(l, schedule[i + 1]);
        }
        for (int i = 0; i < 4; i++) {
            ciphertext[3 - i] = (byte) (r & 0xff);
            ciphertext[7 - i] = (byte) (l & 0xff);
            r >>>= 8;
            l >>>= 8;
        }
    }

    /**
     * Decrypt a block of bytes.
     *
     * @param ciphertext Array of bytes to be decrypted. Must be 8 bytes.
     * @param plaintext  Destination array for the decrypted bytes.
     */
    public void decryptBlock(final byte[] ciphertext, final byte[] plaintext) {
        int l = 0;
        int r = 0;
        for (int i = 0; i < 4; i++) {
            l |= ((int) ciphertext[i] & 0xff) << (24 - i * 8);
            r |= ((int) ciphertext[i + 4] & 0xff) << (24 - i * 8);
        }
        for (int i = sz - 1; i > 0; i -= 2) {
            l ^= feistel(r, schedule[i]);
            r ^= feistel(l, schedule[i - 1]);
        }
        for (int i = 0; i < 4; i++) {
            plaintext[3 - i] = (byte) (r & 0xff);
            plaintext[7 - i] = (byte) (l & 0xff);
            r >>>= 8;
            l >>>= 8;
        }
    }

    /**
     * Convenience method for encoding small strings, using the Ice algorithm.
     * The string is padded with spaces to a multiple of 8 characters, and the
     * characters are then shuffled into a fixed order. The encrypted blocks are
     * then converted to a set of printable ASCII characters, each of which
     * carries 6 bits of the encrypted data.
     *
     * @param cleartext The String to be encoded.
     * @return An encrypted ASCII string.
     */
    public static String encodeString(String cleartext) {
        // No key is set, so the cipher runs with an all-zero key schedule.
        IceCipher ice = new IceCipher(10);

        // Pad with spaces.
        byte[] cpplain = new byte[8];
        int pad = 8 - cleartext.length() % 8;
        if (pad > 0) {
            StringBuilder ps = new StringBuilder();
            for (int i = 0; i < pad; i++) {
                ps.append(" ");
            }
            cleartext += ps.toString();
        }

        // Shuffle the characters.
        Random rgen = new Random(0x9e3779b9);
        StringBuilder plain = new StringBuilder();
        for (int w = cleartext.length(); w > 0; w--) {
            int k = rgen.nextInt(cleartext.length());
            plain.append(cleartext.substring(k, k + 1));
            cleartext = cleartext.substring(0, k) + cleartext.substring(k + 1, cleartext.length());
        }
        byte[] ciphertext = new byte[plain.length()];

        // Encrypt the data.
        for (int w = 0; w < plain.length(); w += 8) {
            byte[] bp;
            try {
                bp = plain.substring(w, w + 8).getBytes("UTF-8");
            } catch (UnsupportedEncodingException exc) {
                System.err.println("Ice: UnsupportedEncodingException " + exc.getMessage());
                bp = plain.substring(w, w + 8).getBytes();
            }

            ice.encryptBlock(bp, cpplain);

            for (int i = 0; i < cpplain.length; i++) {
                ciphertext[w + i] = cpplain[i];
            }
        }

        // Convert encrypted bytes to ASCII equivalent
        int n = ciphertext.length * 8 / 6;
        if (n * 6 / 8 < ciphertext.length) {
            n++;
        }
        boolean[] bits = new boolean[n * 6];
        for (int i = 0; i < ciphertext.length; i++) {
            bits[i * 8 + 0] = (ciphertext[i] & 0x01) == 1;
            bits[i * 8 + 1] = (ciphertext[i] & 0x02) == 2;
            bits[i * 8 + 2] = (ciphertext[i] & 0x04) == 4;
            bits[i * 8 + 3] = (ciphertext[i] & 0x08) == 8;
            bits[i * 8 + 4] = (ciphertext[i] & 0x10) == 16;
            bits[i * 8 + 5] = (ciphertext[i] & 0x20) == 32;
            bits[i * 8 + 6] = (ciphertext[i] & 0x40) == 64;
            bits[i * 8 + 7] = (ciphertext[i] & 0x80) == 128;
        }
        byte[] abyte = new byte[n];
        int k = 0;
        for (int w = 0; w < abyte.length; w++) {
            abyte[w] = 0;
            if (bits[k++]) {
                abyte[w] |= 0x01;
            }
            if (bits[k++]) {
                abyte[w] |= 0x02;
            }
            if (bits[k++]) {
                abyte[w] |= 0x04;
            }
            if (bits[k++]) {
                abyte[w] |= 0x08;
            }
            if (bits[k++]) {
                abyte[w] |= 0x10;
            }
            if (bits[k++]) {
                abyte[w] |= 0x20;
            }
            abyte[w] += 0x31;
        }

        return new String(abyte);
    }

    /**
     * The round function used by encryption and decryption.
     * Uses data from the subkey schedule and tables.
     *
     * @param n   The 32-bit half block.
     * @param key The subkey to use.
     * @return The 32-bit output of the round function.
     */
    private int feistel(int n, final int[] key) {
        int tl = (n >>> 16 & 0x3ff) | ((n >>> 14 | (n << 18)) & 0xffc00);
        int tr = (n & 0x3ff) | ((n << 2) & 0xffc00);
        int al = key[2] & (tl ^ tr);
        int ar = al ^ tr;
        al ^= tl ^ key[0];
        ar ^= key[1];
        return tables[0][al >>> 10] | tables[1][al & 0x3ff] | tables[2][ar >>> 10] |
                tables[3][ar & 0x3ff];
    }

    private final int[][] schedule;
    private static final int[][] tables = new int[4][1024];
    private final int rounds;
    private final int sz;
    private static final int[][] _keymask = {
            {333, 313, 505, 369}, {379, 375, 319, 391}, {361, 445, 451, 397}, {397, 425, 395, 505}
    };
    private static final int[][] _keyoffs = {
            {131, 133, 155, 205}, {204, 167, 173, 65}, {75, 46, 212, 51}, {234, 203, 46, 4}
    };
    private static final int[] _bittab = {
            0x00000001, 0x00000080, 0x00000400, 0x00002000, 0x00080000, 0x00200000, 0x01000000, 0x40000000,
            0x00000008, 0x00000020, 0x00000100, 0x00004000, 0x00010000, 0x00800000, 0x04000000, 0x20000000,
            0x00000004, 0x00000010, 0x00000200, 0x00008000, 0x00020000, 0x00400000, 0x08000000, 0x10000000,
            0x00000002, 0x00000040, 0x00000800, 0x00001000, 0x00040000, 0x00100000, 0x02000000, 0x80000000
    };
    private static final int[] _krot = {
            0, 1, 2, 3, 2, 1, 3, 0,
            1, 3, 2, 0, 3, 1, 0, 2
    };

    static final char SEP_CHAR = '1';
    static final char SEP_TAIL = 'p';

    static {
        initTables();
    }

    /**
     * Fast general form multiplication in the Galois Field.
     * a and b must be less than 256 (e.g. bytes!)
     *
     * @param a       First number.
     * @param b       Second number.
     * @param modulus Modulus polynomial of the field.
     * @return The product.
     */
    private static int gfMult(int a, int b, int modulus) {
        int p = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                p ^= a;
            }
            a <<= 1;
            b >>>= 1;
            if (a >= 256) {
                a ^= modulus;
            }
        }
        return p;
    }

    /**
     * Compute x to the seventh power in the Galois Field.
     * x must be less than 256 (i.e. a byte).
     *
     * @param x       Number to be raised to the seventh power.
     * @param modulus Modulus polynomial of the field.
     * @return x to the seventh power.
     */
    private static int gfInverse(int x, int modulus) {
        if (x == 0) {
            return 0;
        }
        int x3 = gfMult(x, gfMult(x, x, modulus), modulus);
        return gfMult(x, gfMult(x3, x3, modulus), modulus);
    }

    /**
     * Permute the bits of a 32-bit number using the bit table.
     *
     * @param i Number to be permuted.
     * @return 32-bit permuted number.
     */
    private static int permute(int i) {
        int j = 0;
        for (int k = 0; i != 0; i >>>= 1) {
            if ((i & 1) != 0) {
                j |= _bittab[k];
            }
            k++;
        }

        return j;
    }

    /**
     * Create the substitution tables from the Galois Field.
     */
    private static void initTables() {
        for (int j = 0; j < 1024; j++) {
            int row = j >>> 1 & 0xff;
            int col = j & 1 | (j & 0x200) >>> 8;
            int x = row ^ _keyoffs[0][col];
            int p = gfInverse(x, _keymask[0][col]) << 24;
            tables[0][j] = permute(p);
            x = row ^ _keyoffs[1][col];
            p = gfInverse(x, _keymask[1][col]) << 16;
            tables[1][j] = permute(p);
            x = row ^ _keyoffs[2][col];
            p = gfInverse(x, _keymask[2][col]) << 8;
            tables[2][j] = permute(p);
            x = row ^ _keyoffs[3][col];
            p = gfInverse(x, _keymask[3][col]);
            tables[3][j] = permute(p);
        }
    }

    /**
     * Expand a block of keys.
     *
     * @param kb   An array of four 16-bit keys.
     * @param n    The array offset where to insert the key.
     * @param mode Offset into the key rotation table, 0 or 8.
     */
    private void expandKeyBlock(int kb[], final int n, final int mode) {
        for (int i = 0; i < 8; i++) {
            final int kr = _krot[(mode + i)];
            final int[] subKey = schedule[n + i];
            for (int j = 0; j < 3; j++) {
                schedule[n + i][j] = 0;
            }
            for (int j = 0; j < 15; j++) {
                int k2 = j % 3;
                for (int k1 = 0; k1 < 4; k1++) {
                    final int cindex = (kr + k1) & 3;
                    final int curr = kb[cindex];
                    final int bit = curr & 1;
                    subKey[k2] = (subKey[k2] << 1) | bit;
                    kb[cindex] = (curr >>> 1) | ((bit ^ 0x1) << 15);
                }

            }

        }

    }


}
