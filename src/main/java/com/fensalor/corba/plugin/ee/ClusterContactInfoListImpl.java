package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.cluster.idl.ClusterNode;
import com.fensalor.corba.cluster.idl.LoadBalancePolicyValue;
import com.fensalor.corba.cluster.idl.ViewNegotiation;
import com.fensalor.corba.ee.impl.transport.CorbaContactInfoListImpl;
import com.fensalor.corba.ee.impl.transport.CorbaContactInfoListIteratorImpl;
import com.fensalor.corba.ee.pept.transport.ContactInfo;
import com.fensalor.corba.ee.spi.ior.IOR;
import com.fensalor.corba.ee.spi.orb.ORB;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

public class ClusterContactInfoListImpl extends CorbaContactInfoListImpl
{

    /**
     * The current view.
     */
    private ViewNegotiation currentView = null;

    /**
     * The current view ID.
     */
    private long currentViewId = -1L;

    /**
     * The current load balance policy.
     */
    private LoadBalancePolicyValue loadBalancePolicy
        = LoadBalancePolicyValue.STICKY;

    /**
     * The contact info list created from the current view.
     */
    private ContactInfo[] alternateContactInfoList;

    /**
     * The weight information of each addresses in {@link #alternateContactInfoList}.
     */
    private Weight[] weightList;

    private static Random random = new Random();


    public ClusterContactInfoListImpl(ORB orb)
    {
        super(orb);
    }

    public ClusterContactInfoListImpl(ORB orb, IOR ior)
    {
        super(orb, ior);
    }

    /**
     * Synchronized because rotation reorders the shared array in place. The list handed to the
     * iterator is a copy of that array, so later rotations do not affect it.
     */
    @Override public synchronized Iterator iterator()
    {
        if (alternateContactInfoList == null)
            return super.iterator();
        rotateAddressList(alternateContactInfoList, weightList, loadBalancePolicy);
        return new CorbaContactInfoListIteratorImpl(orb, this, primaryContactInfo,
                Arrays.asList(alternateContactInfoList.clone()));
    }

    public LoadBalancePolicyValue getLoadBalancePolicy()
    {
        return loadBalancePolicy;
    }

    public long getCurrentViewId()
    {
        return currentViewId;
    }

    /**
     * Applies a view only when it differs; an identical view keeps the current order and the
     * STICKY head.
     */
    public synchronized void updateView(ViewNegotiation newView)
    {
        if (isViewChanged(currentView, newView)) {
            currentView = newView;
            setCurrentView(newView);
        }
    }

    /**
     * Nodes are compared by position, so the same nodes in another order count as a change.
     * newView must be non-null.
     */
    private boolean isViewChanged(ViewNegotiation oldView, ViewNegotiation newView)
    {
        if (oldView == null)
            return true;
        if (oldView.view_id != newView.view_id)
            return true;
        if (oldView.load_balance_policy != newView.load_balance_policy)
            return true;
        if (oldView.node_list.length != newView.node_list.length)
            return true;
        for (int i = 0; i < newView.node_list.length; ++i) {
            ClusterNode oldNode = oldView.node_list[i];
            ClusterNode newNode = newView.node_list[i];
            if (!oldNode.host_name.equals(newNode.host_name)
                    || oldNode.port != newNode.port
                    || oldNode.weight != newNode.weight)
                return true;
        }
        return false;
    }

    private void setCurrentView(ViewNegotiation view)
    {
        loadBalancePolicy = view.load_balance_policy;
        currentViewId = view.view_id;

        ContactInfo primary = null;
        // Taken before the array is replaced below, since afterwards only the new nodes remain.
        if (alternateContactInfoList != null) {
            /*
             * Keep a reference to the first node of the old list. With the STICKY
             * policy it is moved back to the head of the new list, if it exists in
             * the new view.
             */
            primary = alternateContactInfoList[0];
        }
        /*
         * Create the alternate contact info list according to the current view. Before that,
         * we must shuffle the content of the view, in case that the order of the node list is
         * the same in the view at the server side.
         */
        ClusterNode[] nodes = view.node_list.clone();
        Collections.shuffle(Arrays.asList(nodes), random);
        alternateContactInfoList = new ContactInfo[nodes.length];
        for (int i = 0; i < nodes.length; ++i) {
            ClusterNode node = nodes[i];
            // The port arrives as a signed short and is widened to 0..65535 first.
            ContactInfo contactInfo = createContactInfo("IIOP_CLEAR_TEXT",
                    node.host_name, shortToInt(node.port));
            alternateContactInfoList[i] = contactInfo;
        }
        if (loadBalancePolicy == LoadBalancePolicyValue.STICKY && primary != null) {
            /*
             * For STICKY policy, move the primary to the head of the list, if it exists.
             */
            for (int i = 0; i < alternateContactInfoList.length; ++i) {
                // Found by equals. If the old head is absent from the new view, the shuffled order
                // stays.
                if (primary.equals(alternateContactInfoList[i])) {
                    swap(alternateContactInfoList, i, 0);
                    break;
                }
            }
        }
        // Only WEIGHTED gets a weight list, and it stays index-aligned with
        // alternateContactInfoList.
        if (loadBalancePolicy == LoadBalancePolicyValue.WEIGHTED) {
            /*
             * Create the weight list if the new view uses WEIGHTED policy.
             */
            weightList = createWeightList(nodes);
        } else {
            weightList = null;
        }
    }

    /**
     * Lists of zero or one address are left as they are. WEIGHTED passes weights to weightedRotate,
     * which indexes them; only a WEIGHTED view builds them.
     */
    protected void rotateAddressList(ContactInfo[] addrs, Weight[] weights,
            LoadBalancePolicyValue loadBalancePolicy)
    {
        if (addrs == null || addrs.length <= 1)
            return;

        switch (loadBalancePolicy.value()) {
        case LoadBalancePolicyValue._ROUND_ROBIN:
            roundRobinRotate(addrs);
            break;
        case LoadBalancePolicyValue._RANDOM:
            randomRotate(addrs);
            break;
        case LoadBalancePolicyValue._WEIGHTED:
            weightedRotate(addrs, weights);
            break;
        default:
            /*
             * Other policies need no rotation.
             */
            break;
        }
    }

    /**
     * Rotate by one position using Round-Robin method, with the first node move
     * to the last of the list, and everything after it move to left by one
     * position.
     *
     * @param addrs the address list to rotate
     */
    private static void roundRobinRotate(ContactInfo[] addrs)
    {
        // Example: [A, B, C] becomes [B, C, A].
        ContactInfo first = addrs[0];
        System.arraycopy(addrs, 1, addrs, 0, addrs.length - 1);
        addrs[addrs.length - 1] = first;
    }

    /**
     * Swaps one randomly chosen node with the first node of the list.
     *
     * @param addrs the address list to rotate
     */
    private static void randomRotate(ContactInfo[] addrs)
    {
        // rand may be 0, in which case the order is unchanged.
        int rand = random.nextInt(addrs.length);
        swap(addrs, rand, 0);
    }

    /**
     * Creates the weight list of the given weight information.
     *
     * @param nodes the nodes carrying the weight information
     * @return a {@link Weight} array containing the weight list
     */
    private static Weight[] createWeightList(ClusterNode[] nodes)
    {
        /*
         * (1) Calculates the greatest common divisor (gcd) of the weight
         *     information of all the nodes.
         * (2) The quota of each node is:
         *         current = quota = weight / gcd
         */
        int gcd = 0;
        for (ClusterNode node : nodes) {
            // Weights are clamped to 1..100; the view's nodes keep their own value, so the same
            // view sent again compares equal.
            int weight = node.weight;
            if (weight <= 0)
                weight = 1;
            else if (weight > 100)
                weight = 100;
            if (gcd == 0)
                gcd = weight;
            else
                gcd = gcd(gcd, weight);
        }
        assert gcd != 0;

        Weight[] weights = new Weight[nodes.length];
        for (int j = 0; j < nodes.length; ++j) {
            // Example: weights 20, 30, 50 give gcd 10 and quotas 2, 3, 5, so five picks in every
            // ten go to the third node.
            int quota = Math.min(Math.max(nodes[j].weight, 1), 100) / gcd;
            weights[j] = new Weight(quota);
        }
        return weights;
    }

    /**
     * Rotate using Weighted method.
     * <p>
     * Starting at a random position, the first node with non-zero remaining
     * quota is searched for. If no such node exists, the quotas of all nodes
     * are restored and the node at the random start position is taken.
     * <p>
     * The chosen node is swapped with the first node of the list, and its
     * remaining quota is decreased by one.
     *
     * @param addrs the address list to rotate
     * @param weights the weight list
     */
    private static void weightedRotate(ContactInfo[] addrs, Weight[] weights)
    {
        int len = addrs.length;
        assert len == weights.length;
        /*
         * Start the search in a random place, in case that a node with less
         * index in the list is always the first to be chosen.
         */
        int i = random.nextInt(len);
        boolean found = false;
        for (int j = 0; j < len; ++j) {
            if (weights[i].current != 0) {
                found = true;
                break;
            }
            // A full unsuccessful pass wraps i back to its random start, which is the node taken
            // after quotas are reset.
            if (++i == len)
                i = 0;
        }
        if (!found) {
            for (Weight weight : weights) {
                weight.current = weight.quota;
            }
        }
        swap(addrs, i, 0);
        // Weights are swapped together with addresses so each weight stays with its node.
        swap(weights, i, 0);
        // A restored quota is always at least 1, so current never drops below 0.
        --weights[0].current;
    }

    private static <T> void swap(T[] arr, int i, int j)
    {
        if (i == j) return;
        T tmp = arr[i];
        arr[i] = arr[j];
        arr[j] = tmp;
    }

    private static int gcd(int x, int y)
    {
        // Euclid's algorithm for positive inputs, e.g. gcd(30, 20): 30%20=10, 20%10=0, result 10.
        while (y > 0) {
            int tmp = x % y;
            x = y;
            y = tmp;
        }
        return x;
    }

    private static int shortToInt(short s)
    {
        // Reads the short as unsigned, e.g. -29536 becomes 36000 and -1 becomes 65535.
        return s < 0 ? s + 65536 : s;
    }


    protected final static class Weight
    {
        public final int quota;
        public int current;

        public Weight(int quota)
        {
            current = quota;
            this.quota = quota;
        }
    }
}
