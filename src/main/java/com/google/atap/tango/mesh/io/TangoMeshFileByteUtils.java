package com.google.atap.tango.mesh.io;

/**
 * Conversions between color channels stored as unsigned bytes (0..255) and as floats (0..1).
 */
public class TangoMeshFileByteUtils {
    /**
     * @param color Channel value from 0 to 1; values outside are clamped.
     * @return The channel as an unsigned byte.
     */
    public static byte convertFloatColorToUByte(float color) {
        // Rounds to the nearest step, so 0.5 gives 128, since 127.5 rounds up.
        int value = Math.round(color * 255f);
        // Clamps before the cast, so 1.2 gives 255 rather than a wrapped byte.
        return (byte) Math.max(0, Math.min(255, value));
    }

    /**
     * @param value Channel value as an unsigned byte.
     * @return The channel from 0 to 1.
     */
    public static float convertUByteToFloat(byte value) {
        // The mask drops sign extension, so byte -1 reads as 255 and gives 1.0.
        return (value & 0xFF) / 255f;
    }
}
