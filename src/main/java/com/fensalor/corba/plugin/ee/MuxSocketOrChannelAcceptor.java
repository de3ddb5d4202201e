/*
 * Lets the ORB accept IIOP connections on a port owned by a shared Muxer instead of on its own
 * listening socket, and adds CSIv2 security information to the IORs of EJB objects. After
 * construction, initialize registers with the muxer once. The muxer then offers a new connection's
 * first bytes to acceptConnection and, on a GIOP match, passes the socket to handleConnection;
 * close unregisters. When an IOR template is built, the EJB container behind the adapter supplies
 * the mechanisms for a compound mechanism list component.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.impl.encoding.EncapsOutputStream;
import com.fensalor.corba.ee.impl.oa.poa.Policies;
import com.fensalor.corba.ee.impl.transport.SocketOrChannelAcceptorImpl;
import com.fensalor.corba.ee.pept.transport.EventHandler;
import com.fensalor.corba.ee.spi.ior.IORTemplate;
import com.fensalor.corba.ee.spi.ior.TaggedComponent;
import com.fensalor.corba.ee.spi.ior.TaggedComponentBase;
import com.fensalor.corba.ee.spi.ior.iiop.GIOPVersion;
import com.fensalor.corba.ee.spi.ior.iiop.IIOPAddress;
import com.fensalor.corba.ee.spi.ior.iiop.IIOPFactories;
import com.fensalor.corba.ee.spi.ior.iiop.IIOPProfileTemplate;
import com.fensalor.corba.ee.spi.orb.ORB;
import com.fensalor.deploy.runtime.CSISecMechanisms;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.net.InputBuffer;
import com.fensalor.net.MuxAcceptor;
import com.fensalor.net.Muxer;
import com.fensalor.security.GSSUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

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
        implements MuxAcceptor
{
    private ORB orb;

    private Muxer muxer;

    private boolean initialized;

    private static final int GIOP_MAGIC = 0x47494f50;

    public MuxSocketOrChannelAcceptor(ORB orb, Muxer muxer)
    {
        // The acceptor reports the muxer's port, since the muxer owns the listening socket.
        super(orb, muxer.getPort());
        this.orb = orb;
        this.muxer = muxer;
        initialized = false;
    }

    public boolean initialize()
    {
        // A second call does nothing and returns false, so callers can tell whether this call did
        // the registration.
        if (initialized)
            return false;
        muxer.registerMuxAcceptor(this);
        // Called for its effect inside the transport manager; the returned cache is not kept here.
        orb.getCorbaTransportManager().getInboundConnectionCache(this);
        initialized = true;
        return true;
    }

    public boolean initialized()
    {
        return initialized;
    }

    /**
     * No accept events are registered because the muxer, not this acceptor, accepts sockets;
     * accept and getEventHandler are empty for the same reason.
     */
    public boolean shouldRegisterAcceptEvent()
    {
        return false;
    }

    public void accept()
    {
    }

    public boolean acceptConnection(InputBuffer in)  throws IOException
    {
        // Reads four bytes as a big-endian int, masking each after shifting so a sign-extended
        // byte cannot set higher bits: a second byte 0xCA read as -54 shifts to 0xFFCA0000, and
        // the mask keeps only 0x00CA0000. Only an exact match with GIOP_MAGIC returns true.
        boolean giop = (in.get() << 24 & 0xff000000
                | in.get() << 16 & 0x00ff0000
                | in.get() <<  8 & 0x0000ff00
                | in.get() <<  0 & 0x000000ff) == GIOP_MAGIC;
        return giop;
    }

    public void handleConnection(Socket s)
    {
        // Each muxed socket becomes a connection in this acceptor's connection cache; reads are
        // registered on selector 0 only when the connection asks for them.
        MuxSocketOrChannelConnection conn = new MuxSocketOrChannelConnection(orb, this, s);
        getConnectionCache().add(conn);
        if (conn.shouldRegisterServerReadEvent()) {
            orb.getTransportManager().getSelector(0).registerForEvent(conn.getEventHandler());
        }
        getConnectionCache().reclaim();
    }

    public void close()
    {
        // Only unregisters from the muxer; there is no listening socket of its own to close.
        muxer.unregisterMuxAcceptor(this);
    }

    public EventHandler getEventHandler()
    {
        return null;
    }

    @Override public void addToIORTemplate(IORTemplate iortemp, Policies policies, String codebase)
    {
        // Security components are added only after the base template is filled in, and only for
        // adapters backed by an EJB container that has mechanisms.
        super.addToIORTemplate(iortemp, policies, codebase);
        CSISecMechanisms mechanisms = getSecurityMechanisms(iortemp);
        if (mechanisms != null) {
            addSecurityComponents(iortemp, mechanisms);
        }
    }

    private void addSecurityComponents(IORTemplate iortemp, CSISecMechanisms mechanisms)
    {
        // The loop iterates a copy because it may remove and add profiles in iortemp itself.
        for (Object o : new ArrayList<Object>(iortemp)) {
            if (!(o instanceof IIOPProfileTemplate))
                continue;
            IIOPProfileTemplate iiopProfile = (IIOPProfileTemplate)o;
            GIOPVersion version = iiopProfile.getGIOPVersion();
            if (!version.supportsIORIIOPProfileComponents())
                continue;
            if (mechanisms.isSSLRequired()) {
                // create a new iiop profile without the primary port
                IIOPAddress prim = iiopProfile.getPrimaryAddress();
                // Port 0 makes IORToSocketInfoImpl skip the clear-text address, so clients can
                // only use the SSL address from the security component.
                IIOPAddress address = IIOPFactories.makeIIOPAddress(orb, prim.getHost(), 0);
                IIOPProfileTemplate newIiopProfile = IIOPFactories.makeIIOPProfileTemplate(orb, version, address);
                // Copies the old profile's components into the replacement before the two swap
                // places in the template.
                newIiopProfile.addAll(iiopProfile);
                iortemp.remove(iiopProfile);
                iortemp.add(newIiopProfile);
                iiopProfile = newIiopProfile;
            }
            iiopProfile.add(makeSecurityComponent(mechanisms));
        }
    }

    private CSISecMechanisms getSecurityMechanisms(IORTemplate iortemp)
    {
        EJBManager ejbMgr = EJBService.getEJBManager();
        // Without an EJB manager no container can be found, so nothing is added.
        if (ejbMgr == null)
            return null;

        Container container = null;
        // Example: an adapter name of RootPOA, EJB, orders looks up the container named orders;
        // any other shape, or an unknown container, gives null and no security component.
        String[] adapterName = iortemp.getObjectKeyTemplate().getObjectAdapterId().getAdapterName();
        if (adapterName.length == 3 && adapterName[0].equals("RootPOA") && adapterName[1].equals("EJB"))
            container = ejbMgr.getContainer(adapterName[2]);
        if (container == null)
            return null;

        return container.getEJBModel().getSecurityMechanisms();
    }

    private TaggedComponent makeSecurityComponent(CSISecMechanisms mechanisms)
    {
        org.omg.IOP.TaggedComponent transportMech = createTransportMech(mechanisms);
        AS_ContextSec asContextMech = createASContextMech(mechanisms);
        SAS_ContextSec sasContextMech = createSASContextMech(mechanisms);

        // The compound mechanism's requirements are the union of the transport, authentication and
        // attribute-layer requirement bits, narrowed to a short.
        int target_requires =
            mechanisms.getTransportRequires() | asContextMech.target_requires | sasContextMech.target_requires;
        CompoundSecMech[] mechs = new CompoundSecMech[] {
            new CompoundSecMech((short)target_requires, transportMech, asContextMech, sasContextMech)
        };
        CompoundSecMechList mechList = new CompoundSecMechList(false, mechs);
        return new CompoundSecMechListComponent(mechList);
    }

    private org.omg.IOP.TaggedComponent
        createTransportMech(CSISecMechanisms mechanisms)
    {
        int transportSupports = mechanisms.getTransportSupports();
        int transportRequires = mechanisms.getTransportRequires();

        // With neither supports nor requires set, an empty TAG_NULL_TAG component stands in for the
        // TLS one, and clients ignore it.
        if (transportSupports == 0 && transportRequires == 0)
            return new org.omg.IOP.TaggedComponent(TAG_NULL_TAG.value, new byte[0]);

        // The port chosen here goes into the TLS address that IORToSocketInfoImpl later reads back
        // as the "SSL" socket.
        int port;
        // Requiring EstablishTrustInClient switches to the mutual-authentication port.
        if ((transportRequires & EstablishTrustInClient.value) != 0) {
            /*
             * If SSL Mutual Authentication is required, use the mutual authentication
             * port.
             */
            port = muxer.getMutualAuthPort();
        } else {
            port = muxer.getSecurePort();
        }
        String host = muxer.getHost();
        TransportAddress[] addresses = new TransportAddress[1];
        // Casting to short keeps only the low 16 bits, so port 60000 is stored as -5536;
        // IORToSocketInfoImpl masks it back.
        addresses[0] = new TransportAddress(host, (short)port);
        TLS_SEC_TRANS transport = new TLS_SEC_TRANS(
                (short)transportSupports, (short)transportRequires, addresses);

        // putEndian writes the byte-order octet that IORToSocketInfoImpl consumes before decoding
        // the TLS mechanism.
        EncapsOutputStream outputStream = new EncapsOutputStream(orb);
        outputStream.putEndian();
        TLS_SEC_TRANSHelper.write(outputStream, transport);
        byte[] encodedData = outputStream.toByteArray();

        return new org.omg.IOP.TaggedComponent(TAG_TLS_SEC_TRANS.value, encodedData);
    }

    private AS_ContextSec createASContextMech(CSISecMechanisms mechanisms)
    {
        String authMethod = mechanisms.getAuthMethod();
        boolean authRequired = mechanisms.getAuthRequired();

        // A null method or "none" in any letter case yields an authentication layer with no flags
        // and an empty mechanism and target name.
        if (authMethod != null && !authMethod.equalsIgnoreCase("none")) {
            short target_supports = EstablishTrustInClient.value;
            short target_requires = authRequired ? EstablishTrustInClient.value : (short)0;
            // The mechanism is GSSUP in DER form, and the target name is exported for the fixed
            // name "default".
            byte[] client_authentication_mech = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);
            byte[] target_name = GSSUtil.exportName(GSSUtil.GSSUP_MECH_OID,
                    "default".getBytes());
            return new AS_ContextSec(target_supports, target_requires,
                    client_authentication_mech, target_name);
        }
        return new AS_ContextSec((short)0, (short)0, new byte[0], new byte[0]);
    }

    private SAS_ContextSec createSASContextMech(CSISecMechanisms mechanisms)
    {
        int authorizationSupports = mechanisms.getAuthorizationSupports();
        int authorizationRequires = mechanisms.getAuthorizationRequires();

        // With neither supports nor requires bits, the attribute layer is empty, with zero flags
        // and identity types.
        if ((authorizationSupports | authorizationRequires) == 0) {
            return new SAS_ContextSec(
                    (short)0, (short)0, new ServiceConfiguration[0], new byte[0][], 0);
        }
        byte[][] mechanism_names = new byte[1][];
        mechanism_names[0] = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);

        // When either bit set is non-zero, GSSUP is the only naming mechanism and no privilege
        // authorities are listed.
        return new SAS_ContextSec((short)authorizationSupports, (short)authorizationRequires,
                new ServiceConfiguration[0], mechanism_names, 15);
    }


    /**
     * Carries a built mechanism list into the IOR template and writes it with the standard CSIv2
     * helper.
     */
    private static class CompoundSecMechListComponent extends TaggedComponentBase
    {
        private CompoundSecMechList mechList;

        public CompoundSecMechListComponent(CompoundSecMechList mechList)
        {
            this.mechList = mechList;
        }

        @Override public void writeContents(OutputStream outputStream)
        {
            org.omg.CSIIOP.CompoundSecMechListHelper.write(outputStream, mechList);
        }

        @Override public int getId()
        {
            // TAG_CSI_SEC_MECH_LIST is the one IORToSocketInfoImpl iterates to find SSL addresses.
            return TAG_CSI_SEC_MECH_LIST.value;
        }
    }
}
