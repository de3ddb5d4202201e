/*
 * Lets the ORB accept IIOP through the Muxer's shared port instead of a listening socket of its
 * own, and adds CSIv2 security data to the object references it publishes. Once initialize
 * registers it with the Muxer, acceptConnection tests the first four bytes of an incoming stream.
 * handleConnection turns a matching socket into a MuxSocketOrChannelConnection in the ORB's
 * inbound cache. When the ORB builds an IOR template, addToIORTemplate looks up the EJB container
 * named by the object adapter. If that container declares security mechanisms, a CSI mechanism
 * list component is appended to each IIOP profile able to carry components.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.deploy.runtime.CSISecMechanisms;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.net.InputBuffer;
import com.fensalor.net.MuxAcceptor;
import com.fensalor.net.Muxer;
import com.fensalor.security.GSSUtil;
import com.sun.corba.se.impl.encoding.EncapsOutputStream;
import com.sun.corba.se.impl.oa.poa.Policies;
import com.sun.corba.se.impl.transport.SocketOrChannelAcceptorImpl;
import com.sun.corba.se.pept.transport.EventHandler;
import com.sun.corba.se.spi.ior.IORTemplate;
import com.sun.corba.se.spi.ior.TaggedComponent;
import com.sun.corba.se.spi.ior.TaggedComponentBase;
import com.sun.corba.se.spi.ior.iiop.GIOPVersion;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPFactories;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.orb.ORB;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_NULL_TAG;

public class MuxSocketOrChannelAcceptor extends SocketOrChannelAcceptorImpl 
    implements MuxAcceptor {
    private ORB orb;
    private Muxer muxer;
    private boolean initialized;

    private final static int GIOP_MAGIC = 0x47494f50; // GIOP

    /**
     * The superclass gets the Muxer's port, so the port this acceptor reports to the ORB is the
     * Muxer's port.
     */
    public MuxSocketOrChannelAcceptor(ORB orb, Muxer muxer) {
        super(orb, muxer.getPort());
        this.orb = orb;
        this.muxer = muxer;
	this.initialized = false;
    }

    /**
     * Returns true only on the first call; later calls return false without registering again, so
     * the Muxer and the connection cache never receive this acceptor twice.
     */
    public boolean initialize() {
        if (initialized == true)
            return false;

        // register as a MuxAcceptor
        muxer.registerMuxAcceptor(this);

        // register as a InboundConnectionCache
        orb.getCorbaTransportManager().getInboundConnectionCache(this);

        initialized = true;

        return true;
    }

    public boolean initialized() {
	return initialized;
    }

    /**
     * Returning false keeps the ORB from waiting for accept events for this acceptor; with the
     * empty accept, sockets reach it only through handleConnection.
     */
    public boolean shouldRegisterAcceptEvent() {
        return false;
    }

    public void accept() {
    }

    /**
     * Builds a big-endian int from the next four values, each shifted into its slot and masked to
     * eight bits so a negative value cannot spill into the other bytes. The connection is claimed
     * only when the result equals GIOP_MAGIC.
     */
    public boolean acceptConnection(InputBuffer in) throws IOException {
        int b1 = in.get() << 24 & 0xff000000;
        int b2 = in.get() << 16 & 0x00ff0000;
        int b3 = in.get() << 8  & 0x0000ff00;
        int b4 = in.get() << 0  & 0x000000ff;
        return (b1 | b2 | b3 | b4) == GIOP_MAGIC; // GIOP?
    }

    /**
     * The new connection is added to this acceptor's inbound cache before any selector
     * registration.
     */
    public void handleConnection(Socket s) {
        MuxSocketOrChannelConnection c = new 
            MuxSocketOrChannelConnection(orb, this, s);
        getConnectionCache().add(c);
	// Only connections that ask for event-driven reads are registered with the transport's
	// selector 0; others are not registered.
	if (c.shouldRegisterServerReadEvent())
	    orb.getTransportManager().getSelector(0).registerForEvent(c.getEventHandler());
	// Reclaim runs after the add, so the cache's reclaim pass already sees the new connection.
	getConnectionCache().reclaim();
    }

    public void close() {
        // unregister from the Muxer
        muxer.unregisterMuxAcceptor(this);
    }

    /**
     * Null matches shouldRegisterAcceptEvent returning false: this acceptor has no accept event to
     * handle.
     */
    public EventHandler getEventHandler() {
	return null;
    }

    // Adds the CSIv2 security components of the target EJB container
    // to the IIOP profile templates.
    public void addToIORTemplate(
	IORTemplate iorTemplate,
	Policies policies,
	String codebase)
    {
	// The superclass adds the IIOP profile templates first; the security components are then
	// attached to those profiles.
	super.addToIORTemplate(iorTemplate, policies, codebase);
        CSISecMechanisms mechs = getSecurityMechanisms(iorTemplate);
	// Null means no EJB manager, an adapter outside RootPOA/EJB, or no matching container, and the
	// template stays as the superclass built it.
	if (mechs != null) {
	    addSecurityComponents(iorTemplate, mechs);
	}
    }

    private void addSecurityComponents(IORTemplate iorTemplate, CSISecMechanisms mechs)
    {
        // Iterates over a copy because the loop may remove and add entries in iorTemplate itself.
        List<Object> temps = new ArrayList<Object>(iorTemplate);
        for (Object obj : temps) {
            if (!(obj instanceof IIOPProfileTemplate))
                continue;
            IIOPProfileTemplate profileTemplate = (IIOPProfileTemplate) obj;
            GIOPVersion v = profileTemplate.getGIOPVersion();
            // GIOP versions that cannot carry profile components are skipped and get no security
            // data.
            if (!v.supportsIORIIOPProfileComponents())
                continue;

            // When SSL is required the profile is rebuilt on the same host with port 0, and its
            // components are copied over with addAll. The profile then offers no plain IIOP port,
            // and the only ports published are those in the TLS component.
            if (mechs.isSSLRequired()) {
                // force the creation of an IIOP address with port == 0
                IIOPAddress addr = profileTemplate.getPrimaryAddress();
                addr = IIOPFactories.makeIIOPAddress(orb, addr.getHost(), 0);
                IIOPProfileTemplate temp = 
                    IIOPFactories.makeIIOPProfileTemplate(orb, v, addr);
                temp.addAll(profileTemplate);
                iorTemplate.remove(profileTemplate);
                iorTemplate.add(temp);
                profileTemplate = temp;
            }

            // Each qualifying profile gets its own newly built component, so makeSecurityComponent
            // runs once per profile.
            profileTemplate.add(makeSecurityComponent(mechs));
        }
    }

    /**
     * Maps an adapter name of exactly three parts, RootPOA, EJB and a container name, to that
     * container's security mechanisms. For example {"RootPOA","EJB","Orders"} asks the EJB manager
     * for container "Orders", while any other shape returns null.
     */
    private CSISecMechanisms getSecurityMechanisms(IORTemplate iorTemplate)
    {
        EJBManager ejbManager = EJBService.getEJBManager();
        if (ejbManager == null)
            return null;

        Container ejb = null;
        String[] name = iorTemplate.getObjectKeyTemplate().getObjectAdapterId().getAdapterName();
        if (name.length == 3 && name[0].equals("RootPOA") && name[1].equals("EJB")) {
            ejb = ejbManager.getContainer(name[2]);
        }

        if (ejb == null)
            return null;

        return ejb.getEJBModel().getSecurityMechanisms();
    }

    /**
     * Combines one transport, one authentication and one attribute layer into a single
     * CompoundSecMech. Its target_requires is the OR of the three layers' requirement bits, cut to
     * a short, and the list is marked not stateful.
     */
    private TaggedComponent makeSecurityComponent(CSISecMechanisms mechs)
    {
        org.omg.IOP.TaggedComponent txportMech = createTransportMech(mechs);
        org.omg.CSIIOP.AS_ContextSec asMech = createASContextMech(mechs);
        org.omg.CSIIOP.SAS_ContextSec sasMech = createSASContextMech(mechs);

        int targetRequires = mechs.getTransportRequires() |
            asMech.target_requires | sasMech.target_requires;

        CompoundSecMech[] list = new CompoundSecMech[1];
        list[0] = new CompoundSecMech((short) targetRequires, txportMech, asMech, sasMech);
        CompoundSecMechList mechList = new CompoundSecMechList(false, list);

        return new CompoundSecMechListComponent(mechList);
    }

    /**
     * Produces a TLS_SEC_TRANS component naming the Muxer's host and a secure port. When the
     * mechanisms neither support nor require any transport option, it returns a null tag with no
     * data instead.
     */
    private org.omg.IOP.TaggedComponent createTransportMech(CSISecMechanisms mechs) {
        int supports = mechs.getTransportSupports();
        int requires = mechs.getTransportRequires();

        if (supports == 0 && requires == 0) {
            byte[] empty = {};
            return new org.omg.IOP.TaggedComponent(TAG_NULL_TAG.value, empty);
        }

        // client authentication required: use the mutual auth port
        int sslPort;
        // A required EstablishTrustInClient bit selects the mutual-auth port; any other
        // requirement, or none, selects the plain secure port.
        if ((requires & EstablishTrustInClient.value) != 0) {
            sslPort = muxer.getMutualAuthPort();
        } else {
            sslPort = muxer.getSecurePort();
        }

        String host = muxer.getHost();
        TransportAddress[] addr = new TransportAddress[1]; 
        // The int port is cast to short; a port above 32767 turns negative as a Java short but
        // keeps the same 16 bits that the IDL unsigned short encodes.
        addr[0] = new TransportAddress(host, (short) sslPort);
        TLS_SEC_TRANS txport = new TLS_SEC_TRANS((short) supports, (short) requires, addr);

        EncapsOutputStream os = new EncapsOutputStream(orb);
        // The endian flag must be the first byte of the CDR encapsulation, ahead of the structure
        // the helper writes.
        os.putEndian();
        TLS_SEC_TRANSHelper.write(os, txport);
        byte[] data = os.toByteArray();
        return new org.omg.IOP.TaggedComponent(TAG_TLS_SEC_TRANS.value, data);
    }

    /**
     * Returns an all-zero layer with empty arrays when no method is set or it is "none" in any
     * letter case. Otherwise it advertises GSSUP with a target name exported from "default",
     * supports client authentication, and requires it only when getAuthRequired is true.
     */
    private AS_ContextSec createASContextMech(CSISecMechanisms mechs) {
        String authMech = mechs.getAuthMethod();
        boolean authRequired = mechs.getAuthRequired();

        if (authMech == null || authMech.equalsIgnoreCase("none"))
            return new AS_ContextSec((short) 0, (short) 0, new byte[0], new byte[0]);

        int targetSupports = EstablishTrustInClient.value;
        int targetRequires = authRequired ? EstablishTrustInClient.value : 0;

        byte[] oid = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);
        byte[] name = GSSUtil.exportName(GSSUtil.GSSUP_MECH_OID, "default".getBytes());
        return new AS_ContextSec((short) targetSupports, (short) targetRequires, oid, name);
    }

    /**
     * With no authorization support or requirement bits the layer is empty. Otherwise it names
     * GSSUP as the only naming mechanism, lists no privilege authorities and sets the fixed
     * identity-type mask given as the last argument.
     */
    private SAS_ContextSec createSASContextMech(CSISecMechanisms mechs) {
        int targetSupports = mechs.getAuthorizationSupports();
        int targetRequires = mechs.getAuthorizationRequires();

        if ((targetSupports|targetRequires) == 0)
            return new SAS_ContextSec((short) 0, (short) 0, new ServiceConfiguration[0], new byte[0][], 0);

        byte[][] mechs2 = new byte[1][];
        mechs2[0] = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);
        return new SAS_ContextSec((short) targetSupports, (short) targetRequires, new ServiceConfiguration[0], mechs2, (1|2|4|8));
    }

    /**
     * Tagged component that writes the compound mechanism list with its IDL helper under
     * TAG_CSI_SEC_MECH_LIST.
     */
    private static class CompoundSecMechListComponent extends TaggedComponentBase {
        private CompoundSecMechList mechList;

        public CompoundSecMechListComponent(CompoundSecMechList mechList) {
            this.mechList = mechList;
        }

        public void writeContents(OutputStream os) {
            CompoundSecMechListHelper.write(os, mechList);
        }

        public int getId() {
            return TAG_CSI_SEC_MECH_LIST.value;
        }
    }
}
