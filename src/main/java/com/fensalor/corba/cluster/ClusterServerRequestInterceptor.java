/*
 * Server-side counterpart of the client interceptor, acting only for requests whose object adapter
 * id maps to a cluster-aware container in the EJBManager. On receive_request, a stateful container
 * takes session state from context 19003. On every reply path, a request that carried view context
 * 19001 is answered with a ViewNegotiation in context 19002, and the container's session state is
 * returned as context 19003. Each hook looks the container up again through getContainer, so the
 * interceptor keeps no per-request state.
 */
package com.fensalor.corba.cluster;

import com.fensalor.corba.cluster.idl.ClusterNode;
import com.fensalor.corba.cluster.idl.LoadBalancePolicyValue;
import com.fensalor.corba.cluster.idl.ViewNegotiation;
import com.fensalor.corba.cluster.idl.ViewNegotiationHelper;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.ejb.container.StatefulContainer;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.Codec;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class ClusterServerRequestInterceptor
	extends LocalObject implements ServerRequestInterceptor {

	protected Codec codec;

	public ClusterServerRequestInterceptor(Codec codec) {
		this.codec=codec;
	}

	public String name() {
		return getClass().getName();
	}

	public void destroy() {
	}

	public void receive_request_service_contexts(ServerRequestInfo ri) {
	}

	public void receive_request(ServerRequestInfo ri) {
		receiveSessionState(ri);
	}

	public void send_reply(ServerRequestInfo ri) {
		sendView(ri);
		sendSessionState(ri);
	}

	public void send_exception(ServerRequestInfo ri) {
		sendView(ri);
		sendSessionState(ri);
	}

	public void send_other(ServerRequestInfo ri) {
		sendView(ri);
		sendSessionState(ri);
	}

	private void sendView(ServerRequestInfo ri) {
		Container cn = getContainer(ri);
		// A null container covers both a missing EJBManager and an adapter id with no registered
		// container.
		if (cn == null || !cn.isClusterAware())
			return;

		try {
			// Only the presence of the client's view context matters; its view id is never read,
			// so a view is sent back whenever the client sent one.
			ri.get_request_service_context(19001);
		} catch (BAD_PARAM e) {
			// no view context.
			return;
		}

		long vid = cn.getCurrentViewId();
		LoadBalancePolicyValue lbv;
		byte[] oid = ri.object_id();
		// Home objects and bean instances can use different balancing policies, chosen here by the
		// object id of the target.
		if (Container.isHomeOID(oid))
			lbv = cn.getHomeLoadBalancePolicy();
		else
			lbv = cn.getObjectLoadBalancePolicy();
		ClusterNode[] cnts = cn.getClusterNodeList();

		// Send new context.
		ViewNegotiation vnt = new ViewNegotiation();
		// The container's long view id is narrowed to int to fit the struct field.
		vnt.view_id = (int)vid;
		vnt.load_balance_policy = lbv;
		vnt.node_list = cnts;

		ServiceContext sc = new ServiceContext();
		sc.context_id = 19002;
		try {
			Any any = ORB.init().create_any();
			ViewNegotiationHelper.insert(any, vnt);
			sc.context_data = codec.encode_value(any);
		} catch (Exception e) {
			throw new INTERNAL();
		}

		ri.add_reply_service_context(sc, false);
	}

	private void receiveSessionState(ServerRequestInfo ri) {
		Container cn = getContainer(ri);
		// Session state applies only to stateful containers; the instanceof test also rejects a
		// null container.
		if (!(cn instanceof StatefulContainer))
			return;

		if (!cn.isClusterAware())
			return;

		ServiceContext sc = null;
		try {
			sc = ri.get_request_service_context(19003);
		} catch (BAD_PARAM e) {
			return;
		}

		try {
			StatefulContainer cnu = (StatefulContainer)cn;
			// Any container failure, checked or unchecked, reaches the client as an
			// UnknownException wrapping the cause.
			cnu.setSessionState(ri.object_id(), sc.context_data);
		} catch (Throwable e) {
			throw new UnknownException(e);
		}
	}

	private void sendSessionState(ServerRequestInfo ri) {
		Container cn = getContainer(ri);
		if (!(cn instanceof StatefulContainer))
			return;

		if (!cn.isClusterAware())
			return;

		try {
			StatefulContainer cnu = (StatefulContainer)cn;
			byte[] state = cnu.getSessionState(ri.object_id());
			// A null state adds no context, so the client keeps whatever it stored before; the
			// client clears its copy only when it receives an empty payload.
			if (state != null) {
				ServiceContext sc = new ServiceContext();
				sc.context_id = 19003;
				sc.context_data = state;
				ri.add_reply_service_context(sc, false);
			}
		} catch (Throwable e) {
			throw new UnknownException(e);
		}
	}

	private Container getContainer(ServerRequestInfo ri) {
		// When EJBService returns no manager, getContainer returns null and every hook does
		// nothing.
		EJBManager emx = EJBService.getEJBManager();
		if (emx == null)
			return null;
		// The request's adapter id is the key into the manager's containers.
		return emx.getContainer(ri.adapter_id());
	}
}
