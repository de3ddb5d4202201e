package com.fensalor.security;

import static org.junit.Assume.assumeTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * What .ci/security-services.sh wrote of the outside servers it started (PostgreSQL, slapd, a
 * KDC). A test of a server that is not there is skipped.
 */
class SecurityServices {
    static Properties need(String prefix) throws IOException {
        Properties props = ServerProcess.services("security-services");
        assumeTrue("no target/security-services/services.properties (.ci/security-services.sh)", props != null);
        assumeTrue("no " + prefix + " server", props.getProperty(prefix + ".port") != null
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
