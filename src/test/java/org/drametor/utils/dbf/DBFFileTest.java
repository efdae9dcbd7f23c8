/*
 * Checks DBFFile on a table from another writer, on a round trip through saveTo, and on refusals.
 * A read table starts at its first record, and next moves on, returning false past the last.
 * Values come back by field type: C as text padded to the field width, N as Integer for whole
 * values, F as Double; field names match in any case.
 */
package org.drametor.utils.dbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBFFileTest {

    @Test
    void readsTableOfStandardWriter() throws Exception {
        // fruit.dbf was written by python3-dbf: dBase III, Cp1251
        DBFFile table = new DBFFile(Path.of(getClass().getResource("fruit.dbf").toURI()).toString(), "Cp1251");
        assertEquals("[NAME C 10.0, QTY N 5.0, PRICE F 8.2]", Arrays.toString(table.getFields()));
        assertEquals(2, table.getRecordCount());
        assertEquals("Apple     ", table.get(0));
        assertEquals(42, table.get("qty"));
        assertEquals(1.5, table.get("PRICE"));
        assertTrue(table.next());
        assertEquals("Груша     ", table.get("NAME"));
        assertEquals(7, table.get(1));
        assertEquals(12.25, table.get(2));
        assertFalse(table.next());
        // A field name the table lacks throws IOException rather than returning null.
        assertThrows(IOException.class, () -> table.get("WEIGHT"));
    }

    @Test
    void savedTableReadsBack(@TempDir Path dir) throws Exception {
        DBFFile table = new DBFFile("Cp1251", new DBFFieldDef[] { new DBFFieldDef("NAME", 'C', 6, 0),
                new DBFFieldDef("QTY", 'N', 4, 0), new DBFFieldDef("PRICE", 'F', 7, 2) });
        table.addRecord();
        table.set(0, "Мёд");
        table.set("qty", 3);
        table.set("PRICE", 9.75);
        table.addRecord();
        table.set("NAME", "Tea");
        table.set(1, 120);
        table.set(2, 0.5);
        table.addRecord();
        // QTY is N with no decimals, yet 2.5 stored there reads back as the Double 2.5.
        table.set("QTY", 2.5);
        // null is stored and read back as null.
        table.set("PRICE", null);
        String file = dir.resolve("out.dbf").toString();
        table.saveTo(file);

        DBFFile read = new DBFFile(file, "Cp1251");
        assertEquals("[NAME C 6.0, QTY N 4.0, PRICE F 7.2]", Arrays.toString(read.getFields()));
        assertEquals(3, read.getRecordCount());
        // Cp1251 has one byte per letter, so three letters are padded with three spaces to width
        // 6.
        assertEquals("Мёд   ", read.get(0));
        assertEquals(3, read.get(1));
        assertEquals(9.75, read.get(2));
        read.next();
        assertEquals("Tea   ", read.get("NAME"));
        assertEquals(120, read.get("QTY"));
        assertEquals(0.5, read.get("PRICE"));
        read.next();
        assertEquals(2.5, read.get("QTY"));
        assertNull(read.get("PRICE"));
    }

    @Test
    void rejectsWhatDoesNotFit() throws Exception {
        // Eleven characters: dBase III names hold at most ten, the eleventh header byte ending the
        // name.
        assertThrows(IOException.class,
                () -> new DBFFile("Cp1251", new DBFFieldDef[] { new DBFFieldDef("DESCRIPTION", 'C', 8, 0) }));
        DBFFile table = new DBFFile("UTF-8", new DBFFieldDef[] { new DBFFieldDef("NAME", 'C', 3, 0) });
        table.addRecord();
        // Lengths are checked in encoded bytes: four bytes do not fit a width of 3.
        assertThrows(IOException.class, () -> table.set(0, "Pear"));
        assertThrows(IOException.class, () -> table.set(0, "Мёд")); // 3 characters, 6 bytes
        assertThrows(IOException.class, () -> table.set("COLOR", "red"));
    }
}
