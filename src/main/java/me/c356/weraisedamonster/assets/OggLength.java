package me.c356.weraisedamonster.assets;

import java.io.IOException;
import java.io.InputStream;

/** Playback length of an Ogg Vorbis stream, read from its container. */
public final class OggLength {

    private OggLength() {}

    /**
     * Seconds from the last page's granule position (whose sample clock is the
     * identification header's rate), or -1 when the container cannot be read.
     */
    public static float seconds(InputStream in) throws IOException {
        return seconds(in.readAllBytes());
    }

    public static float seconds(byte[] bytes) {
        // OggS page 0, then the Vorbis identification header right behind it:
        // sample rate 4 bytes, little-endian, 12 bytes into the packet.
        if (bytes.length < 64 || bytes[0] != 'O' || bytes[1] != 'g' || bytes[2] != 'g' || bytes[3] != 'S') {
            return -1;
        }
        // Byte 26 of the page header is the segment count, and the segment table follows it. The
        // first packet therefore starts at 27 + segments.
        int segments = bytes[26] & 0xFF;
        int p = 27 + segments;
        if (p + 16 > bytes.length || bytes[p] != 1 || bytes[p + 1] != 'v' || bytes[p + 2] != 'o'
            || bytes[p + 3] != 'r' || bytes[p + 4] != 'b' || bytes[p + 5] != 'i' || bytes[p + 6] != 's') {
            return -1;
        }
        // The p + 16 bound above guarantees that bytes p+12..p+15 exist.
        long rate = le32(bytes, p + 12);
        if (rate <= 0) return -1;
        // The final page carries the end granule: scan for the page marker
        // from the tail (the CRC is not checked).
        for (int i = bytes.length - 27; i >= 0; i--) {
            if (bytes[i] == 'O' && bytes[i + 1] == 'g' && bytes[i + 2] == 'g' && bytes[i + 3] == 'S') {
                // The granule is a 64-bit little-endian value at header offset 6. Values with the
                // top bit set come out negative and fall to -1 below.
                long granule = le32(bytes, i + 6) | (le32(bytes, i + 10) << 32);
                // Example: granule 441000 at 44100 Hz gives 10 s.
                return granule > 0 ? (float) ((double) granule / rate) : -1;
            }
        }
        return -1;
    }

    static long le32(byte[] bytes, int offset) {
        // Masking with 0xFFL stops byte sign extension, so 0xFF reads as 255.
        return (bytes[offset] & 0xFFL) | ((bytes[offset + 1] & 0xFFL) << 8)
            | ((bytes[offset + 2] & 0xFFL) << 16) | ((bytes[offset + 3] & 0xFFL) << 24);
    }
}
