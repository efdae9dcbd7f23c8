package org.drametor.utils.palm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.drametor.utils.io.EndianInputStream;
import org.drametor.utils.io.EndianOutputByteArray;

/**
 * Bitmap preparer for Palm. Can compress BMP to bitmap type.
 *
 */
public class PalmBitmap
{
    /**
     * Bit map width in pixels.
     */
    public int width;
    /**
     * Bit map height in pixels.
     */
    public int height;
    /**
     * Bits per pixel. Depths above 8 are rejected on reading.
     */
    public short depth;

    /**
     * Palm compression code. 0 - no compressed data. 1 - ScanLine. 2 - RLE.
     * Read only, for change you need call pack methods.
     */
    public int compressed;

    public int[] colorTable;
    /**
     * Raw bitmap data, without header. Pack it by call one of pack methods.
     */
    public byte[] data;

    protected static final int COMPRESSION_NONE = 0;

    protected static final int COMPRESSION_SCANLINE = 1;

    protected static final int COMPRESSION_RLE = 2;

    /**
     * Length of the source file, used as upper bound for sizes read from header.
     */
    private long sourceLength = Long.MAX_VALUE;

    /**
     * Reads win .bmp file.
     */
    public PalmBitmap(File f) throws IOException
    {
        try (EndianInputStream din = new EndianInputStream(f))
        {
            sourceLength = f.length();
            readBMPFile(din);
        }
    }

    /**
     * Reads BMP header, color table and image data from the stream.
     *
     * @param din
     * @throws IOException
     */
    protected void readBMPFile(EndianInputStream din) throws IOException
    {
        // The BMP signature; any other value means the file is not a BMP.
        if (din.readShort()!=0x4d42) throw new IOException("Not a BMP file");
        // Skips the file size, the two reserved words and the pixel data offset, so pixel data is
        // taken to follow the color table directly.
        din.readInt();
        din.readInt();
        din.readInt();
        int headerSize=din.readInt();
         // Only the 40-byte info header is accepted, so every later field sits at a fixed
         // position.
         if (headerSize!=40) throw new IOException("BMP: Bad header size: "+headerSize+" instead 40");
        width=din.readInt();
        height=din.readInt();
        int planes=din.readShort();
        if (planes!=1) throw new IOException("BMP: Too much planes: "+planes);
        depth=din.readShort();
        if (depth>8) throw new IOException("BMP: Too big color depth: "+depth);
        // Any nonzero BMP compression is recorded as RLE; the data is kept as read, not unpacked.
        compressed= din.readInt()!=0 ? COMPRESSION_RLE : COMPRESSION_NONE;
        int sizeImage=din.readInt();
        // Skips horizontal and vertical resolution.
        din.readInt();
        din.readInt();
        int numClrUsed=din.readInt();
        if (numClrUsed==0) numClrUsed=1<<depth;
        // Skips the important colours count; the color table holds all colours used.
        din.readInt();
        // An uncompressed BMP may store 0 as image size: the rows then fill it.
        if (sizeImage==0) sizeImage=getLineSize()*height;
        // Both sizes are bounded by the file length before allocating. The long cast keeps a count
        // like 0x40000000 from wrapping to 0 when multiplied by 4.
        if (numClrUsed<0 || (long)numClrUsed*4>sourceLength)
            throw new IOException("BMP: Bad color table size: "+numClrUsed);
        if (sizeImage<0 || sizeImage>sourceLength)
            throw new IOException("BMP: Bad image size: "+sizeImage);

        colorTable=new int[numClrUsed];
        for(int i=0;i<numClrUsed;i++)
            colorTable[i]=din.readInt();
        data=new byte[sizeImage];
        din.read(data);
    }

    /**
     * Builds a big-endian 16-byte Palm header followed by the data, plus a 2-byte size field when
     * compressed.
     */
    public byte[] getAsBitmapType()
    {
        EndianOutputByteArray dout=new EndianOutputByteArray(false);
        dout.setBigEndian();

        dout.writeShort(width);                        // Width
        dout.writeShort(height);                       // Height
        System.out.println("    w="+width+" h="+height);
        dout.writeShort(getLineSize());                   // rowBytes (limit 32767)
        dout.writeShort(compressed!=COMPRESSION_NONE ? 0x8000 : 0); // flags (0x8000 indicates bitmap uses dataSize field)
        dout.writeByte(depth);
        dout.writeByte(2);
        dout.writeShort(0); // next depth bitmap, it's always 0.
        dout.writeByte(0); //  bitmap's reserved field, must be set to 0.
        dout.writeByte(compressed==COMPRESSION_RLE ? 1 : 0);            //  compressionType: 1 for RLE, 0 otherwise.
        dout.writeShort(0);         //  unused, must be set to 0.

        if (compressed!=COMPRESSION_NONE)
            dout.writeShort(data.length+2);
        dout.write(data);

        return dout.getBytes();
    }

    public int getStoredSize()
    {
        // Must match the length written by getAsBitmapType: 16 header bytes, data, and the 2-byte
        // size field when compressed.
        return 16+data.length+(compressed!=COMPRESSION_NONE ? 2 : 0);
    }

    /**
     * Bytes per row, aligned to 4 bytes.
     */
    public int getLineSize()
    {
        // Example: width 10 at depth 4 is 40 bits, (40+31)/32 = 2 words, so 8 bytes.
        return ((width*depth+31)/32)*4;
    }

    /**
     * Mirror data, if compressed it not supported.
     */
    public void mirror()
    {
        // Reverses row order in place of the stored data. Rows are found by line size, so
        // compressed data is left alone.
        if (compressed!=COMPRESSION_NONE) return;

        byte[] data2=new byte[data.length];
        for(int i=0; i<height; i++)
        {
            System.arraycopy(data, (height-i-1)*getLineSize(), data2, i*getLineSize(), getLineSize());
        }
        data=data2;
    }

    /**
     * Length of the run of equal bytes starting at beg, from 1 to 255 so it fits one count byte.
     * Returns 0 at the row end. The whole row of getLineSize() bytes is scanned.
     */
    protected int getSizeNextBlock(int line, int beg)
    {
        int begLine=line*getLineSize();
        int endLine=begLine+getLineSize();

        if (beg==endLine)
            return 0;
        int i=1;
        while(i<255 && beg+i!=endLine && data[beg]==data[beg+i])
            i++;
        return i;
    }

        /**
         * Emits a (count, value) byte pair per run. Returns null unless data is still
         * uncompressed.
         */
        protected byte[] packRLE()
        {
                if (compressed!=COMPRESSION_NONE) return null;

                ByteArrayOutputStream tmpStream=new ByteArrayOutputStream();
                for(int line=0; line<height; line++)
                {
                        int beg=getLineSize()*line;
                        int sz;
                        while((sz=getSizeNextBlock(line, beg))!=0)
                        {
                                tmpStream.write(sz);
                                tmpStream.write(data[beg]);
                                beg+=sz;
                        }
                }
                return tmpStream.toByteArray();
        }

        /**
         * Writes one row as groups of up to 8 bytes, each preceded by a mask. Mask bits run from
         * 0x80 down; a set bit means that byte differs from the same position in the previous row
         * and is written. In the first row every byte is written.
         */
        protected void packScanLineOne(ByteArrayOutputStream tmpStream, int line)
        {
                int beg=line*getLineSize();
                int endLine=beg+getLineSize();

                int begPrevLine=line==0 ? 0 : (line-1)*getLineSize();

                byte[] data8=new byte[8];
                do
                {
                        // mask
                        int dataMask=0;
                        int dataPut=0;
                        int dataMaskBit=0x80;

                        for(int i=0; i<8; i++, begPrevLine++)
                        {
                                if (line==0 || data[beg]!=data[begPrevLine])
                                {
                                        data8[dataPut++]=data[beg++];
                                        dataMask|=dataMaskBit;
                                }
                                else
                                {
                                        beg++;
                                }
                                dataMaskBit>>=1;
                                // A short last group leaves its remaining mask bits zero.
                                if (beg>=endLine) break;
                        }
                        tmpStream.write(dataMask);
                        tmpStream.write(data8, 0, dataPut);
                }
                while(beg<endLine);
        }

     /**
     * Packs data by ScanLine algorithm.
     */
     protected byte[] packScanLine()
     {
      if (compressed!=COMPRESSION_NONE)
       return null;

      ByteArrayOutputStream tmpStream=new ByteArrayOutputStream();

      for(int line=0; line<height; line++)
       packScanLineOne(tmpStream, line);
      // Pads the packed stream to an even length.
      if (tmpStream.size()%2==1)
       tmpStream.write(0);
      return tmpStream.toByteArray();
     }
     
    public void pack()
    {
        // Both packers need uncompressed data, since they return null otherwise.
        if (compressed!=COMPRESSION_NONE) return;
        byte[] rle=packRLE();
        byte[] scl=packScanLine();
        // Compression is kept only if it saves more than the 2-byte size field it adds: 100 raw
        // bytes against 98 packed stays raw.
        if (data.length<=rle.length+2 && data.length<=scl.length+2)
            return;
        // Ties go to ScanLine.
        if (rle.length<scl.length)
        {
            data=rle;
            compressed=COMPRESSION_RLE;
        }
        else
        {
            data=scl;
            compressed=COMPRESSION_SCANLINE;
        }
    }


}
