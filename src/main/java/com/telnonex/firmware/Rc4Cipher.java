/*
 * Implements the RC4 stream cipher: the constructor runs the key schedule to permute a 256-byte
 * state, and each crypt call draws keystream from that state and XORs it into a new array. The
 * state and the indices x and y persist across calls, so encrypt and decrypt share one keystream
 * position, and decrypting needs a separate instance built from the same key.
 */
package com.telnonex.firmware;

public class Rc4Cipher {
    private byte[] state;
    private int x = 0;
    private int y = 0;

    public Rc4Cipher(byte[] key) {
        int key_length = key.length;
        if (key_length < 1 || key_length > 256) {
            throw new AssertionError("key must be between 1 and 256 bytes");
        } else {
            int key_pos = 0;
            this.state = new byte[256];

            int a;
            for (a = 0; a < 256; ++a) {
                this.state[a] = (byte) a;
            }

            a = 0;

            for (int b = 0; b < 256; ++b) {
                // Java bytes are signed, but adding a negative byte and masking with 255 gives the
                // same value mod 256 as the unsigned sum.
                a = (a + this.state[b] + key[key_pos]) & 255;
                byte temp = this.state[b];
                this.state[b] = this.state[a];
                this.state[a] = temp;
                // Shorter keys repeat: a 16-byte key is cycled 16 times over the 256 steps.
                key_pos = (key_pos + 1) % key_length;
            }
        }
    }

    public byte[] encrypt(byte[] plaintext) {
        return this.crypt(plaintext);
    }

    public byte[] decrypt(byte[] ciphertext) {
        return this.crypt(ciphertext);
    }

    private byte[] crypt(byte[] in) {
        int count = in.length;
        byte[] result = new byte[count];
        int x = this.x;
        int y = this.y;

        for (int k = 0; k < count; ++k) {
            x = (x + 1) & 255;
            y = (y + this.state[x]) & 255;
            byte temp = this.state[x];
            this.state[x] = this.state[y];
            this.state[y] = temp;
            int keyIndex = (this.state[x] + this.state[y]) & 255;
            result[k] = (byte) (this.state[keyIndex] ^ in[k]);
        }

        // Saving x and y lets a message split across several calls produce the same output as a
        // single call.
        this.x = x;
        this.y = y;
        return result;
    }

}
