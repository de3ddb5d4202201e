/*
 * Extends the interceptor-enabled ORB so that each object reference it creates carries CSIv2
 * security data taken from the EJB container that owns the reference's object adapter. Requests
 * whose object key uses the wire template go to a separately registered bootstrap server instead
 * of normal POA dispatch. objectReferenceCreated looks up the container's mechanisms and, when
 * some are found, rebuilds the IOR. The rebuilt IOR carries one CSI_SEC_MECH_LIST component built
 * from a transport, an authentication and an attribute-layer mechanism, each CDR-encoded with a
 * leading byte-order flag. registerBootstrapServer must run before process or locate meet a wire
 * key, because both call the field directly.
 */
package com.fensalor.corba.plugin.sun.orb14;

import com.fensalor.deploy.runtime.CSISecMechanisms;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.net.Muxer;
import com.fensalor.security.GSSUtil;
import com.sun.corba.se.internal.Interceptors.PIORB;
import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.internal.core.ServerRequest;
import com.sun.corba.se.internal.core.ServerResponse;
import com.sun.corba.se.internal.core.ServerSubcontract;
import com.sun.corba.se.internal.iiop.CDROutputStream;
import com.sun.corba.se.internal.ior.IIOPAddress;
import com.sun.corba.se.internal.ior.IIOPProfile;
import com.sun.corba.se.internal.ior.ObjectKey;
import com.sun.corba.se.internal.ior.POAObjectKeyTemplate;
import com.sun.corba.se.internal.ior.WireObjectKeyTemplate;

import org.omg.CORBA.CompletionStatus;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.CSIIOP.TAG_NULL_TAG;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TaggedComponent;

public class SunORB extends PIORB {

    /**
     * Receives dispatch and locate calls for wire-template object keys; it is set only through
     * registerBootstrapServer.
     */
    private ServerSubcontract bootstrapServer;

    public void registerBootstrapServer(ServerSubcontract server) {
        bootstrapServer = server;
    }

    /**
     * Hook the ORB runs for each new reference: it returns the IOR unchanged when no EJB security
     * mechanisms apply, and otherwise returns the IOR rebuilt with security components.
     */
    protected IOR objectReferenceCreated(IOR ior) {
        CSISecMechanisms secMechs = getSecurityMechanisms(ior);
        if (secMechs != null) {
            ior = establishTaggedComponents(ior, secMechs);
        }
        return ior;
    }

    /**
     * Returns null when no EJB manager is available or no container is registered for the adapter
     * id. The cast assumes each reference built here has a POA object key template.
     */
    private CSISecMechanisms getSecurityMechanisms(IOR ior) {
        EJBManager ejbManager = EJBService.getEJBManager();
        if (ejbManager == null) {
            return null;
        }

        IIOPProfile iior = ior.getProfile();
        ObjectKey objectKey = iior.getObjectKey();
        POAObjectKeyTemplate oKeyTemp=(POAObjectKeyTemplate)objectKey.getTemplate();
        Container container = ejbManager.getContainer(oKeyTemp.getAdapterId(this));
        if (container == null)
            return null;
        
        return container.getEJBModel().getSecurityMechanisms();
    }

    /**
     * Callers here pass only non-null mechanisms, but the builders below also accept null and fall
     * back to default values.
     */
    private IOR establishTaggedComponents(IOR ior, CSISecMechanisms secmechs) {
        IIOPProfile iior = ior.getProfile();
        ObjectKey objectKey = iior.getObjectKey();
        // When SSL is required, the IOR is rebuilt with the same type id, host and object key but
        // with port 0. Clients then find no clear-text endpoint and must use the TLS address in
        // the tagged component; IORToSocketInfoImpl skips a primary port of 0.
        if (secmechs != null && secmechs.isSSLRequired()) {
            // SSL only: the clear-text port is set to 0
            String targetTypeID = ior.getTypeId();
            IIOPAddress primaryAddress 
                = iior.getTemplate().getPrimaryAddress();
            ior = new IOR(this, targetTypeID, 
                          primaryAddress.getHost(), 0, objectKey);
        }

        // always establish standard tagged components
        return ior.addComponent(createSecurityTaggedComponent(secmechs));
    }

    /**
     * Wraps exactly one compound mechanism in a list that is marked not stateful, encodes it, and
     * tags it as the CSI mechanism list.
     */
    private TaggedComponent createSecurityTaggedComponent(CSISecMechanisms secmechs) {
        // create TransportMech
        TaggedComponent transmech = createTransportMech(secmechs);

        // create ASContextMech
        AS_ContextSec asmech = createASContextMech(secmechs);

        // create SASContextMech
        SAS_ContextSec sasmech = createSASContextMech(secmechs);

        // The combined requirement is the bitwise OR of the three layers, so a transport that
        // requires nothing plus authentication that requires EstablishTrustInClient gives
        // EstablishTrustInClient. With null mechanisms it stays 0, even though the sub-mechanisms
        // carry default support bits.
        int target_requires = 0;
        if (secmechs != null) {
            target_requires = secmechs.getTransportRequires();
            target_requires |= asmech.target_requires;
            target_requires |= sasmech.target_requires;
        }

        CompoundSecMech[] mechs = new CompoundSecMech[1];
        mechs[0] = new CompoundSecMech((short)target_requires, transmech, asmech, sasmech);

        CompoundSecMechList list = new CompoundSecMechList(false, mechs);
        CDROutputStream stream = (CDROutputStream)this.newOutputStream();
        // The byte-order flag has to come first so that the encapsulation describes itself; the
        // decoder calls consumeEndian before reading.
        stream.putEndian();
        CompoundSecMechListHelper.write(stream, list);
        byte[] data = stream.toByteArray();
        return new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value, data);
    }

    /**
     * With null mechanisms a fixed default support mask and no requirements are used. When both
     * masks are 0, a TAG_NULL_TAG component with empty data says there is no TLS transport.
     * Otherwise the component advertises one TLS address on the muxer host.
     */
    private TaggedComponent createTransportMech(CSISecMechanisms secmechs) {
        int supports = 0;
        int requires = 0;

        if (secmechs != null) {
            supports = secmechs.getTransportSupports();
            requires = secmechs.getTransportRequires();
        } else {
            supports = 0x66;
            requires = 0;
        }

        if (supports == 0 && requires == 0) {
            return new TaggedComponent(TAG_NULL_TAG.value, new byte[0]);
        }

        Muxer muxer = Muxer.getMuxer();
        String host = muxer.getHost();
        int port;

        // Requests that require client trust are sent to the muxer's mutual-auth port; all other
        // requests use its plain secure port.
        if ((requires & EstablishTrustInClient.value) != 0) { // requires client authentication
            port = muxer.getMutualAuthPort();
        } else {
            port = muxer.getSecurePort();
        }

        TransportAddress[] ta = new TransportAddress[1]; 
        // The port is narrowed to a short, so 44300 is stored as -21236. Readers mask it with
        // 0xFFFF to get 44300 back.
        ta[0] = new TransportAddress(host, (short)port);
        TLS_SEC_TRANS transport = new TLS_SEC_TRANS((short) supports, (short) requires, ta);
        CDROutputStream stream = (CDROutputStream)this.newOutputStream();
        stream.putEndian();
        TLS_SEC_TRANSHelper.write(stream, transport);
        byte[] data = stream.toByteArray();
        return new TaggedComponent(TAG_TLS_SEC_TRANS.value, data);
    }

    /**
     * With null mechanisms the method defaults to username_password and is not required. A null
     * method, or "none" in any case, gives an all-zero context with empty mechanism and name. Any
     * other method is advertised as GSSUP with EstablishTrustInClient supported, and also required
     * when getAuthRequired is true.
     */
    private AS_ContextSec createASContextMech(CSISecMechanisms secmech) {
        String mech = null;
        boolean req = false;
        int target_supports = 0;
        int target_requires = 0;

        if (secmech != null) {
            mech = secmech.getAuthMethod();
            req = secmech.getAuthRequired();
        } else {
            mech = "username_password";
        }

        if (mech == null || mech.equalsIgnoreCase("none")) {
            return new AS_ContextSec((short) 0, (short) 0, new byte[0], new byte[0]);
        }

        target_supports = EstablishTrustInClient.value; // support username&password;
        target_requires = req? EstablishTrustInClient.value : 0; // client authentication required

        byte[] client_auth_mech = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);
        byte[] target_name = GSSUtil.exportName(GSSUtil.GSSUP_MECH_OID, 
                                                "default".getBytes());
        return new AS_ContextSec((short) target_supports, 
                              (short) target_requires, client_auth_mech, target_name);
    }

    /**
     * When both masks are 0, which includes null mechanisms, the context is empty, with no naming
     * mechanisms and identity types 0. Otherwise GSSUP is the only naming mechanism listed.
     */
    private SAS_ContextSec createSASContextMech(CSISecMechanisms secmechs){
        int supports = 0;
        int requires = 0;

        if (secmechs != null) {
            supports = secmechs.getAuthorizationSupports();
            requires = secmechs.getAuthorizationRequires();
        }

        if ((supports | requires) == 0) {
            return new SAS_ContextSec((short)0, (short)0, new ServiceConfiguration[0], new byte[0][], 0);
        }

        byte[][] oids = new byte[1][]; // GSSUP;
        oids[0] = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);
        return new SAS_ContextSec((short) supports, (short) requires, 
                         new ServiceConfiguration[0], oids, 15);
    }

    /**
     * Wire-template keys are dispatched to the bootstrap server between startingDispatch and
     * finishedDispatch. The finally block still runs finishedDispatch when error handling itself
     * throws. Any Throwable from dispatch is turned into a reply with COMPLETED_MAYBE, because the
     * operation may have partly run. All other keys take the inherited path.
     */
    @Override
    public ServerResponse process(ServerRequest req) {
        ObjectKey objectKey = req.getObjectKey();
        if (objectKey.getTemplate() instanceof WireObjectKeyTemplate) {
            try {
                startingDispatch();
                try {
                    return bootstrapServer.dispatch(req);
                } catch (Throwable t) {
                    return handleThrowableDuringServerDispatch(req, t,
                                                        CompletionStatus.COMPLETED_MAYBE);
                }
            } finally {
                finishedDispatch();
            }
        } else {
            return super.process(req);
        }
    }

    /**
     * Uses the same split as process: the bootstrap server resolves wire-template keys, and the
     * inherited lookup handles the rest.
     */
    @Override
    public IOR locate(ObjectKey objectKey) {
        if (objectKey.getTemplate() instanceof WireObjectKeyTemplate) {
            return bootstrapServer.locate(objectKey);
        } else {
            return super.locate(objectKey);
        }
    }

}
