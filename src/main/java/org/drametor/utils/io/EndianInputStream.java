package org.drametor.utils.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Buffered file input that reads numbers little-endian, as dBase III and BMP files store them.
 */
public class EndianInputStream extends FilterInputStream {

    public EndianInputStream(File file) throws IOException {
        super(new BufferedInputStream(new FileInputStream(file)));
    }

    /**
     * Fills the array from the file.
     *
     * @return count of bytes read, -1 at the end of the file
     */
    public int read(byte[] b) throws IOException {
        int count = in.readNBytes(b, 0, b.length);
        return count == 0 && b.length > 0 ? -1 : count;
    }

    /**
     * Skips exactly n bytes.
     */
    public long skip(long n) throws IOException {
        in.skipNBytes(n);
        return n;
    }

    public int readUnsignedByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public short readShort() throws IOException {
        return (short) (readUnsignedByte() | readUnsignedByte() << 8);
    }

    public int readInt() throws IOException {
        return (readShort() & 0xFFFF) | readShort() << 16;
    }
}
