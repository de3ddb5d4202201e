/*
 * Converts between CosNaming name arrays, their stringified form and corbaname URLs, using static
 * methods that keep no state. to_string and to_name use the same escaping, so a name with non-null
 * ids and kinds survives the round trip. to_url calls to_name only to reject a malformed name
 * before it builds the URL. Bad input is reported as InvalidName or InvalidAddress.
 */
package com.fensalor.naming.ins;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.InvalidName;

/**
 * Conversions between CosNaming names and their stringified (INS) and URL forms.
 */
public class NamingUtils {

    private NamingUtils() {}

    /**
     * Stringifies a name: components are separated by '/', id and kind by '.', and the
     * characters '/', '.' and '\' inside an id or kind are escaped with '\'.
     */
    public static String to_string(NameComponent[] name) throws InvalidName {
        if (name == null || name.length == 0)
            throw new InvalidName();
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < name.length; i++) {
            if (i > 0)
                buf.append('/');
            String id = name[i].id, kind = name[i].kind;
            if (id == null || kind == null)
                throw new InvalidName();
            // A component with empty id and kind is written as a lone '.', which to_name reads
            // back as that component; without it the output would hold an empty segment, and
            // to_name rejects empty segments.
            if (id.length() == 0 && kind.length() == 0) {
                buf.append('.');
                continue;
            }
            escape(buf, id);
            // An empty kind writes no dot, so id "a" with kind "" gives "a", and id "a" with kind
            // "b" gives "a.b".
            if (kind.length() > 0) {
                buf.append('.');
                escape(buf, kind);
            }
        }
        return buf.toString();
    }

    private static void escape(StringBuilder buf, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/' || c == '.' || c == '\\')
                buf.append('\\');
            buf.append(c);
        }
    }

    /**
     * Parses a stringified name into its components.
     */
    public static NameComponent[] to_name(String sn) throws InvalidName {
        if (sn == null || sn.length() == 0)
            throw new InvalidName();
        List<NameComponent> list = new ArrayList<NameComponent>();
        StringBuilder id = new StringBuilder();
        StringBuilder kind = null;
        boolean sawDot = false;
        int len = sn.length();
        // The loop runs one step past the end, so the last component is closed at i == len in the
        // same way a '/' closes the others.
        for (int i = 0; i <= len; i++) {
            if (i == len || sn.charAt(i) == '/') {
                // An empty segment fails, as in "a//b" or with a leading or trailing '/'. A
                // segment with a dot passes even when its id is empty, so ".b" gives id "" and
                // kind "b".
                if (id.length() == 0 && !sawDot)
                    throw new InvalidName();
                // "." alone is the component with empty id and kind
                if (kind != null && kind.length() == 0 && id.length() > 0)
                    throw new InvalidName();
                list.add(new NameComponent(id.toString(), kind == null ? "" : kind.toString()));
                id = new StringBuilder();
                kind = null;
                sawDot = false;
                continue;
            }
            char c = sn.charAt(i);
            if (c == '\\') {
                // A backslash must be followed by '/', '.' or '\'. A trailing backslash, or a
                // backslash before any other character, fails.
                if (++i == len)
                    throw new InvalidName();
                c = sn.charAt(i);
                if (c != '/' && c != '.' && c != '\\')
                    throw new InvalidName();
                (kind == null ? id : kind).append(c);
            } else if (c == '.') {
                // A second unescaped dot in one segment fails, as in "a.b.c".
                if (kind != null)
                    throw new InvalidName();
                kind = new StringBuilder();
                sawDot = true;
            } else {
                (kind == null ? id : kind).append(c);
            }
        }
        return list.toArray(new NameComponent[list.size()]);
    }

    /**
     * Builds a corbaname URL from an address ("host:port" or a corbaloc object address list)
     * and a stringified name, %-escaping the characters a URL may not carry.
     */
    public static String to_url(String addr, String sn) throws InvalidAddress, InvalidName {
        if (addr == null || addr.length() == 0)
            throw new InvalidAddress();
        if (sn == null)
            throw new InvalidName();
        // The parsed result is discarded, because the call only checks the name. An empty name is
        // allowed and adds no '#' part.
        if (sn.length() > 0)
            to_name(sn);
        StringBuilder buf = new StringBuilder("corbaname:");
        buf.append(addr);
        if (sn.length() > 0) {
            buf.append('#');
            byte[] bytes;
            try {
                bytes = sn.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new InvalidName();
            }
            for (int i = 0; i < bytes.length; i++) {
                // Each UTF-8 byte is tested as an unsigned value. Letters, digits and the listed
                // marks pass through unchanged. Every other byte, including the bytes of non-ASCII
                // characters, becomes '%' and two lowercase hex digits, so a space gives %20.
                int b = bytes[i] & 0xff;
                char c = (char)b;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || ";/:?@&=+$,-_.!~*'()".indexOf(c) >= 0) {
                    buf.append(c);
                } else {
                    buf.append('%');
                    buf.append(Character.forDigit(b >> 4, 16));
                    buf.append(Character.forDigit(b & 0xf, 16));
                }
            }
        }
        return buf.toString();
    }
}
