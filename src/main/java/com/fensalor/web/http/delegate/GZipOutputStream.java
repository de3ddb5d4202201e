package com.fensalor.web.http.delegate;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes one GZIP member: a 10-byte header, raw deflate data, then CRC-32 and length. The header
 * is written on the first data write.
 */
public class GZipOutputStream extends DeflaterOutputStream
{

    protected CRC32 crc = new CRC32();

    private static final int GZIP_MAGIC = 0x8b1f;

    private static final int TRAILER_SIZE = 8;

    private boolean headerWrited = false;

    private static final byte[] header =
    { (byte) GZIP_MAGIC, // Magic number (short)
    (byte) (GZIP_MAGIC >> 8), // Magic number (short)
    Deflater.DEFLATED, // Compression method (CM)
    0, // Flags (FLG)
    0, // Modification time MTIME (int)
    0, // Modification time MTIME (int)
    0, // Modification time MTIME (int)
    0, // Modification time MTIME (int)
    0, // Extra flags (XFLG)
    0 // Operating system (OS)
    };

    /**
     * Creates a new output stream with the specified buffer size.
     * 
     * @param out the output stream
     * @param size the output buffer size
     * @exception IOException If an I/O error occurs.
     * @exception IllegalArgumentException if size is &lt;= 0
     */
    public GZipOutputStream(OutputStream out, int size) throws IOException
    {
        // nowrap=true gives raw deflate with no zlib wrapper, since GZIP framing is added here.
        super(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true), size);
    }

    /**
     * Creates a new output stream with a default buffer size.
     * 
     * @param out the output stream
     * @exception IOException If an I/O error occurs.
     */
    public GZipOutputStream(OutputStream out) throws IOException
    {
        // Uses a 512-byte buffer.
        this(out, 512);
    }

    /**
     * Writes array of bytes into the compressed output stream. This method will block until the bytes are compressed
     * and written to the output stream.
     * 
     * @param buf the data to be written
     * @param off the start offset of the data
     * @param len the length of the data
     * @exception IOException If an I/O error has occurred.
     */
    @Override
    public synchronized void write(byte[] buf, int off, int len) throws IOException
    {
        if (!headerWrited)
        {
            writeHeader();
            // The CRC must cover only the uncompressed bytes of this member.
            crc.reset();
            headerWrited = true;
        }
        super.write(buf, off, len);
        crc.update(buf, off, len);
    }

    /**
     * Finishes writing compressed data to the output stream without closing the underlying stream. Use this method when
     * applying multiple filters in succession to the same output stream.
     * 
     * @exception IOException If an I/O error has occurred.
     */
    @Override
    public void finish() throws IOException
    {
        // The finished check makes repeat calls (close after flush) add no second trailer.
        if (!def.finished())
        {
            if (!headerWrited)
            {
                writeHeader();
                headerWrited = true;
            }
            def.finish();
            while (!def.finished())
            {
                int len = def.deflate(buf, 0, buf.length);
                // The 8-byte trailer goes in the same write only if it fits after the final
                // deflate output. Otherwise it is written on its own below.
                if (def.finished() && len <= buf.length - TRAILER_SIZE)
                {
                    // last deflater buffer. Fit trailer at the end
                    writeTrailer(buf, len);
                    len = len + TRAILER_SIZE;
                    out.write(buf, 0, len);
                    return;
                }
                if (len > 0) out.write(buf, 0, len);
            }
            // if we can't fit the trailer at the end of the last
            // deflater buffer, we write it separately
            byte[] trailer = new byte[TRAILER_SIZE];
            writeTrailer(trailer, 0);
            out.write(trailer);
        }
    }

    /*
     * Writes GZIP member header.
     */
    private void writeHeader() throws IOException
    {
        out.write(header, 0, header.length);
    }

    /*
     * Writes GZIP member trailer to a byte array, starting at a given offset.
     */
    private void writeTrailer(byte[] buf, int offset) throws IOException
    {
        // GZIP trailer: CRC-32, then input size, both little-endian. The size is kept modulo 2^32.
        writeInt((int) crc.getValue(), buf, offset); // CRC-32 of uncompr. data
        writeInt(def.getTotalIn(), buf, offset + 4); // Number of uncompr. bytes
    }

    /*
     * Writes integer in Intel byte order to a byte array, starting at a given offset.
     */
    private void writeInt(int i, byte[] buf, int offset) throws IOException
    {
        // Low half first: 0x12345678 is written as bytes 78 56 34 12.
        writeShort(i & 0xffff, buf, offset);
        writeShort((i >> 16) & 0xffff, buf, offset + 2);
    }

    /*
     * Writes short integer in Intel byte order to a byte array, starting at a given offset
     */
    private void writeShort(int s, byte[] buf, int offset) throws IOException
    {
        buf[offset] = (byte) (s & 0xff);
        buf[offset + 1] = (byte) ((s >> 8) & 0xff);
    }

    /**
     * Flushing ends the compressed stream, so any later write fails because the deflater is
     * finished.
     */
    @Override
    public void flush() throws IOException
    {
        finish();
        out.flush();
    }

    /**
     * Closes the stream and releases the deflater's native resources.
     */
    @Override
    public void close() throws IOException
    {
        try
        {
            super.close();
        }
        finally
        {
            def.end();
        }
    }

}
