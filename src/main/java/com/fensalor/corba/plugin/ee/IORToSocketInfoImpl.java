/*
 * Turns an IOR into the ordered list of socket addresses a client may try. First comes the primary
 * IIOP address, then every alternate IIOP address component, both as clear text. Last comes the
 * first TLS address of each TLS transport mechanism found in CSIv2 mechanism list components,
 * typed "SSL". Host names are lowercased. A primary port of 0, which MuxSocketOrChannelAcceptor
 * writes when SSL is required, leaves out the clear-text primary entry.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.impl.encoding.EncapsInputStream;
import com.fensalor.corba.ee.spi.ior.IOR;
import com.fensalor.corba.ee.spi.ior.TaggedComponent;
import com.fensalor.corba.ee.spi.ior.iiop.AlternateIIOPAddressComponent;
import com.fensalor.corba.ee.spi.ior.iiop.IIOPAddress;
import com.fensalor.corba.ee.spi.ior.iiop.IIOPProfileTemplate;
import com.fensalor.corba.ee.spi.transport.IORToSocketInfo;
import com.fensalor.corba.ee.spi.transport.SocketInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.ORB;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IOP.TAG_ALTERNATE_IIOP_ADDRESS;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;

public class IORToSocketInfoImpl implements IORToSocketInfo
{
    public List getSocketInfo(IOR ior)
    {
        List saddrs = new ArrayList();

        // The no-argument ORB.init returns the singleton ORB, used here only to read and decode
        // component data.
        ORB orb = org.omg.CORBA.ORB.init();

        // Address in IIOP internet profile
        IIOPProfileTemplate prof = (IIOPProfileTemplate)
                            ior.getProfile().getTaggedProfileTemplate();

        IIOPAddress ia = prof.getPrimaryAddress();
        String primaryAddrHostName = ia.getHost().toLowerCase();
        int primaryAddrPort = ia.getPort();

        // Port 0 marks a profile with no clear-text listener, as MuxSocketOrChannelAcceptor builds
        // when SSL is required; alternates below are still added.
        if (primaryAddrPort != 0)
            saddrs.add(createSocketInfo("IIOP_CLEAR_TEXT",
                                     primaryAddrHostName, primaryAddrPort));

        Iterator altAddrComps = prof.iteratorById(TAG_ALTERNATE_IIOP_ADDRESS.value);
        // Alternate addresses are added whatever their port, unlike the primary.
        while (altAddrComps.hasNext()) {
            AlternateIIOPAddressComponent altAddr =
            (AlternateIIOPAddressComponent)altAddrComps.next();
            saddrs.add(createSocketInfo("IIOP_CLEAR_TEXT",
                                        altAddr.getAddress().getHost().toLowerCase(),
                                        altAddr.getAddress().getPort()));
        }

        // Compound Security MechList Component
        Iterator mechListIt = prof.iteratorById(TAG_CSI_SEC_MECH_LIST.value);
        while (mechListIt.hasNext()) {
            TaggedComponent component = (TaggedComponent)mechListIt.next();
            org.omg.IOP.TaggedComponent external_tagged_comp =
                component.getIOPComponent(orb);
            // The component data is a CDR encapsulation as written by MuxSocketOrChannelAcceptor,
            // decoded back into the mechanism list.
            CompoundSecMechList mechList = decodeMechList(orb, external_tagged_comp.component_data);
            for (CompoundSecMech mech : mechList.mechanism_list) {
                // Only TAG_TLS_SEC_TRANS components are decoded as TLS_SEC_TRANS, and only their first
                // address is used. The port is masked to undo the signed short.
                if (mech.transport_mech.tag == TAG_TLS_SEC_TRANS.value) {
                    TLS_SEC_TRANS transMech = decodeTLSTrans(orb, mech.transport_mech.component_data);
                    // For example, port 60000 travels as the short -5536, and -5536 & 0xffff gives
                    // back 60000.
                    saddrs.add(createSocketInfo("SSL", transMech.addresses[0].host_name.toLowerCase(),
                            transMech.addresses[0].port & 0xffff));
                }
            }
        }
        return saddrs;
    }

    private CompoundSecMechList decodeMechList(ORB orb, byte[] data)
    {
        // The first octet of an encapsulation gives its byte order; consumeEndian reads it so the
        // helper decodes the rest in that order.
        EncapsInputStream inputStream = new EncapsInputStream(orb, data, data.length);
        inputStream.consumeEndian();
        return CompoundSecMechListHelper.read(inputStream);
    }

    private TLS_SEC_TRANS decodeTLSTrans(ORB orb, byte[] data)
    {
        EncapsInputStream inputStream = new EncapsInputStream(orb, data, data.length);
        inputStream.consumeEndian();
        return TLS_SEC_TRANSHelper.read(inputStream);
    }

    /**
     * Wraps the three values in a SocketInfo whose getters return them exactly as captured.
     */
    private SocketInfo createSocketInfo(final String type, final String host, final int port)
    {
        return new SocketInfo() {
            public String getType()
            {
                return type;
            }

            public String getHost()
            {
                return host;
            }

            public int getPort()
            {
                return port;
            }
        };
    }
}
