package com.fensalor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class ASCIIWriter
  extends Writer
{
  private OutputStream out;


  public ASCIIWriter(OutputStream out)
  {	
  this.out = out;
  }


  public void write(char[] c, int off, int len)
    throws IOException
  {
    if (out == null) {
      throw new IOException("Stream closed");
    }
    while (--len >= 0) {
      int ch = (int)c[off++] & 0xffff;

      if ((ch < 32 || ch > 126) && ch != '\n' && ch != '\r' && ch != '\t') {        out.write('\\');
	out.write('u');
	out.write( toHex( (ch>>>12) & 0xf ) );
	out.write( toHex( (ch>>> 8) & 0xf ) );
	out.write( toHex( (ch>>> 4) & 0xf ) );
	out.write( toHex( (ch>>> 0) & 0xf ) );
	continue;
      }

      out.write(ch);
    }
  }

	
  public void flush()
    throws IOException
  {
    out.flush();
  }

  public void close()
    throws IOException
  {
    if (out != null) {
      out.close();
      out = null;
    }
  }

  private static final int toHex(int b)
  {
    // Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'a' to 'f'.
    return (b < 10) ? ('0' + b) : ('a' + b-10);
  }
}
