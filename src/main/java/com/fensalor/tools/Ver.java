/*
 * Reads a license file and decrypts it block by block with an embedded public modulus and
 * exponent. It then gathers the scattered payload and parses the name, company, CPU count, level,
 * start time, validity and licensed IPv4 address. load must run before the getters. readFile
 * leaves status at 0 when the license is granted; any other value is the licensed address or a
 * fixed out-of-date code, which getMessage turns into text.
 */
package com.fensalor.tools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Ver
{
  private int status = 0;
  private int version = 0;
  private String name = null;
  private String company = null;
  private int cpuCount = 0;
  private int level = 0;
  private long startTime = 0L;
  private int validDays = 0;

  private int ipAddress = 0;

  public void load(File file)
    throws FileNotFoundException
  {
    readFile(file);
  }

  private void readFile(File file) throws FileNotFoundException {
    if ((file == null) || (!file.exists())) {
      throw new FileNotFoundException("Can't find the file.");
    }

    try
    {
    	
      File f = file;
      byte[] data = new byte[(int)f.length()];
      FileInputStream fis = new FileInputStream(f);
      fis.read(data);
      fis.close();
      // layout: modulus length (2 bytes), exponent length (2 bytes), modulus, exponent
      byte[] key = { /* public key placeholder */ };

      // The key starts with two big-endian byte lengths, for the modulus and the exponent,
      // followed by their bytes.
      int key_len = (0xFF & key[0]) << 8 | 0xFF & key[1];
      int cipher_len = (0xFF & key[2]) << 8 | 0xFF & key[3];
      byte[] modulus = new byte[key_len];
      byte[] cipher = new byte[cipher_len];
      System.arraycopy(key, 4, modulus, 0, key_len);
      System.arraycopy(key, 4 + key_len, cipher, 0, cipher_len);
      BigInteger M = new BigInteger(1, modulus);
      BigInteger e = new BigInteger(1, cipher);
      // Each encrypted block is as long as the modulus in bytes and yields one byte less of plain
      // text; a 1024-bit modulus gives blen 128 and size 127, so a 256-byte file decrypts into 254
      // bytes.
      int s = (M.bitLength() + 7) / 8;
      int blen = s;
      int size = s - 1;
      int decBuffSize = (data.length + blen - 1) / blen * size;
      byte[] tmp = new byte[decBuffSize];
      int posEnc = 0;
      int posDec = 0;
      // decrypt the file block by block with the embedded public key
      while (posEnc < data.length) {
        byte[] block = new byte[blen];

        // The block array starts zeroed, so a short last block is padded with zeros at its end.
        if (data.length - posEnc > blen)
          System.arraycopy(data, posEnc, block, 0, blen);
        else {
          System.arraycopy(data, posEnc, block, 0, data.length - posEnc);
        }

        byte[] plain = new BigInteger(1, block).modPow(e, M).toByteArray();

        // toByteArray drops leading zeros and may add a sign byte, so short results are
        // right-aligned in their slot and long ones keep only their last size bytes.
        if (plain.length <= size) {
          System.arraycopy(plain, 0, tmp, posDec + (size - plain.length), plain.length);
        }
        else
        {
          System.arraycopy(plain, plain.length - size, tmp, posDec, size);
        }

        posEnc += blen;
        posDec += size;
      }

      // payload bytes are scattered; each byte is followed by the index of the next one
      int length = tmp[0] & 0xFF;
      // tmp[0] is the payload length and tmp[1] the index of its first byte; e.g. length 2 with
      // tmp[1] = 5 reads tmp[5], then the byte at the index stored in tmp[6].
      int pos = tmp[1] & 0xFF;
      byte[] stream = new byte[length];
      for (int i = 0; i < length; i++) {
        stream[i] = tmp[pos];
        pos = tmp[pos + 1] & 0xFF;
      }

      ByteArrayInputStream bais = new ByteArrayInputStream(stream);
      DataInputStream dis = new DataInputStream(bais);
      this.version = dis.readShort();
      this.name = dis.readUTF();
      this.company = dis.readUTF();
      // Version 3 and later store the fields in binary; older versions store the CPU count as text
      // such as "4CPU" or "4", and an address of -1 there gets level 5 and 15 days.
      if (this.version >= 3) {
        this.cpuCount = dis.readInt();
        this.level = dis.readInt();
        this.startTime = dis.readLong();
        this.validDays = dis.readInt();
        this.ipAddress = dis.readInt();
      }
      else {
        String tmpCPU = dis.readUTF();
        if (tmpCPU.endsWith("CPU"))
          this.cpuCount = Integer.parseInt(tmpCPU.substring(0, tmpCPU.length() - 3));
        else
          this.cpuCount = Integer.parseInt(tmpCPU);
        this.startTime = dis.readLong();
        this.ipAddress = dis.readInt();
        if (this.ipAddress == -1) {
          this.level = 5;
          this.validDays = 15;
        }
        else {
          this.level = 0;
          this.validDays = 0;
        }
      }
      // Starting status at the address means a failed bind leaves a non-zero status, which
      // getMessage reports with that address.
      this.status = this.ipAddress;
      // granted only if the licensed address can be bound on this host
      if ((this.version == 2) || (this.version == 3)) {
        InetAddress addr = InetAddress.getByName(new StringBuffer().append(this.ipAddress >>> 24 & 0xFF).append(".").append(this.ipAddress >>> 16 & 0xFF).append(".").append(this.ipAddress >>> 8 & 0xFF).append(".").append(this.ipAddress >>> 0 & 0xFF).toString());

        // Port 0 lets the system pick a free port; an exception here skips the reset of status to
        // 0.
        ServerSocket server = new ServerSocket(0, 1, addr);
        server.close();
        this.status = 0;
      }
    }
    catch (Throwable t) {
      // Any failure while reading, decrypting, parsing or binding lands here. Only an address of
      // -1 can still be granted: when now lies within validDays days after startTime, or when
      // level is 1 to 5. Otherwise it gets the out-of-date code.
      if (this.ipAddress == -1) {
        long curr = System.currentTimeMillis();
        long delta = curr - this.startTime;

        if ((delta >= 0L) && (delta < this.validDays * 86400L * 1000L))
        {
          this.status = 0;
        }
        else if ((this.level > 0) && (this.level < 6))
          this.status = 0;
        else
          this.status = 2130706434;
      }
    }
  }

  public boolean isGranted()
  {
    return this.status == 0;
  }

  public String getMessage() {
    if (isGranted()) {
      return "Granted.";
    }
    if (this.status == 2130706433)
      return "A valid file";
    if (this.status == 2130706434) {
      return "Out of date";
    }

    String ip = new StringBuffer().append(this.ipAddress >>> 24 & 0xFF).append(".").append(this.ipAddress >>> 16 & 0xFF).append(".").append(this.ipAddress >>> 8 & 0xFF).append(".").append(this.ipAddress >>> 0 & 0xFF).toString();
    return new StringBuffer().append("Not granted for ").append(ip).toString();
  }

  public int getVersion()
  {
    return this.version;
  }

  public String getName() {
    return this.name;
  }

  public String getCompany() {
    return this.company;
  }

  public int getCpuCount() {
    return this.cpuCount;
  }

  public int getLevel() {
    return this.level;
  }

  public long getStartTime() {
    return this.startTime;
  }

  public int getValidDays() {
    return this.validDays;
  }

  public String getValidity() {
    Date d1 = new Date(this.startTime);
    // The end date is startTime plus validDays whole days in milliseconds, and the text ends with
    // the platform line separator.
    Date d2 = new Date(this.startTime + this.validDays * 86400000L);
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    StringBuffer buf = new StringBuffer();
    buf.append("From ").append(formatter.format(d1)).append(" to ").append(formatter.format(d2)).append(System.getProperty("line.separator"));

    return buf.toString();
  }

  public String getIpAddress() {
    return new StringBuffer().append(this.ipAddress >>> 24 & 0xFF).append(".").append(this.ipAddress >>> 16 & 0xFF).append(".").append(this.ipAddress >>> 8 & 0xFF).append(".").append(this.ipAddress >>> 0 & 0xFF).toString();
  }
}
