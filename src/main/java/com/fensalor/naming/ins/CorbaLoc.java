/*
 * Parses corbaloc, corbaname, iiop and iiopname URLs into a scheme, a list of IIOP addresses and
 * optionally a key string or a naming-service string name, and rebuilds URL text from them. The
 * constructor runs parse once; parse cuts off the trailing name or key, then splits the rest on
 * commas and hands each piece to parseObjectAddress. toString and getLocation read the parsed
 * fields back, filling in defaults such as the NameService key. Malformed input is rejected with
 * IllegalArgumentException.
 */
package com.fensalor.naming.ins;

import com.fensalor.util.Utils;

import java.util.List;

/**
 * 定位实际服务地址
 * <p>
 * corbaloc——通过地址和服务名直接定位NamingService
 * corbaname——通过NamingService中的服务名，定位url，在到名字服务拿到object real address
 * "iiop:1.2@" protocol: major + minor后被split
 */
public class CorbaLoc {

    private String scheme;
    private Address[] address_list;
    private String key_string;
    private String string_name;

    public CorbaLoc(String url) {
        parse(url);
    }

    public String getScheme() {
        return scheme;
    }

    public Address[] getAddressList() {
        return address_list;
    }

    public String getKeyString() {
        return key_string;
    }

    public String getStringName() {
        return string_name;
    }

    /**
     * Each scheme is rebuilt in its own form: iiop writes only the first address and no version,
     * iiopname writes version, host and port for every address, and the other schemes reuse the
     * corbaloc address list followed by "#" and the string name.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(scheme);
        sb.append(":");
        if (scheme.equals("iiop")) {
            sb.append("//");
            sb.append(address_list[0].host);
            sb.append(":");
            sb.append(address_list[0].port);
            if (string_name != null) {
                sb.append("/");
                sb.append(string_name);
            }
        }
        else if (scheme.equals("iiopname")) {
            sb.append("//");
            for (int i = 0; i < address_list.length; i++) {
                if (i > 0) sb.append(",");
                Address addr = address_list[i];
                sb.append(addr.major);
                sb.append(".");
                sb.append(addr.minor);
                sb.append("@");
                sb.append(addr.host);
                sb.append(":");
                sb.append(addr.port);
            }
            if (string_name != null) {
                sb.append("/");
                sb.append(string_name);
            }
        }
        else {
            // No "corbaloc:" prefix is added here since the scheme and colon are already written,
            // so "corbaname::h#x" comes out as "corbaname:iiop:1.0@h:6888/NameService#x".
            getLocation(sb, key_string);
            if (string_name != null) {
                sb.append("#");
                sb.append(string_name);
            }
        }
        return sb.toString();
    }

    public String getLocation() {
        return getLocation(key_string);
    }

    public String getLocation(String key_string) {
        StringBuffer sb = new StringBuffer("corbaloc:");
        getLocation(sb, key_string);
        return sb.toString();
    }

    /**
     * Addresses whose protocol is not iiop, which parseObjectAddress only produces for "rir:",
     * contribute just their protocol and colon. A null or empty key falls back to "/NameService".
     */
    private void getLocation(StringBuffer sb, String key) {
        for (int i = 0; i < address_list.length; i++) {
            if (i > 0) sb.append(",");
            Address addr = address_list[i];
            sb.append(addr.protocol);
            sb.append(":");
            if (addr.protocol.equals("iiop")) {
                sb.append(addr.major);
                sb.append(".");
                sb.append(addr.minor);
                sb.append("@");
                sb.append(addr.host);
                sb.append(":");
                sb.append(addr.port);
            }
        }
        if (key == null || key.length() <= 0)
            sb.append("/NameService"); // default name service
        else {
            sb.append("/");
            sb.append(key);
        }
    }

    /**
     * Works by shrinking len: each trailing part found is stored and len is moved to its
     * separator, so the address loop below sees only the address list.
     */
    private void parse(String url) {
        int start = 0;
        int len = url.length();

        // scheme_name
        int i = url.indexOf(':');
        if (i == -1)
            throw new IllegalArgumentException("No scheme in URL: " + url);
        scheme = url.substring(start, i);
        if (!isValidScheme(scheme))
            throw new IllegalArgumentException("Invalid scheme in URL: " + url);
        start = i + 1;

        if (scheme.equals("iiop") || scheme.equals("iiopname")) {
            // // addr_list [ / string_name]
            if (start > len - 2 || url.charAt(start) != '/' || url.charAt(start+1) != '/')
                throw new IllegalArgumentException("Invalid iiop URL: " + url);
            start += 2;
            int end = url.indexOf('/', start);
            if (end >= start && end < len) {
                string_name = url.substring(end+1, len);
                len = end;
            }
            else {
                string_name = null;
            }
        }
        else {
            // corbaname takes the string name after "#" first and cuts it off, so a "/" inside it,
            // as in "corbaname::h#a/b", is not mistaken for the key separator.
            if (scheme.equals("corbaname")) {
                // [ obj_addr_list / ] [ string_name | key_string ]
                int end = url.indexOf('#', start);
                if (end >= start && end < len) {
                    string_name = url.substring(end+1, len);
                    len = end;
                }
                else {
                    string_name = null;
                }
            }

            // [ obj_addr_list / key_string ]
            int end = url.indexOf('/', start);
            if (end >= start && end < len) {
                key_string = url.substring(end+1, len);
                len = end;
            }
            else {
                key_string = null;
            }
        }

        // addr_list
        List list = Utils.newList();
        // Each comma-separated piece before len becomes one Address; the last piece takes the rest
        // and ends the loop.
        while (start < len) {
            // obj_addr_list
            int end = url.indexOf(',', start);
            String addr_str = null;
            if (end >= start && end < len) {
                addr_str = url.substring(start, end);
                start = end + 1;
            }
            else {
                addr_str = url.substring(start, len);
                start = len;
            }
            list.add(parseObjectAddress(addr_str));
        }

        if (list.size() == 0) { // no addr_list? assume defaults
            if (scheme.equals("iiop") || scheme.equals("iiopname")) {
                Address addr = new Address();
                addr.protocol = "iiop";
                addr.host = "localhost";
                list.add(addr);
            }
            else
                throw new IllegalArgumentException("No object address in URL: " + url);
        }
        address_list = (Address[]) list.toArray(new Address[list.size()]);
    }

    private boolean isValidScheme(String scheme) {
        return scheme.equals("corbaloc") || scheme.equals("corbaname") || scheme.equals("iiopname") || scheme.equals("iiop");
    }

    /**
     * obj_addr
     */
    private Address parseObjectAddress(String addr_str) {
        Address addr = new Address();
        int i = -1;
        if (scheme.equals("iiop") || scheme.equals("iiopname")) {
            addr.protocol = "iiop";
        }
        else {
            // Only the exact text "rir:" selects that protocol, and it carries no host or port.
            if (addr_str.equals("rir:")) {
                addr.protocol = "rir";
                return addr;
            }
            i = addr_str.indexOf(':');
            if (i == -1)
                throw new IllegalArgumentException("Illegal object address format: " + addr_str);
            // A leading colon, as in ":host", defaults to iiop; any other named protocol is
            // refused.
            if (i == 0)
                addr.protocol = "iiop";
            else {
                addr.protocol = addr_str.substring(0, i);
                if (!addr.protocol.equals("iiop"))
                    throw new IllegalArgumentException("Illegal object address protocol: " + addr_str);
            }
        }
        // For iiop and iiopname i is still -1, so the whole piece is parsed as host text.
        String host = addr_str.substring(i+1);

        // IIOP: [ <version> @ ] <host> [ : <port> ]
        int j = host.indexOf('@');
        // A version prefix such as "1.2@" sets major 1 and minor 2; without one the defaults 1.0
        // remain.
        if (j != -1) {
            String ver = host.substring(0, j);
            host = host.substring(j+1);
            int k = ver.indexOf('.');
            if (k == -1)
                throw new IllegalArgumentException("Illegal version format for IIOP protocol: " + addr_str);
            try{
                addr.major = Integer.parseInt(ver.substring(0, k));
                addr.minor = Integer.parseInt(ver.substring(k+1));
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal version format for IIOP protocol: " + addr_str);
            }
        }
        // Text after the first colon must be a number; without a colon the port stays at the
        // default 6888.
        j = host.indexOf(':');
        if (j >= 0) {
            try {
                addr.port = Integer.parseInt(host.substring(j+1));
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal port number for IIOP protocol: " + addr_str);
            }
            host = host.substring(0,j);
        }
        addr.host = host;
        return addr;
    }

    /**
     * Defaults used when a URL omits parts: protocol iiop, version 1.0, port 6888 and no host.
     */
    static public class Address {
        public String protocol = "iiop";
        public int major = 1;
        public int minor = 0;
        public String host = null;
        public int port = 6888;
    }
}
