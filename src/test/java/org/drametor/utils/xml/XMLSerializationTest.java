/*
 * Checks XMLSerialization against the demo classes. Objects written under a root element must read
 * back equal, and hand-written XML must fill fields from attributes as well as from child
 * elements. Writing or reading must fail where no field or type matches.
 */
package org.drametor.utils.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.drametor.utils.xml.demo.Catalog;
import org.drametor.utils.xml.demo.Item;
import org.drametor.utils.xml.demo.Mark;
import org.drametor.utils.xml.demo.Part;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class XMLSerializationTest {
    /**
     * Element names are looked up as classes in this package, so the root Catalog reads into
     * demo.Catalog.
     */
    private final XMLSerialization xml = new XMLSerialization("org.drametor.utils.xml.demo");

    private static Part part(String code, int qty) {
        Part part = new Part();
        part.code = code;
        part.qty = qty;
        return part;
    }

    private Catalog read(String text) throws Exception {
        return (Catalog) xml.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "Catalog");
    }

    private static void assertPart(String code, int qty, Part part) {
        assertEquals(code, part.code);
        assertEquals(qty, part.qty);
    }

    @Test
    void restoresWhatItWrites(@TempDir Path dir) throws Exception {
        Item bolt = new Item();
        bolt.id = 1;
        // Beyond int range, checking that a long field is written and read whole.
        bolt.size = 5_000_000_000L;
        bolt.name = "bolt";
        bolt.part = part("P", 9);
        bolt.parts = new Part[] { part("A", 2), part("B", 3) };
        bolt.tags = new String[] { "steel", "M5" };
        Item nut = new Item();
        nut.id = 2;
        nut.part = part("N", 1);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written once to memory and once to a file, so both read overloads, by stream and by
        // path, get the same checks.
        xml.write(new Object[] { bolt, nut }, "Catalog", bytes);
        String file = dir.resolve("catalog.xml").toString();
        try (OutputStream out = new FileOutputStream(file)) {
            xml.write(new Object[] { bolt, nut }, "Catalog", out);
        }
        Catalog[] restored = { read(bytes.toString(StandardCharsets.UTF_8)), (Catalog) xml.read(file, "Catalog") };
        for (Catalog catalog : restored) {
            // The written objects fill Catalog.Item, the array field named like their class.
            assertEquals(2, catalog.Item.length);
            Item first = catalog.Item[0];
            assertEquals(1, first.id);
            assertEquals(5_000_000_000L, first.size);
            assertEquals("bolt", first.name);
            assertPart("P", 9, first.part);
            assertEquals(2, first.parts.length);
            assertPart("A", 2, first.parts[0]);
            assertPart("B", 3, first.parts[1]);
            assertArrayEquals(new String[] { "steel", "M5" }, first.tags);
            Item second = catalog.Item[1];
            assertEquals(2, second.id);
            // Fields left null on nut come back null, not as empty values.
            assertNull(second.name);
            assertPart("N", 1, second.part);
            assertNull(second.parts);
        }
    }

    @Test
    void readsHandWrittenXmlWithAttributes() throws Exception {
        // Attributes fill fields just as child elements do. The comment is skipped and padded text
        // is trimmed; 0x10 reads as hex 16 and 010 as octal 8. A missing qty stays 0, and repeated
        // parts elements are gathered into one array.
        Catalog catalog = read("<Catalog>\n  <!-- by hand -->\n  <title> Spring </title>\n"
                + "  <Item id=\"0x10\" size=\"010\" name=\"bolt\"><part code=\"A\" qty=\"3\"/></Item>\n"
                + "  <Item id=\"2\"><parts code=\"B\"/><parts code=\"C\" qty=\"4\"/></Item>\n"
                + "  <Mark kind=\"7\"/>\n</Catalog>");
        assertEquals("Spring", catalog.title);
        assertEquals(16, catalog.Item[0].id);
        assertEquals(8, catalog.Item[0].size);
        assertEquals("bolt", catalog.Item[0].name);
        assertPart("A", 3, catalog.Item[0].part);
        assertPart("B", 0, catalog.Item[1].parts[0]);
        assertPart("C", 4, catalog.Item[1].parts[1]);
        assertEquals(7, catalog.Mark.kind);
    }

    @Test
    void refusesWhatItCannotMap() {
        // Mark's only field is a short, which write does not take.
        assertThrows(IOException.class,
                () -> xml.write(new Object[] { new Mark() }, "Catalog", new ByteArrayOutputStream()));
        // An element with no field of its name throws NoSuchFieldException.
        assertThrows(NoSuchFieldException.class, () -> read("<Catalog><colour>red</colour></Catalog>"));
        // A DOCTYPE declaring an entity is refused by the parser instead of read.
        assertThrows(SAXException.class, () -> read("<!DOCTYPE Catalog [<!ENTITY x \"y\">]><Catalog/>"));
    }
}
