package org.drametor.utils.dbf;

import java.io.IOException;

import org.drametor.utils.io.EndianInputStream;

/**
 * Represents DBF-field
 */
public class DBFFieldDef {
    /**
     * Field name
     */
    public String fieldName;

    /**
     * Field type
     */
    public char fieldType;

    /**
     * Field start position in buffer
     */
    public int fieldStart;

    /**
     * Field length
     */
    public int fieldLen;

    /**
     * Number of decimal digits (for numeric fields)
     */
    public int fieldNumdec;

    public DBFFieldDef() {
    }

    public DBFFieldDef(String fieldname, char fieldtype, int fieldlen, int fieldnumdec) {
        fieldName = fieldname;
        fieldType = fieldtype;
        fieldLen = fieldlen;
        fieldNumdec = fieldnumdec;
    }

    public String toString() {
        return fieldName + " " + fieldType + " " + fieldLen + "." + fieldNumdec;
    }

    public void setup(int pos, EndianInputStream dFile) throws IOException {
        byte[] strbuf = new byte[11];
        // read field name as uppercased string
        dFile.read(strbuf);
        fieldName = new String(strbuf).trim().toUpperCase();
        // read data type
        fieldType = Character.toUpperCase((char) dFile.readUnsignedByte());
        fieldStart = pos;
        // proceed to field length (skip 4 bytes)
        dFile.skip(4);
        switch (fieldType) {
        case 'C':
        case 'D':
        case 'G':
        case 'L':
        case 'M':
            fieldLen = dFile.readUnsignedByte();
            fieldNumdec = dFile.readUnsignedByte();
            fieldNumdec = 0;
            break;
        case 'F':
        case 'N':
            fieldLen = dFile.readUnsignedByte();
            fieldNumdec = dFile.readUnsignedByte();
            break;
        default:
            throw new IOException("Unknown data type : " + fieldType);
        }
        // skip reserved 14 bytes
        dFile.skip(14);
    }
}
