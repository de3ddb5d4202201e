/*
 * Attaches cluster data to outgoing remote calls and applies what the replies bring back. On
 * send_request, a call to a non-local target carries two service contexts: the current view from
 * the ViewTransfer as context 19001, and any session state from the SessionStateTransfer as
 * context 19003. Every reply path (a normal reply, an exception or any other outcome) reads
 * context 19002 into the ViewTransfer and context 19003 into the SessionStateTransfer. The Codec
 * given to the constructor encodes and decodes only the view values; session state travels as raw
 * bytes.
 */
package com.fensalor.corba.cluster;

import com.fensalor.corba.cluster.idl.ViewContext;
import com.fensalor.corba.cluster.idl.ViewContextHelper;
import com.fensalor.corba.cluster.idl.ViewNegotiation;
import com.fensalor.corba.cluster.idl.ViewNegotiationHelper;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.Codec;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;

public class ClusterClientRequestInterceptor
	extends LocalObject implements ClientRequestInterceptor {

	protected Codec          codec;
	protected ViewTransfer   vxf;
	protected SessionStateTransfer     txf;

	public ClusterClientRequestInterceptor
	(Codec codec, ViewTransfer vxf, SessionStateTransfer txf) {
		this.codec  = codec;
		this.vxf   = vxf;
		this.txf  = txf;
	}

	public String name() {
		return getClass().getName();
	}

	public void destroy() {
	}

	public void send_request(ClientRequestInfo ri) {
		// Calls whose effective target is collocated in this process get no contexts, so local
		// calls carry neither view nor session state.
		if (((ObjectImpl)ri.effective_target())._is_local())
			return;

		sendView(ri);
		sendSessionState(ri);
	}

	public void send_poll(ClientRequestInfo ri) {
	}

	public void receive_reply(ClientRequestInfo ri) {
		receiveView(ri);
		receiveSessionState(ri);
	}

	public void receive_exception(ClientRequestInfo ri) {
		receiveView(ri);
		receiveSessionState(ri);
	}

	public void receive_other(ClientRequestInfo ri) {
		receiveView(ri);
		receiveSessionState(ri);
	}

	protected void sendView(ClientRequestInfo ri) {
		ViewContext vxc = vxf.getCurrentView();
		// With no current view nothing is sent, and the server interceptor in turn sends no view
		// back, because it answers only requests that carry context 19001.
		if (vxc == null)
			return;

		ServiceContext sc = new ServiceContext();
		sc.context_id = 19001;

		try {
			Any any = ORB.init().create_any();
			ViewContextHelper.insert(any, vxc);
			sc.context_data = codec.encode_value(any);
		} catch (Exception e) {
			// Any encoding failure reaches the caller as INTERNAL, without the original exception.
			throw new INTERNAL();
		}

		ri.add_request_service_context(sc, false);
	}

	protected void receiveView(ClientRequestInfo ri) {
		ViewNegotiation vnt = null;

		ServiceContext sc = null;
		try {
			// The interceptor API raises BAD_PARAM when the reply has no context with this id,
			// which is the normal case for replies from containers that are not cluster-aware.
			sc = ri.get_reply_service_context(19002);
		} catch (BAD_PARAM e) {
			// no view context
			return;
		}

		try {
			Any any = codec.decode_value(sc.context_data, ViewNegotiationHelper.type());
			vnt = ViewNegotiationHelper.extract(any);
		} catch (Exception e) {
			// View data that cannot be decoded fails the reply with INITIALIZE, and the current
			// view is left unchanged.
			throw new INITIALIZE();
		}

		vxf.setCurrentView(vnt);
	}

	protected void receiveSessionState(ClientRequestInfo ri) {
		ServiceContext sc = null;

		try {
			sc = ri.get_reply_service_context(19003);
		} catch (BAD_PARAM e) {
			// no session state
			return;
		}

		// An empty payload tells the client to drop its stored state, and any non-empty payload
		// replaces it.
		if (sc.context_data.length != 0)
			txf.setSessionState(ri, sc.context_data);
		else
			txf.removeSessionState(ri);
	}

	protected void sendSessionState(ClientRequestInfo ri) {
		byte[] state = txf.getSessionState(ri);
		if (state != null) {
			ServiceContext sc = new ServiceContext();
			sc.context_id = 19003;
			sc.context_data = state;
			// Passing true replaces an existing context 19003 on the request instead of raising an
			// error, unlike the view context, which is added with false.
			ri.add_request_service_context(sc, true);
		}
	}
}
