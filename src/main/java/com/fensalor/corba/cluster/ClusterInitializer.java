/*
 * Registers the cluster request interceptors once the ORB has been set up. post_init takes the
 * view and session-state transfers from the ORBFactory singleton and, only when both exist, builds
 * one codec that the client and server interceptors share.
 */
package com.fensalor.corba.cluster;

import com.fensalor.corba.ORBFactory;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

public class ClusterInitializer
	extends LocalObject implements ORBInitializer {

	public void pre_init(ORBInitInfo info) {
	}

	public void post_init(ORBInitInfo info) {
		ORBFactory factory = ORBFactory.getInstance();
		ViewTransfer vxf = factory.getViewTransfer();
		SessionStateTransfer txf = factory.getSessionStateTransfer();
		if (vxf != null && txf != null) {
			try {
				// The arguments are format 0, major version 1 and minor version 2; both
				// interceptors use the resulting codec, so the encoding and decoding sides agree.
				Encoding enc = new Encoding((short)0, (byte)1, (byte)2);
				Codec codec = info.codec_factory().create_codec(enc);
				info.add_client_request_interceptor(
					new ClusterClientRequestInterceptor(codec, vxf, txf));
				info.add_server_request_interceptor(
					new ClusterServerRequestInterceptor(codec));
			} catch (Exception e) {
				// Failures are printed and swallowed, so ORB startup continues, possibly with only
				// the client interceptor registered.
				e.printStackTrace();
			}
		}
	}
}
