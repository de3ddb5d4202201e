/*
 * Contact list for a cluster reference. Once a server view is applied, it replaces the default
 * alternate addresses with the view's nodes and reorders them on each iteration by the view's
 * load-balance policy. updateView rebuilds the node array only when the view really differs. For
 * WEIGHTED it also builds a parallel weight array. iterator rotates the array in place and hands a
 * copy to a new iterator, so the head entry is tried first. Both methods are synchronized because
 * both change these arrays. Before any view arrives, the inherited iteration is used.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.corba.cluster.idl.ClusterNode;
import com.fensalor.corba.cluster.idl.LoadBalancePolicyValue;
import com.fensalor.corba.cluster.idl.ViewNegotiation;
import com.sun.corba.se.impl.transport.CorbaContactInfoListImpl;
import com.sun.corba.se.impl.transport.CorbaContactInfoListIteratorImpl;
import com.sun.corba.se.pept.transport.ContactInfo;
import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.orb.ORB;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

public class ClusterContactInfoListImpl
    extends CorbaContactInfoListImpl
{
    /**
     * Last applied view; it stays null until the first updateView, so any first view counts as a
     * change.
     */
    private ViewNegotiation currentView;

    /**
     * -1 until a view has been applied.
     */
    private long currentViewId;

    private LoadBalancePolicyValue loadBalancePolicy;

    /**
     * The two arrays are parallel: weightList[i] belongs to alternateContactInfoList[i], and they
     * are always swapped together. weightList is null unless the policy is WEIGHTED.
     */
    private ContactInfo[] alternateContactInfoList;
    private Weight[] weightList;

    /**
     * One generator shared by every instance, used for shuffling, random rotation and weighted
     * start points.
     */
    private static Random random = new Random();

    public ClusterContactInfoListImpl(ORB orb)
    {
        super(orb);
        this.currentView = null;
        this.currentViewId = -1;
        this.loadBalancePolicy = LoadBalancePolicyValue.STICKY;
    }

    public ClusterContactInfoListImpl(ORB orb, IOR ior)
    {
        super(orb, ior);
        this.currentView = null;
        this.currentViewId = -1;
        this.loadBalancePolicy = LoadBalancePolicyValue.STICKY;
    }

    @Override
    public synchronized Iterator iterator() {
        if (alternateContactInfoList == null) {
            return super.iterator();
        }
        rotateAddressList(alternateContactInfoList, weightList, loadBalancePolicy);
        // A clone is passed so that later rotations do not reorder the list an earlier iterator is
        // still walking.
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

    public synchronized void updateView(ViewNegotiation view)
    {
        if (isViewChanged(currentView, view)) {
            currentView = view;
            setCurrentView(view);
        }
    }

    /**
     * v2 must be non-null. The order of the nodes does not count: setCurrentView shuffles the
     * kept view's list, and each server sends its own node first.
     */
    private boolean isViewChanged(ViewNegotiation v1, ViewNegotiation v2)
    {
        if (v1 == null) {
            return true;
        }
        if (v1.view_id != v2.view_id) {
            return true;
        }
        if (v1.load_balance_policy != v2.load_balance_policy) {
            return true;
        }
        if (v1.node_list.length != v2.node_list.length) {
            return true;
        }
        search:
        for (int i = 0; i < v2.node_list.length; ++i) {
            ClusterNode ni2 = v2.node_list[i];
            for (ClusterNode ni1 : v1.node_list) {
                if (ni1.host_name.equals(ni2.host_name)
                    && ni1.port == ni2.port
                    && ni1.weight == ni2.weight) {
                    continue search;
                }
            }
            return true;
        }
        return false;
    }

    private void setCurrentView(ViewNegotiation view)
    {
        loadBalancePolicy = view.load_balance_policy;
        currentViewId = view.view_id;

        ContactInfo currentServer = null;
        if (alternateContactInfoList != null) {
            // The current head is remembered so STICKY can put the same server first again after
            // the rebuild.
            currentServer = alternateContactInfoList[0];
        }

        // 随机打乱序列
        Collections.shuffle(Arrays.asList(view.node_list), random);

        alternateContactInfoList = new ContactInfo[view.node_list.length];
        for (int i = 0; i < view.node_list.length; ++i) {
            ClusterNode node = view.node_list[i];
            // Every node becomes a clear-text entry, and its short port is read as unsigned.
            ContactInfo nodeInfo = createContactInfo("IIOP_CLEAR_TEXT", node.host_name,
                                                     shortToInt(node.port));
            alternateContactInfoList[i] = nodeInfo;
        }

        // Under STICKY the previous head is found by equals and swapped back to the front. If it
        // is no longer in the view, the shuffled order stays.
        if (loadBalancePolicy == LoadBalancePolicyValue.STICKY && currentServer != null) {
            for (int i = 0; i < alternateContactInfoList.length; ++i) {
                if (currentServer.equals(alternateContactInfoList[i])) {
                    swap(alternateContactInfoList, i, 0); // move current server to head
                    break;
                }
            }
        }

        if (loadBalancePolicy == LoadBalancePolicyValue.WEIGHTED) {
            // 如果是基于权重的负载均衡，生成权重列表
            this.weightList = createWeightList(view.node_list);
        } else {
            this.weightList = null;
        }
    }

    /**
     * Policy ROUND_ROBIN rotates round robin, RANDOM swaps a random entry to the head, and WEIGHTED
     * uses weights.
     * Any other value leaves the order unchanged. Lists with fewer than two entries are never
     * touched.
     */
    protected void rotateAddressList(ContactInfo[] addrList, Weight[] weightList, LoadBalancePolicyValue policy)
    {
        if (addrList == null || addrList.length <= 1) { // do nothing;
            return;
        }

        switch (policy.value()) {
            case LoadBalancePolicyValue._ROUND_ROBIN:
                roundRobinRotate(addrList);                                  // round robin rotate;
                break;
            case LoadBalancePolicyValue._RANDOM:
                randomRotate(addrList);                                      // random rotate;
                break;
            case LoadBalancePolicyValue._WEIGHTED:                           // weighted rotate;
                weightedRotate(addrList, weightList);
                break;
            default:                                                         // none rotate
                break;
        }
    }

    /**
     * Moves the head to the tail in place, so [A, B, C] becomes [B, C, A].
     */
    private static void roundRobinRotate(ContactInfo[] addrList)
    {
        ContactInfo head = addrList[0];
        System.arraycopy(addrList, 1, addrList, 0, addrList.length-1);
        addrList[addrList.length-1] = head;
    }

    /**
     * The drawn index can be 0, and then the order stays the same.
     */
    private static void randomRotate(ContactInfo[] addrList)
    {
        int index = random.nextInt(addrList.length);
        swap(addrList, index, 0);
    }

    /**
     * quota is the reduced weight for one round; current counts the picks left before the round is
     * refilled.
     */
    protected static final class Weight
    {
        public Weight(int weight)
        {
            this.current = weight;
            this.quota = weight;
        }

        public final int quota; // 配额

        public int current; // 剩余次数
    }

    /**
     * Weights are clamped to 1..100 without changing the view's nodes, so the gcd is always
     * at least 1. Example: 20, 30, 50 give gcd 10 and quotas 2, 3, 5.
     */
    private static Weight[] createWeightList(ClusterNode[] view)
    {
        // 求所有权重的最大公约数
        int gcd = 0;
        short[] clamped = new short[view.length];
        int n = 0;
        for (ClusterNode node : view) {
            short w = node.weight;
            if (w <= 0) {
                w = 1;
            } else if (w > 100) {
                w = 100;
            }
            clamped[n++] = w;
            if (gcd == 0) {
                gcd = w;
            } else {
                gcd = gcd(gcd, w);
            }
        }
        assert(gcd != 0);

        Weight[] list = new Weight[view.length];
        for (int i = 0; i < view.length; ++i) {
            // Every clamped weight is a multiple of gcd, so every quota is at least 1.
            int w = clamped[i] / gcd;
            list[i] = new Weight(w);
        }
        return list;
    }

    /**
     * The scan starts at a random index and walks cyclically to the first node with picks left. If
     * none has any, every node is refilled to its quota, and the scan has wrapped back to the
     * random start. The chosen node and its weight move to the head, and one pick is spent. With
     * quotas 2, 3, 5, each run of 10 calls puts each node first 2, 3 and 5 times.
     */
    private static void weightedRotate(ContactInfo[] addrList, Weight[] weights)
    {
        int size = addrList.length;
        assert(size == weights.length);

        int startIndex = random.nextInt(size);

        int index = startIndex;
        boolean hasCandidate = false;
        for (int i = 0; i < size; ++i) {
            if (weights[index].current != 0) {
                hasCandidate = true;
                break;
            }
            if (++index == size) {
                index = 0;
            }
        }
        if (!hasCandidate) {
            for (int i = 0; i < size; ++i) {
                weights[i].current = weights[i].quota;
            }
        }

        swap(addrList, index, 0);
        swap(weights, index, 0);
        weights[0].current -= 1;
    }

    private static <T> void swap(T[] arr, int i1, int i2)
    {
        if (i1 != i2) {
            T temp = arr[i1];
            arr[i1] = arr[i2];
            arr[i2] = temp;
        }
    }

    /**
     * Euclid's method: gcd(20, 30) goes through (30, 20), then (20, 10), then (10, 0), and returns
     * 10.
     */
    private static int gcd(int m, int n)
    {
        while (n > 0) {
            int temp = m % n;
            m = n;
            n = temp;
        }
        return m;
    }

    /**
     * Reads the short as unsigned, so -21236 becomes 44300.
     */
    private static int shortToInt(short s)
    {
        return s >= 0 ? s : s + 65536;
    }

}
