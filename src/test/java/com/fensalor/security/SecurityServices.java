package com.fensalor.security;

import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * What .ci/security-services.sh wrote of the outside servers it started (PostgreSQL, slapd, a
 * KDC): target/security-services/services.properties, or the file the system property
 * fensalor.securityServices names. A test of a server that is not there is skipped.
 */
class SecurityServices {
    static Properties need(String prefix) throws IOException {
        File file = new File(System.getProperty("fensalor.securityServices",
            "target/security-services/services.properties"));
        assumeTrue("no " + file + " (.ci/security-services.sh)", file.isFile());
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        assumeTrue("no " + prefix + " server in " + file, props.getProperty(prefix + ".port") != null
            || props.getProperty(prefix + ".url") != null);
        return props;
    }

    static void assumeListening(String host, int port) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 2000);
        } catch (IOException e) {
            assumeTrue("nothing listens on " + host + ":" + port, false);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}
