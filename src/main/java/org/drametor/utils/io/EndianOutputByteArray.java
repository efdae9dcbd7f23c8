/*
 * Collects bytes in memory and writes 16- and 32-bit numbers in the byte order chosen at
 * construction. setBigEndian switches the order for later writes, and getBytes returns everything
 * written so far.
 */
package org.drametor.utils.io;

import java.io.ByteArrayOutputStream;

/**
 * Growing byte array that numbers are written to little-endian or big-endian.
 */
public class EndianOutputByteArray {
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    private boolean littleEndian;

    public EndianOutputByteArray(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    public void setBigEndian() {
        littleEndian = false;
    }

    public void writeByte(int b) {
        out.write(b);
    }

    public void writeShort(int v) {
        writeNumber(v, 2);
    }

    public void writeInt(int v) {
        writeNumber(v, 4);
    }

    private void writeNumber(int v, int size) {
        for (int i = 0; i < size; i++) {
            // Shifts by 8 bits per byte index, low byte first when little-endian;
            // ByteArrayOutputStream.write keeps only the low 8 bits. For example,
            // writeShort(0x1234) gives 34 12 little-endian and 12 34 big-endian.
            out.write(v >> 8 * (littleEndian ? i : size - 1 - i));
        }
    }

    /**
     * Writes count zero bytes.
     */
    public void skipBytes(int count) {
        write(new byte[count]);
    }

    /**
     * Writes the string's bytes, then one 0 byte.
     */
    public void writeString0(String s) {
        write(s.getBytes());
        out.write(0);
    }

    public void write(byte[] b) {
        out.write(b, 0, b.length);
    }

    public byte[] getBytes() {
        return out.toByteArray();
    }
}
