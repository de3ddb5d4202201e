/*
 * IDL struct that the server interceptor returns to clients, holding the container's view id, its
 * load-balancing policy for the target and the list of cluster nodes. The fields start as 0 and
 * null until they are filled.
 */
package com.fensalor.corba.cluster.idl;

public final class ViewNegotiation implements org.omg.CORBA.portable.IDLEntity {

		public ViewNegotiation() {
		}

		public int view_id = 0;
		public LoadBalancePolicyValue load_balance_policy = null;
		public ClusterNode[] node_list = null;

	public ViewNegotiation(int view_id, LoadBalancePolicyValue load_balance_policy,
		ClusterNode[] node_list) {
			this.view_id = view_id;
			this.load_balance_policy = load_balance_policy;
			this.node_list = node_list;
		}
}
