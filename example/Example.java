/*
 * Copies the dBase table named in the first argument into a new table with the same fields,
 * reading it with the charset in the second argument. It prints each field and record on the way
 * and saves the copy beside the original. Then it turns the BMP in the third argument into a Palm
 * bitmap file, dumps the first field definition, and round-trips a Note through XML.
 */
package example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.drametor.utils.DumpObject;
import org.drametor.utils.dbf.DBFFieldDef;
import org.drametor.utils.dbf.DBFFile;
import org.drametor.utils.palm.PalmBitmap;
import org.drametor.utils.xml.XMLSerialization;

/**
 * Usage: Example table.dbf charset picture.bmp
 */
public class Example {
    public static void main(String[] args) throws Exception {
        DBFFile table = new DBFFile(args[0], args[1]);
        DBFFieldDef[] fields = table.getFields();
        for (int i = 0; i < fields.length; i++) {
            System.out.println("field " + fields[i]);
        }
        DBFFile copy = new DBFFile(args[1], fields);
        // get reads the current record, and next, in the update clause, moves on once it is
        // copied; the record count, not next's result, ends the loop.
        for (int r = 0; r < table.getRecordCount(); r++, table.next()) {
            // Each set fills the record just added, so addRecord has to come first.
            copy.addRecord();
            StringBuffer line = new StringBuffer("record " + r + ":");
            for (int i = 0; i < fields.length; i++) {
                Object value = table.get(i);
                line.append(" [").append(value).append("]");
                copy.set(fields[i].fieldName, value);
            }
            System.out.println(line);
        }
        copy.saveTo(args[0] + ".copy.dbf");
        System.out.println("table copied to " + args[0] + ".copy.dbf");

        PalmBitmap bitmap = new PalmBitmap(new File(args[2]));
        bitmap.mirror();
        bitmap.pack();
        try (OutputStream out = new FileOutputStream(args[2] + ".palm")) {
            out.write(bitmap.getAsBitmapType());
        }
        System.out.println("Palm bitmap (compression " + bitmap.compressed + ") written to " + args[2] + ".palm");

        // fields[0] throws if the table has no fields.
        System.out.print(DumpObject.dump(fields[0]));

        Note note = new Note();
        note.text = "first field: " + fields[0].fieldName;
        note.count = fields.length;
        XMLSerialization xml = new XMLSerialization("example");
        try (OutputStream out = new FileOutputStream(args[0] + ".xml")) {
            xml.write(new Object[] { note }, "Notes", out);
        }
        Notes restored = (Notes) xml.read(args[0] + ".xml", "Notes");
        System.out.println("restored from XML: " + restored.Note[0].text + ", count " + restored.Note[0].count);
    }
}
