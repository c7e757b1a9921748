/*
 * Packs a width-by-height grid of flags into longs, one bit per cell in row-major order. setBit
 * keeps the word being written in wordBits and stores it only when another word is touched. Bits
 * should therefore be set in increasing index order, and close called before getBit reads the last
 * word.
 */
package com.brivorio.android.lepton;

public class AlphaBitMap {

    private long[] bitmap;
    private long wordBits = 0L;
    private int currWordIndex = 0;
    private int width;
    private int height;

    public AlphaBitMap(int width, int height) {
        this.width = width;
        this.height = height;
        bitmap = new long[width * height / 64 + 1];
    }

    public void setBit(int x, int y) {
        // Example: width 100, x 5, y 1 gives index 105, word 1, bit 41.
        int j = width * y + x;
        int bit = j & 63;
        int word = j >> 6;
        if (word != currWordIndex) {
            bitmap[currWordIndex] = wordBits;
            wordBits = 0L;
            currWordIndex = word;
        }
        wordBits |= (1L << bit);
    }

    public void close() {
        bitmap[currWordIndex] = wordBits;
    }

    public boolean getBit(int x, int y) {
        int j = width * y + x;
        int bit = j & 63;
        int word = j >> 6;
        return ((bitmap[word] & (1L << bit)) != 0L);
    }

    public void print() {
        for (int y = 0; y < height; y += 10) {
            for (int x = 0; x < width; x += 10) {
                System.out.print(getBit(x, y)?"1":"0");
            }
            System.out.println();
        }
    }
}
