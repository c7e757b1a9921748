/*
 * Packs a byte array as a sequence of 2-byte units and unpacks that format again. Each unit that
 * equals one found 4, 8, ... or 64 units earlier is replaced by a short back-reference. compress
 * builds the stream in one pass, reserving keybits and reference bytes in the output before their
 * values are known and filling them in later. Three decoders read the same stream: one from a byte
 * array into a new array, one into a caller-supplied buffer and one from an InputStream. The two
 * that return arrays also compare every decoded unit against a caller-given expected array while
 * CHECK is on.
 */
package com.brivorio.android.lepton;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class CTFC {
    
    /**
     * Enables step-by-step tracing to standard output in compress and in the two array-returning
     * decoders.
     */
    private boolean LOG = false;
    /**
     * While true, the array and stream decoders compare each decoded 2-byte unit with the same
     * bytes of their expected array and return null on the first difference, so that array must be
     * at least as long as the output.
     */
    private boolean CHECK = true;

    /**
     * Output is an 8-byte header (0xad 0xad 0 step, then big-endian encoded length) followed by
     * groups of one keybits byte and up to 8 items. A keybits bit of 0 means two raw bytes follow;
     * 1 means a back-reference whose 4-bit distance is packed two per byte. A trailing odd byte of
     * data is not encoded.
     */
    public byte[] compress(byte[] data) {
        // Even byte count written to the header; with 5 input bytes this is 4, so decoding yields
        // 4 bytes.
        int dataLength = data.length & ~1;
        
        // Distance unit counted in 2-byte units: candidates lie 4, 8, ..., 64 units back, giving
        // reference values 1 to 16 whose value minus one fits a 4-bit nibble. The value goes into
        // the header so decoders use the same spacing.
        int step = 4;
        
        int n = data.length / 2;
        
        // The working buffer holds the all-raw case: per 8 units there is 1 keybits byte plus 16
        // data bytes, and the first keybits slot is always reserved.
        byte[] compr = new byte[data.length + data.length / 16 + 1];
        
        // i is the output position of the current group's keybits byte and ic the next free output
        // position; slot 0 is the first keybits byte, so writing starts at 1.
        int i = 0;
        int ic = 1;
        byte param = 0;
        int keybits = 0;
        int cnt = 0;
        // Position of the most recently reserved reference byte, or -1 while no reference has been
        // emitted.
        int refsIndex = -1;
        
        int r = 0;
        // True when a reference byte is reserved but holds only its low nibble and waits for the
        // next reference's high nibble.
        boolean refFoundPrev = false;
        for (int j = 0; j < n; ++j) {
            
            if (LOG)
                System.out.println("\nRead data " + 2 * j + ": " + hexByte(data[2 * j])
                        + " " + hexByte(data[2 * j + 1]));
            
            // Eight items fill a keybits byte, so it is stored in its reserved slot and a new slot
            // is reserved at ic ahead of the next group's items, because decoders read a group's
            // keybits before its items.
            if (cnt >= 8) {
                compr[i] = (byte) keybits;
                
                if (LOG)
                    System.out.println("***** " + i + ": keybits=" + hexByte(keybits));
                
                i = ic++;
                cnt = 0;
                keybits = 0;
            }
            
            // Scans back in steps of step units, nearest first, so the smallest matching distance
            // wins. Example: at j=20 with step 4 it tries k=16 (ref 1), 12 (ref 2), 8, 4, then 0
            // (ref 5), stopping at the first equal unit.
            int k = j - step;
            boolean refFound = false;
            int ref = 1;
            while (k >= 0) {
                // Caps the search at 64 units back, so ref never exceeds 16 and ref-1 fits in a
                // nibble.
                if ((j - k) > 64) {
                    break;
                }
                if (data[2 * k] == data[2 * j] && data[2 * k + 1] == data[2 * j + 1]) {
                    refFound = true;
                    break;
                }
                
                k -= step;
                ++ref;
            }
            
            if (!refFound) {
                if (LOG)
                    System.out
                            .println(ic + ": raw " + hexByte(data[2 * j]) + " " + hexByte(data[2 * j + 1]));
                
                compr[ic++] = data[2 * j];
                compr[ic++] = data[2 * j + 1];
                // Bit cnt stays clear for a raw item; decoders read two literal bytes for a 0 bit.
                keybits &= (1 << cnt) ^ 0xFFFFFFFF;
            } else {
                
                if (LOG)
                    System.out.println("refFound");
                
                r++;
                // References are packed two per byte. The first of a pair reserves a byte at ic,
                // in stream order among the items, so a decoder meets it exactly when it reaches
                // that reference. The second, possibly after raw items or whole groups, takes the
                // high nibble and uses no new byte. Example: refs 3 then 5 give param 0x02, then
                // 0x42.
                if (!refFoundPrev) {
                    refFoundPrev = true;
                    refsIndex = ic++;
                    param = (byte) (ref - 1);
                    
                    if (LOG)
                        System.out.println(refsIndex + ": kept ref " + hexByte(param));
                } else {
                    refFoundPrev = false;
                    param = (byte) (((ref - 1) << 4) | param);
                    
                    if (LOG)
                        System.out.println(refsIndex + ": stored ref " + hexByte(param));
                    
                    // The pair is complete, so the reserved byte gets its final value.
                    compr[refsIndex] = param;
                }
                if (cnt >= 0) {
                    keybits |= 1 << cnt;
                }
            }
            
            ++cnt;
        }
        // Stores the last, partly filled keybits byte; bits above the items used are never read
        // because decoders stop once the recorded length is reached. When the input has no full
        // unit, nothing is stored and slot 0 keeps its zero.
        if (cnt > 0) {
            if (refFoundPrev) {
                keybits |= 1 << cnt;
            }
            
            compr[i] = (byte) keybits;
            
            if (LOG)
                System.out.println(i + ": final keybits=" + hexByte(keybits));
        }
        
        // If the stream ended after the first reference of a pair, its byte holds only the low
        // nibble and is written here; otherwise this repeats the write of the completed pair byte.
        if (refsIndex >= 0)
            compr[refsIndex] = param;
        
        if (LOG)
            System.out.println(refsIndex + ": final stored ref " + hexByte(param));
        
        // Result is the 8-byte header plus the ic bytes actually used of the oversized working
        // buffer.
        byte[] compressed = new byte[8 + ic];
        compressed[0] = (byte) 0xad;
        compressed[1] = (byte) 0xad;
        compressed[2] = 0;
        compressed[3] = (byte) step;
        // Length is stored big-endian; 1000 becomes 00 00 03 e8.
        compressed[4] = (byte) (dataLength >> 24);
        compressed[5] = (byte) (dataLength >> 16);
        compressed[6] = (byte) (dataLength >> 8);
        compressed[7] = (byte) dataLength;
        System.arraycopy(compr, 0, compressed, 8, ic);
        
        System.out.println("Compressed CTFC compressed.length=" + compressed.length);
        
        return compressed;
    }
    
    /**
     * Decodes a compress stream into a new array. The expected array is read unconditionally, so
     * it must be non-null, and while CHECK is on it must cover the whole output. Returns null on a
     * wrong first magic byte, on any structural inconsistency or on a CHECK mismatch; only data[0]
     * of the magic is tested.
     */
    public byte[] decompress(byte[] data, byte[] uncompressed) {
        
        // Times and prints how long a plain copy of the expected array takes.
        double t1 = Lepton.getTime();
        byte[] test = new byte[uncompressed.length];
        int N = uncompressed.length;
        System.arraycopy(uncompressed, 0, test, 0, N);
        System.out.println("Just copy time=" + (Lepton.getTime() - t1));
        
        byte[] decoded = null;
        
        if (data.length < 8 || data[0] != (byte) 0xad) {
            System.err.println("Wrong magic number!");
            return null;
        }
        
        // Read as a signed byte; a zero or negative step makes every reference land at or after i,
        // which is rejected below.
        int step = data[3];
        int dataLength = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16)
                | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        
        System.out.println("decompress " + dataLength + " bytes step=" + step);
        
        // Rejects a negative length or one above 16 output bytes per compressed byte before
        // allocating; the product is computed as long so a large input cannot overflow it.
        if (dataLength < 0 || dataLength > (long) (data.length - 8) * 16) {
            System.err.println("Corrupt compressed data!");
            return null;
        }
        
        byte[] decompressed = new byte[dataLength];
        
        int ic = 8;
        int i = 0;
        int param01 = 0;
        boolean param2 = false;
        int cnt = 0;
        // flag walks 1, 2, ..., 128 over a group's items; starting at 256 and returning to 256
        // after the eighth item forces a fresh keybits byte to be read.
        int flag = 256;
        while (i < dataLength) {
            if (flag == 256) {
                flag = 1;
                if (ic >= data.length) {
                    System.err.println("Corrupt compressed data!");
                    return null;
                }
                // Sign extension of the byte is harmless because flag only tests bits 0 to 7.
                cnt = data[ic++];
                if (LOG)
                    System.out.println("\n***** Read keybits " + (ic - 8 - 1) + ": " + hexByte(cnt));
            }
            // Every item yields two bytes, so an odd or exhausted length means corrupt input
            // rather than short output.
            if (i + 2 > dataLength) {
                System.err.println("Corrupt compressed data!");
                return null;
            }
            if ((cnt & flag) == 0) {
                if (ic + 2 > data.length) {
                    System.err.println("Corrupt compressed data!");
                    return null;
                }
                
                if (LOG)
                    System.out.println("\nWrite data " + i + ": " + hexByte(data[ic - 8]) + " " + hexByte(data[ic - 8 + 1]));
                
                decompressed[i++] = data[ic++];
                decompressed[i++] = data[ic++];

                if (CHECK && (decompressed[i - 2] != uncompressed[i - 2] || decompressed[i - 1] != uncompressed[i - 1])) {
                    System.out.println("Error " + (i - 2) + ": "
                            + hexByte(decompressed[i - 2]) + " " + hexByte(decompressed[i - 1]) + "   "
                            + hexByte(uncompressed[i - 2]) + " " + hexByte(uncompressed[i - 1]));
                    return null;
                }

            } else {
                int param;
                // The first reference of a pair consumes a byte and uses its low nibble; the next
                // reuses the saved byte's high nibble. Masking with 0xF undoes sign extension.
                // Example: byte 0x42 gives 3, then 5.
                if (!param2) {
                    param2 = true;
                    if (ic >= data.length) {
                        System.err.println("Corrupt compressed data!");
                        return null;
                    }
                    param = data[ic++];
                    param01 = param;
                    param = (param & 0xF) + 1;
                    
                    if (LOG)
                        System.out.println("\nRead refByte " + (ic - 8 - 1) + ": " + hexByte(param01));
                    
                } else {
                    param2 = false;
                    param = ((param01 >> 4) & 0xF) + 1;
                }
                
                // Converts the reference to a byte offset of param times step units, two bytes
                // each. Example: i=100, param 3, step 4 gives refi = 100 - 24 = 76.
                int refi = i - ((param * step) << 1);
                // refi >= i catches a step of zero or below; refi < 0 catches a distance reaching
                // before the start of the output.
                if (refi < 0 || refi >= i) {
                    System.err.println("Corrupt compressed data!");
                    return null;
                }
                
                if (LOG)
                    System.out.println("\nRead ref=" + param + " refIndex= " + refi);
                
                if (LOG)
                    System.out.println("\nWrite data " + i + ": " + hexByte(decompressed[refi]) + " " + hexByte(decompressed[refi + 1]));
                
                decompressed[i++] = decompressed[refi];
                decompressed[i++] = decompressed[refi + 1];

                if (CHECK && (decompressed[i - 2] != uncompressed[i - 2] || decompressed[i - 1] != uncompressed[i - 1])) {
                    System.out.println("Error " + (i - 2) + ": "
                            + hexByte(decompressed[i - 2]) + " " + hexByte(decompressed[i - 1]) + "   "
                            + hexByte(uncompressed[i - 2]) + " " + hexByte(uncompressed[i - 1]));
                    return null;
                }
            }
            flag <<= 1;
        }
        
        // i equals dataLength here, since every item adds exactly two bytes and the length check
        // prevents overshoot.
        decoded = new byte[i];
        System.arraycopy(decompressed, 0, decoded, 0, i);
        
        return decoded;
    }
    
    /**
     * Decodes into a caller-owned buffer without comparing against expected data. Returns the byte
     * count written, or 0 on a wrong first magic byte or corrupt input; bytes written before an
     * error stay in the buffer.
     */
    public int decompressInPlace(byte[] data, byte[] decompressed) {
        int dataLength = 0;
        if (data.length < 8 || data[0] != (byte) 0xad)
            System.err.println("Wrong magic number!");
        else {
            int step = data[3];
            dataLength = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16)
                    | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
            // The buffer must hold the whole output; no ratio check is needed because nothing is
            // allocated here.
            if (dataLength < 0 || dataLength > decompressed.length) {
                System.err.println("Corrupt compressed data!");
                return 0;
            }
            int ic = 8;
            int i = 0;
            int param01 = 0;
            boolean param2 = false;
            int cnt = 0;
            int flag = 256;
            while (i < dataLength) {
                if (flag == 256) {
                    flag = 1;
                    if (ic >= data.length) {
                        System.err.println("Corrupt compressed data!");
                        return 0;
                    }
                    cnt = data[ic++];
                }
                if (i + 2 > dataLength) {
                    System.err.println("Corrupt compressed data!");
                    return 0;
                }
                if ((cnt & flag) == 0) {
                    if (ic + 2 > data.length) {
                        System.err.println("Corrupt compressed data!");
                        return 0;
                    }
                    decompressed[i++] = data[ic++];
                    decompressed[i++] = data[ic++];
                } else {
                    int param;
                    if (!param2) {
                        param2 = true;
                        if (ic >= data.length) {
                            System.err.println("Corrupt compressed data!");
                            return 0;
                        }
                        param = data[ic++];
                        param01 = param;
                        param = (param & 0xF) + 1;
                        
                    } else {
                        param2 = false;
                        param = ((param01 >> 4) & 0xF) + 1;
                    }
                    int refi = i - ((param * step) << 1);
                    if (refi < 0 || refi >= i) {
                        System.err.println("Corrupt compressed data!");
                        return 0;
                    }
                    decompressed[i++] = decompressed[refi];
                    decompressed[i++] = decompressed[refi + 1];
                }
                flag <<= 1;
            }
        }
        return dataLength;
    }

    /**
     * Same decoding as the array version, reading one byte at a time. A stream that ends early
     * raises EOFException from readByte instead of returning null. Only the first magic byte is
     * checked, and the next two bytes are skipped without an end-of-stream check.
     */
    public byte[] decompress(InputStream data, byte[] uncompressed) throws IOException {
        byte[] decoded = null;
        
        if (data.read() != 0xad) {
            System.err.println("Wrong magic number!");
            return null;
        }
        
        data.read();
        data.read();
        // Unlike in the array decoder, step is read as 0 to 255 and is never negative.
        int step  = readByte(data);
        int len_0 = readByte(data);
        int len_1 = readByte(data);
        int len_2 = readByte(data);
        int len_3 = readByte(data);
        int dataLength = ((len_0 & 0xFF) << 24) | ((len_1 & 0xFF) << 16)
                | ((len_2 & 0xFF) << 8) | (len_3 & 0xFF);
        
        System.out.println("decompress " + dataLength + " bytes step=" + step);
        
        // The length is the only size check possible here, because the stream's size is unknown.
        if (dataLength < 0) {
            System.err.println("Corrupt compressed data!");
            return null;
        }
        
        // Starts at no more than 65536 bytes and grows as units arrive, so a corrupt large length
        // cannot force a big allocation before data backs it.
        byte[] decompressed = new byte[Math.min(dataLength, 1 << 16)];
        
        int i = 0;
        boolean param2 = false;
        int param01 = 0;
        int cnt = 0;
        int flag = 256;
        while (i < dataLength) {
            if (flag == 256) {
                flag = 1;
                cnt = readByte(data);
            }
            if (i + 2 > dataLength) {
                System.err.println("Corrupt compressed data!");
                return null;
            }
            if (i + 2 > decompressed.length)
                decompressed = Arrays.copyOf(decompressed, (int) Math.min(dataLength, 2L * decompressed.length + 2));
            if ((cnt & flag) == 0) {
                decompressed[i++] = (byte) readByte(data);
                decompressed[i++] = (byte) readByte(data);

                if (CHECK && (decompressed[i - 2] != uncompressed[i - 2] || decompressed[i - 1] != uncompressed[i - 1])) {
                    System.out.println("Error " + (i - 2) + ": "
                            + hexByte(decompressed[i - 2]) + " " + hexByte(decompressed[i - 1]) + "   "
                            + hexByte(uncompressed[i - 2]) + " " + hexByte(uncompressed[i - 1]));
                    return null;
                }

            } else {
                int param;
                if (!param2) {
                    param2 = true;
                    // The cast sign-extends as the array decoder does; the nibble masks make the
                    // sign irrelevant.
                    param = (byte) readByte(data);
                    param01 = param;
                    param = (param & 0xF) + 1;
                } else {
                    param2 = false;
                    param = ((param01 >> 4) & 0xF) + 1;
                }
                
                int refi = i - ((param * step) << 1);
                if (refi < 0 || refi >= i) {
                    System.err.println("Corrupt compressed data!");
                    return null;
                }
                
                if (LOG)
                    System.out.println("\nRead ref=" + param + " refIndex= " + refi);
                
                if (LOG)
                    System.out.println("\nWrite data " + i + ": " + hexByte(decompressed[refi]) + " " + hexByte(decompressed[refi + 1]));
                
                decompressed[i++] = decompressed[refi];
                decompressed[i++] = decompressed[refi + 1];
                if (CHECK && (decompressed[i - 2] != uncompressed[i - 2] || decompressed[i - 1] != uncompressed[i - 1])) {
                    System.out.println("Error " + (i - 2) + ": "
                            + hexByte(decompressed[i - 2]) + " " + hexByte(decompressed[i - 1]) + "   "
                            + hexByte(uncompressed[i - 2]) + " " + hexByte(uncompressed[i - 1]));
                    return null;
                }
            }
            flag <<= 1;
        }
        
        decoded = new byte[i];
        System.arraycopy(decompressed, 0, decoded, 0, i);
        
        return decoded;
    }
    
    /**
     * Returns the next byte as 0 to 255 and turns end of stream into EOFException, so callers need
     * no -1 checks.
     */
    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException("Unexpected end of compressed data");
        return b;
    }
    
    /**
     * Formats the low 8 bits as 0x plus two lowercase hex digits; 5 gives 0x05 and -1 gives 0xff.
     */
    private String hexByte(int n) {

        String hex = "00000000" + Integer.toHexString(n & 0xFF);
        return "0x" + hex.substring(hex.length() - 2);
    }
    
}
