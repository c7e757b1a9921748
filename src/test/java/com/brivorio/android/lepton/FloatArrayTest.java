/*
 * Feeds FloatArray text in three chunks that split numbers, to check that a partial number carries
 * over and is parsed once it is complete.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FloatArrayTest {
    @Test
    public void numbersCutBetweenChunksAndPastCapacity() {
        // Capacity 2 but four numbers follow, so the array must grow.
        FloatArray a = new FloatArray("", 2);
        char[] text = "\n 0.5 1.2\t-3,4e".toCharArray();
        a.addCharacters(text, 0, 7);              // cuts "1.2" after "1."
        a.addCharacters(text, 7, text.length - 7);  // ends inside "4e1"
        a.addCharacters("1".toCharArray(), 0, 1);  // last number has no separator after it
        assertArrayEquals(new float[] {0.5f, 1.2f, -3f, 40f}, java.util.Arrays.copyOf(a.floats, 4), 0);
    }
}
