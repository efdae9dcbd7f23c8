package org.drametor.utils.dbf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.drametor.utils.io.EndianInputStream;
import org.drametor.utils.io.EndianOutputByteArray;

public class DBFFile {
    String charsetName;
    List<byte[]> records;
    protected DBFFieldDef fielddef[];
    // current record pointer
    int currentRec;

    // record size
    int recSize;

    public DBFFile(String file, String charsetName) throws IOException {
        this.charsetName = charsetName;
        records = new ArrayList<>();
        try (EndianInputStream in = new EndianInputStream(new File(file))) {
            load(in);
        }
        currentRec = 0;
    }

    public DBFFile(String charset, DBFFieldDef[] fields) throws IOException {
        charsetName = charset;
        currentRec = 0;
        // field definitions
        fielddef = fields;

        records = new ArrayList<>();
        int fieldStart = 0;
        for (int i = 0; i < fields.length; i++) {
            DBFFieldDef field = fields[i];
            if (field.fieldName.length() > 9) {
                throw new IOException("Too long field name");
            }
            field.fieldStart = fieldStart;
            fieldStart += field.fieldLen;
        }
        recSize = fieldStart;
    }

    private void load(EndianInputStream dFile) throws IOException {
        // read DBF header
        DbfFileHeader head = new DbfFileHeader();
        int recordCount = head.load(dFile);

        // record size
        recSize = head.rec_size - 1;
        if (recSize < 0) {
            throw new IOException("Invalid record size : " + head.rec_size);
        }
        if (head.numFields < 0) {
            throw new IOException("Invalid header size : " + head.data_offset);
        }

        // offset of next field in record
        int widthsofar = 0;
        // table definition
        fielddef = new DBFFieldDef[head.numFields];

        int index = 0;
        // read table definitions
        while (index < fielddef.length) {
            fielddef[index] = new DBFFieldDef();
            fielddef[index].setup(widthsofar, dFile);
            widthsofar += fielddef[index].fieldLen;
            index++;
        }
        if (widthsofar > recSize) {
            throw new IOException("Field definitions exceed record size");
        }

        dFile.skip(1);

        // read records
        for (int i = 0; i < recordCount; i++) {
            // skip the deletion flag, then read one record
            dFile.skip(1);
            byte[] recordBuf = new byte[recSize];
            if (dFile.read(recordBuf) < 0 && recSize > 0) {
                throw new IOException("Unexpected end of file");
            }
            System.out.println(new String(recordBuf, "Cp1251"));
            records.add(recordBuf);
        }
    }

    class DbfFileHeader {
        public int numFields;
        public int rec_size;
        boolean hasMemo;
        int last_update_d, last_update_m, last_update_y;
        short data_offset;

        public int load(EndianInputStream file) throws IOException {
            // read header fields
            int dbf_id = file.readUnsignedByte();

            if (dbf_id == 0x3) {
                hasMemo = false;
            } else {
                hasMemo = true;
            }
            last_update_y = file.readUnsignedByte() + 1900; // since 1900
            last_update_m = file.readUnsignedByte();
            last_update_d = file.readUnsignedByte();
            int recordCount = file.readInt();
            data_offset = file.readShort();
            rec_size = file.readShort();
            // 32-byte header, 32 bytes per field definition, 1 terminator byte
            numFields = (data_offset - 32 - 1) / 32;
            // reserved 20 bytes
            file.skip(20);
            return recordCount;
        }
    }

    public DBFFieldDef[] getFields() {
        return fielddef;
    }

    public int getRecordCount() {
        return records.size();
    }

    /**
     * Get current record number.
     *
     * @return Current record number
     */
    public int getCurrentRecord() {
        return currentRec;
    }

    /**
     * Proceeds to next record in DBF file.
     *
     * @return <B>true</B> if success (there is one more record), <B>false</B> if not
     */
    public boolean next() throws IOException {
        currentRec++;
        if (currentRec >= records.size()) {
            return false;
        }
        return true;
    }

    /**
     * Get column value of current record. The value type is recognized automatically. May be: Double, Integer, String,
     * or null for a blank number.
     *
     * @param column Column (starting with 0)
     * @return Field value with corresponding type
     */
    public Object get(int column) throws UnsupportedEncodingException, IOException {
        DBFFieldDef field = fielddef[column];
        byte[] recordBuf = records.get(currentRec);
        switch (field.fieldType) {
        case 'C':
            return new String(recordBuf, field.fieldStart, field.fieldLen, charsetName);
        case 'N':
        case 'F':
            // numeric values are padded with spaces; a blank value gives null, an N value without a fraction an Integer
            String num = new String(recordBuf, field.fieldStart, field.fieldLen, charsetName).trim();
            if (num.length() == 0) {
                return null;
            }
            return field.fieldType == 'N' && num.indexOf('.') < 0 ? (Object) new Integer(num) : new Double(num);
        default:
            throw new IOException("Unknown data type : " + field.fieldType);
        }
    }

    /**
     * Get column value of current record. The value type is recognized automatically. May be: Double, Integer, String.
     *
     * @param columnName Column name
     * @return Field value with corresponding type
     */
    public Object get(String columnName) throws UnsupportedEncodingException, IOException {
        for (int i = 0; i < fielddef.length; i++) {
            DBFFieldDef field = fielddef[i];
            if (field.fieldName.equals(columnName.toUpperCase())) {
                return get(i);
            }
        }
        throw new IOException("Column not found : " + columnName);
    }

    public void saveTo(String fileName) throws IOException {
        BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(fileName));
        EndianOutputByteArray oheader = new EndianOutputByteArray(true);
        oheader.writeByte(3); // use dbase3

        Calendar rightNow = Calendar.getInstance();
        oheader.writeByte(rightNow.get(Calendar.YEAR) - 1900);
        oheader.writeByte(rightNow.get(Calendar.MONTH) + 1);
        oheader.writeByte(rightNow.get(Calendar.DAY_OF_MONTH));
        oheader.writeInt(records.size());

        oheader.writeShort(fielddef.length * 32 + 32 + 1); // head one time 32,
                                                           // every field 32
        // data_offset
        oheader.writeShort(recSize + 1); // rec_size

        oheader.skipBytes(20);

        // FIELDS
        for (int i = 0; i < fielddef.length; i++) {
            DBFFieldDef fieldDef = fielddef[i];
            oheader.writeString0(fieldDef.fieldName);
            oheader.skipBytes(10 - fieldDef.fieldName.length());
            oheader.writeByte(fieldDef.fieldType);
            oheader.writeInt(fieldDef.fieldStart);
            oheader.writeByte(fieldDef.fieldLen);
            oheader.writeByte(fieldDef.fieldNumdec);
            oheader.skipBytes(14);
        }
        oheader.writeByte(0xD);

        fout.write(oheader.getBytes());
        // DATA
        for (int i = 0; i < records.size(); i++) {
            byte[] record = records.get(i);
            fout.write(0x20);
            fout.write(record);
        }
        fout.flush();
        fout.close();
    }

    public void addRecord() {
        records.add(new byte[recSize]);
        currentRec = records.size() - 1;
    }

    /**
     * Put string or number value into column of current record.
     *
     * @param column Column (starting with 0)
     * @param value String or number
     */
    public void set(int column, Object value) throws UnsupportedEncodingException, IOException {
        DBFFieldDef field = fielddef[column];
        byte[] recordBuf = records.get(currentRec);

        String strValue;
        if (value == null) {
            strValue = "";
        } else {
            switch (field.fieldType) {
            case 'C':
                strValue = (String) value;
                break;
            case 'N':
                strValue = String.valueOf(value);
                break;
            case 'F':
                strValue = String.valueOf(value);
                break;
            default:
                throw new IOException("Unknown data type : " + field.fieldType);
            }
        }
        byte[] strb = strValue.getBytes(charsetName);
        if (strb.length > field.fieldLen) {
            throw new IOException("Value too long: " + value);
        }
        for (int i = 0; i < strb.length; i++) {
            recordBuf[field.fieldStart + i] = strb[i];
        }
        Arrays.fill(recordBuf, field.fieldStart + strb.length, field.fieldStart + field.fieldLen, (byte) (' '));
    }

    public void set(String columnName, Object value) throws UnsupportedEncodingException, IOException {
        for (int i = 0; i < fielddef.length; i++) {
            DBFFieldDef field = fielddef[i];
            if (field.fieldName.equals(columnName.toUpperCase())) {
                set(i, value);
                return;
            }
        }
        throw new IOException("Column not found : " + columnName);
    }
}
