/*
 * Carries raw application bytes as an SSL record body, keeping its own copy of the given range and
 * writing it out unchanged.
 */
package com.fensalor.security.ssl;

import java.io.IOException;
import java.io.OutputStream;

final class ApplicationData extends SSLMessage {

    byte[] data;

    ApplicationData(byte[] data) throws IOException {
      this(data,0,data.length);
    }

    /**
     * Copies length bytes starting at offset, e.g. offset 4 and length 3 takes data[4..6]; a range
     * that runs past the array end throws.
     */
    ApplicationData(byte[] data,int offset,int length) {
      this.data = new byte[length];
      System.arraycopy(data,offset,this.data,0,length);
    }

    int getContentType() {
      return APPLICATION_DATA;
    }

    int getContentLength() {
      return data.length;
    }

    byte[] getContent() throws IOException {
      return data;
    }

    void writeContent(OutputStream out) throws IOException {
      out.write(data);
    }

    public String toString() {
        return "application_data";
    }
}
