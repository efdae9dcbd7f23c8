/*
 * Checks that DumpObject.dump turns an object graph into lines of "name = (type)value". Strings
 * and dates are quoted and null shows as null; nested objects open as class headers in braces,
 * array elements appear as [index] entries, and each level adds two spaces. The PrintStream form
 * must print the same text.
 */
package org.drametor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DumpObjectTest {
    public static class Part {
        public String code;

        Part(String code) {
            this.code = code;
        }
    }

    public static class Item {
        public int id = 5;
        public int[] sizes = { 3, 4 };
        public Part[] parts = { new Part("A"), new Part("B") };
    }

    public static class Order {
        public long number = 42;
        public String name = "box";
        public String note;
        public BigDecimal price = new BigDecimal("2.50");
        public Date when = new Date(0);
        public Part main = new Part("M");
        public Item[] items = { new Item() };
    }

    @Test
    void dumpsFieldsIndentedByDepth() {
        String part = "class " + Part.class.getName() + " {";
        // Array fields such as sizes and items get no name line, only their [index] entries, and
        // an object after an index prefix gets its full indent again, hence "  [0]:   class". The
        // Date line is built from new Date(0) because its text follows the default time zone.
        String expected = String.join(System.lineSeparator(),
                "class " + Order.class.getName() + " {",
                "  number = (long)42",
                "  name = (String)\"box\"",
                "  note = (String)null",
                "  price = (BigDecimal)2.50",
                "  when = (java.util.Date)\"" + new Date(0) + "\"",
                "  " + part,
                "    code = (String)\"M\"",
                "  }",
                "  [0]:   class " + Item.class.getName() + " {",
                "    id = (int)5",
                "    [0]: (int)3",
                "    [1]: (int)4",
                "    [0]:     " + part,
                "      code = (String)\"A\"",
                "    }",
                "    [1]:     " + part,
                "      code = (String)\"B\"",
                "    }",
                "  }",
                "}", "");
        assertEquals(expected, DumpObject.dump(new Order()));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DumpObject.dump(new Order(), new PrintStream(bytes, true));
        assertEquals(expected, bytes.toString());
    }
}
