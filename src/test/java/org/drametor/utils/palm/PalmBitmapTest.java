/*
 * Builds small BMP files through ImageIO and runs them through PalmBitmap. The tests check the
 * Palm header fields and that mirror leaves rows top to bottom in data. They check that pack's RLE
 * or ScanLine output unpacks back to the raw bytes, that a second pack changes nothing, and that
 * data no scheme shrinks stays uncompressed. They also check that zeroed optional BMP header
 * fields change nothing, and which files are refused with which message.
 */
package org.drametor.utils.palm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PalmBitmapTest {
    @TempDir
    Path dir;

    /** Writes an indexed BMP of the given depth (1 to 8) or a 24-bit one, pixel(x, y) giving each index. */
    private File bmp(int width, int height, int bits, IntBinaryOperator pixel) throws IOException {
        BufferedImage image;
        // Depths above 8 give a 24-bit RGB image with no palette, which PalmBitmap refuses.
        if (bits > 8) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        } else {
            // An evenly spaced gray palette of 2^bits entries: for depth 4, i * 255 / 15 gives 0,
            // 17, ..., 255.
            byte[] gray = new byte[1 << bits];
            for (int i = 0; i < gray.length; i++) {
                gray[i] = (byte) (i * 255 / (gray.length - 1));
            }
            image = new BufferedImage(width, height, bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED
                    : BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(bits, gray.length, gray, gray, gray));
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The sample is the palette index itself, so pixel returns indices.
                image.getRaster().setSample(x, y, 0, pixel.applyAsInt(x, y));
            }
        }
        // Depth and width in the name keep the two pictures of one test in separate files.
        File file = dir.resolve("picture" + bits + "_" + width + ".bmp").toFile();
        ImageIO.write(image, "bmp", file);
        return file;
    }

    /** Unpacks RLE (count, value) pairs, or ScanLine rows of masks and changed bytes. */
    private static byte[] unpack(PalmBitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] packed = bitmap.data;
        int pos = 0;
        if (bitmap.compressed == PalmBitmap.COMPRESSION_RLE) {
            for (; pos < packed.length; pos += 2) {
                for (int i = 0; i < (packed[pos] & 0xFF); i++) {
                    out.write(packed[pos + 1]);
                }
            }
            return out.toByteArray();
        }
        // In ScanLine rows, a mask comes before each group of up to 8 bytes, its high bit flagging
        // the group's first byte, and only flagged bytes follow. The row array is reused, so
        // unflagged bytes keep the value from the row above, zero on the first row; mask 0xA0
        // brings bytes 0 and 2.
        byte[] row = new byte[bitmap.getLineSize()];
        for (int line = 0; line < bitmap.height; line++) {
            int mask = 0;
            for (int i = 0; i < row.length; i++) {
                if (i % 8 == 0) {
                    mask = packed[pos++] & 0xFF;
                }
                if ((mask & 0x80 >> i % 8) != 0) {
                    row[i] = packed[pos++];
                }
            }
            out.write(row, 0, row.length);
        }
        // pos + pos % 2 rounds up to even, for example 13 to 14.
        assertEquals(packed.length, pos + pos % 2); // padded to an even length
        return out.toByteArray();
    }

    @Test
    void turnsBmpIntoPalmBitmap() throws Exception {
        // depth 4, 10 pixels wide: 5 bytes of pixels and 3 of padding a row, one colour a row
        PalmBitmap bitmap = new PalmBitmap(bmp(10, 6, 4, (x, y) -> y));
        bitmap.mirror();
        bitmap.pack();
        byte[] palm = bitmap.getAsBitmapType();
        // ByteBuffer reads big-endian by default, the order the header is checked in.
        ByteBuffer header = ByteBuffer.wrap(palm);
        assertEquals(10, header.getShort(0));
        assertEquals(6, header.getShort(2));
        assertEquals(8, header.getShort(4)); // rowBytes
        assertEquals((short) 0x8000, header.getShort(6)); // flags: compressed
        assertEquals(4, palm[8]); // pixel size
        assertEquals(1, palm[13]); // compression type: RLE
        assertEquals(palm.length - 16, header.getShort(16)); // compressed size, its own 2 bytes included
        assertEquals(bitmap.getStoredSize(), palm.length);
    }

    @Test
    void packsWholeRows() throws Exception {
        // 30 pixels wide, 32 bytes a row: long runs
        PalmBitmap runs = new PalmBitmap(bmp(30, 4, 8, (x, y) -> x < 15 ? y : 200));
        // 10 pixels wide, 12 bytes a row: each row repeats the row above
        PalmBitmap rows = new PalmBitmap(bmp(10, 8, 8, (x, y) -> x * 7));
        // runs gets RLE for its long runs; rows gets ScanLine because each row after the first
        // needs only its mask bytes.
        for (PalmBitmap bitmap : new PalmBitmap[] { runs, rows }) {
            bitmap.mirror();
            byte[] raw = bitmap.data;
            bitmap.pack();
            assertArrayEquals(raw, unpack(bitmap));
            bitmap.pack(); // already packed: left as it is
            assertArrayEquals(raw, unpack(bitmap));
        }
        assertEquals(PalmBitmap.COMPRESSION_RLE, runs.compressed);
        assertEquals(PalmBitmap.COMPRESSION_SCANLINE, rows.compressed);
    }

    @Test
    void mirrorsRowsAndKeepsDataThatPackingCannotShrink() throws Exception {
        // Each byte differs from its neighbours and from the byte above, so RLE would need 16
        // bytes a row and ScanLine about 9, both above the raw 8.
        PalmBitmap bitmap = new PalmBitmap(bmp(8, 3, 8, (x, y) -> x * 31 + y * 7));
        bitmap.mirror();
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 8; x++) {
                // The cast wraps values above 127: x 7, y 2 gives 231, which is byte -25.
                assertEquals((byte) (x * 31 + y * 7), bitmap.data[y * 8 + x]);
            }
        }
        byte[] raw = bitmap.data;
        bitmap.pack();
        assertEquals(PalmBitmap.COMPRESSION_NONE, bitmap.compressed);
        assertArrayEquals(raw, bitmap.data);
    }

    @Test
    void readsBmpWithZeroImageSizeAndImportantColours() throws Exception {
        File file = bmp(10, 2, 4, (x, y) -> x + y);
        byte[] expected = new PalmBitmap(file).data;
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Offsets 34 and 50 are the info header's image size and important-colour count, both of
        // which BMP allows to be 0; reading must still give the same pixels.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(34, 0).putInt(50, 0);
        Files.write(file.toPath(), bytes);
        assertArrayEquals(expected, new PalmBitmap(file).data);
    }

    @Test
    void rejectsWhatItCannotRead() throws Exception {
        File text = dir.resolve("text.bmp").toFile();
        Files.writeString(text.toPath(), "plain text, not a bitmap");
        assertEquals("Not a BMP file", assertThrows(IOException.class, () -> new PalmBitmap(text)).getMessage());

        File header = bmp(4, 2, 8, (x, y) -> 0);
        byte[] bytes = Files.readAllBytes(header.toPath());
        // Byte 14 is the low byte of the info header's size, right after the 14-byte file header.
        bytes[14] = 108; // the size of a version 4 info header
        Files.write(header.toPath(), bytes);
        assertEquals("BMP: Bad header size: 108 instead 40",
                assertThrows(IOException.class, () -> new PalmBitmap(header)).getMessage());

        File deep = bmp(4, 2, 24, (x, y) -> 0);
        assertEquals("BMP: Too big color depth: 24",
                assertThrows(IOException.class, () -> new PalmBitmap(deep)).getMessage());
    }
}
