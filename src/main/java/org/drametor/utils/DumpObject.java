/*
 * Prints an indented text dump of an object's public fields to a PrintStream, or returns the same
 * text as a String. The String form writes into an in-memory buffer through the stream form, and
 * both start the recursion with an empty indent. Arrays print one line per element, with
 * primitives shown inline and other elements recursed. Objects print a class block in which
 * primitive, String, BigDecimal and Date fields appear inline and other fields nest two spaces
 * deeper.
 */
package org.drametor.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;

public class DumpObject {
    public static void dump(Object obj, PrintStream out) {
        try {
            internalDump("", "MAIN", obj, out);
        } catch (IllegalAccessException ex) {
            // An access failure ends the dump early, and its text is printed after whatever lines
            // were already written.
            out.println(ex.toString());
        }
    }

    public static String dump(Object obj) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream dump = new PrintStream(os);
        dump(obj, dump);
        // Flushing before reading the buffer makes sure every byte written through the PrintStream
        // has reached os.
        dump.flush();
        return os.toString();
    }

    protected static void internalDump(String offset, String fieldName, Object obj, PrintStream out)
            throws IllegalAccessException {
        // A null value prints nothing, so a null nested field leaves no line; only String,
        // BigDecimal and Date fields print an explicit null.
        if (obj == null)
            return;
        Class objclass = obj.getClass();
        if (objclass.isArray()) {
            Class componentType = objclass.getComponentType();
            for (int i = 0; i < Array.getLength(obj); i++) {
                out.print(offset + "[" + i + "]: ");
                if (componentType.isPrimitive()) {
                    // For an int[] {4, 7}, this prints "[0]: (int)4" and "[1]: (int)7".
                    out.println("(" + componentType.getName() + ")" + Array.get(obj, i));
                    continue;
                }
                internalDump(offset, "array", Array.get(obj, i), out);
            }
            return;
        }
        out.println(offset + "class " + obj.getClass().getName() + " {");
        // getFields returns only public fields, inherited ones included.
        Field fields[] = obj.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            Class fieldType = fields[i].getType();
            if (fieldType.isPrimitive()) {
                out.println(offset + "  " + fields[i].getName() + " = (" + fieldType.getName() + ")"
                        + fields[i].get(obj));
                continue;
            }
            if (fieldType == String.class) {
                String o = (String) fields[i].get(obj);
                out.print(offset + "  " + fields[i].getName() + " = (String)");
                if (o == null) {
                    out.println("null");
                    continue;
                }
                out.println("\"" + o + "\"");
                continue;
            }
            if (fieldType == BigDecimal.class) {
                BigDecimal o = (BigDecimal) fields[i].get(obj);
                out.print(offset + "  " + fields[i].getName() + " = (BigDecimal)");
                if (o == null) {
                    out.println("null");
                    continue;
                }
                out.println(o);
                continue;
            }
            if (Date.class.isAssignableFrom(fieldType)) {
                Date o = (Date) fields[i].get(obj);
                out.print(offset + "  " + fields[i].getName() + " = (" + fieldType.getName() + ")");
                if (o == null) {
                    out.println("null");
                    continue;
                }
                out.println("\"" + o.toString() + "\"");
                continue;
            }
            // Any other reference type, including wrappers such as Integer, is expanded as a
            // nested block of its own public fields rather than printed as a value.
            internalDump(offset + "  ", fields[i].getName(), fields[i].get(obj), out);
        }

        out.println(offset + "}");
    }
}
