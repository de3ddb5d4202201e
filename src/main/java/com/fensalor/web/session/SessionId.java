/*
 * Turns the bytes of a session id into a string over a 64-character alphabet, computed once in the
 * constructor; getId and toString both return that same string.
 */
package com.fensalor.web.session;

/**
 * 会话标识。标识的字节以6位一组编码为只含字母、数字、'-'和'_'的字符串，
 * 可直接用于Cookie和URL（;jsessionid=）中，不含路由后缀所用的'.'。
 * 每3个字节编码为4个字符，因此以6字节主机地址开头的会话标识，其前8个字符即为主机标识。
 */
public final class SessionId {

    private static final char[] DIGITS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private final String id;

    public SessionId(byte[] bytes) {
        this.id = encode(bytes);
    }

    /**
     * 返回编码后的会话标识。
     */
    public String getId() {
        return id;
    }

    public String toString() {
        return id;
    }

    // 以6位一组、高位在前编码，最后不足6位的一组在低位补0
    private static String encode(byte[] data) {
        // The capacity is the bit count divided by 6 and rounded up: 2 bytes give 16 bits, and
        // (16+5)/6 = 3 characters.
        StringBuilder buf = new StringBuilder((data.length * 8 + 5) / 6);
        int bits = 0;
        int nbits = 0;
        for (int i = 0; i < data.length; i++) {
            bits = (bits << 8) | (data[i] & 0xff);
            nbits += 8;
            while (nbits >= 6) {
                nbits -= 6;
                buf.append(DIGITS[(bits >> nbits) & 0x3f]);
            }
        }
        // For 2 bytes, the loop emits two characters from 12 bits, and the remaining 4 bits are
        // shifted left by 2 to make the third.
        if (nbits > 0)
            buf.append(DIGITS[(bits << (6 - nbits)) & 0x3f]);
        return buf.toString();
    }
}
