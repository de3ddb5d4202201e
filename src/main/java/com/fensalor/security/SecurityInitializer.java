/*
 * Registers a security controller as the ORB initial reference "SecurityController" in pre_init
 * and adds one RequestInterceptor, built on it, as both client and server interceptor in
 * post_init. The sc field carries the controller from the first phase to the second.
 */
package com.fensalor.security;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * The SecurityInitializer implements the PortableInterceptor::ORBInitializer
 * interface to add RequestInterceptors on client and server.
 *
 */
public class SecurityInitializer extends LocalObject implements ORBInitializer {

    private SecurityControllerImpl sc;

    /**
     * Registers the security controller as an initial reference.
     */
    public void pre_init(ORBInitInfo info) {
        try {
            String authHost = System.getProperty("com.fensalor.security.authHost");
            String authPort = System.getProperty("com.fensalor.security.authPort");
            if (authHost != null && authPort != null) {
                try {
                    // A null result, as returned while creation is already underway, or any
                    // exception including a failed cast, falls back to a new instance.
                    sc = (SecurityControllerImpl) Security.getPrimarySecurityController();
                } catch (Exception e) {
                    sc = null;
                }
            }
            if (sc == null)
                sc = new SecurityControllerImpl();
            // A registration failure is reported to the ORB.
            info.register_initial_reference("SecurityController", sc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void post_init(ORBInitInfo info) {
        // Any failure creating the codec or adding interceptors is ignored, leaving the ORB
        // without them.
        try {
            // CDR encapsulation, version 1.2.
            Encoding encoding = new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2);
            Codec codec = info.codec_factory().create_codec(encoding);
            RequestInterceptor r = new RequestInterceptor(sc, codec);
            info.add_client_request_interceptor(r);
            info.add_server_request_interceptor(r);
        } catch (Exception e) {
        }
    }
}
