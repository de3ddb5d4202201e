/*
 * Turns an IOR into the ordered list of sockets the client transport tries. The primary clear-text
 * address comes first, unless its port is 0 as in SSL-only references. Each alternate IIOP address
 * follows. Last comes one SSL address from every TLS transport mechanism inside the CSI mechanism
 * list components. Host names are lowercased. The security components are CDR encapsulations that
 * start with a byte-order flag; consumeEndian reads the flag before the generated helpers decode
 * the data.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.sun.corba.se.impl.encoding.EncapsInputStream;
import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.ior.TaggedComponent;
import com.sun.corba.se.spi.ior.iiop.AlternateIIOPAddressComponent;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.transport.IORToSocketInfo;
import com.sun.corba.se.spi.transport.SocketInfo;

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

public class IORToSocketInfoImpl
    implements IORToSocketInfo
{
    @SuppressWarnings("unchecked")
    public List getSocketInfo(IOR ior)
    {
        List sockList = new ArrayList();

        // Used only to rebuild the raw components and to decode their encapsulations.
        ORB orb = ORB.init();
        IIOPProfileTemplate templ = (IIOPProfileTemplate) ior.getProfile().getTaggedProfileTemplate();
        IIOPAddress primaryAddr = templ.getPrimaryAddress();

        String host = primaryAddr.getHost().toLowerCase();
        int port = primaryAddr.getPort();

        // add primary address
        if (port != 0) {
            sockList.add(createSocketInfo("IIOP_CLEAR_TEXT", host, port));
        }

        // add alternative addresses
        Iterator iterator = templ.iteratorById(TAG_ALTERNATE_IIOP_ADDRESS.value);
        while (iterator.hasNext()) {
            AlternateIIOPAddressComponent altIIOPComp = (AlternateIIOPAddressComponent) iterator.next();
            sockList.add(createSocketInfo("IIOP_CLEAR_TEXT", 
               altIIOPComp.getAddress().getHost().toLowerCase(), altIIOPComp.getAddress().getPort()));
        }

        // add ssl address
        Iterator it = templ.iteratorById(TAG_CSI_SEC_MECH_LIST.value);
        while (it.hasNext()) {
            TaggedComponent comp = (TaggedComponent)it.next();
            byte[] data = comp.getIOPComponent(orb).component_data;
            CompoundSecMechList mechs = decodeMechList(orb, data);
            CompoundSecMech[] lists = mechs.mechanism_list;
            for (CompoundSecMech sl : lists) {
                if (sl.transport_mech.tag == TAG_TLS_SEC_TRANS.value) {
                    TLS_SEC_TRANS tls =decodeTLSTrans(orb, sl.transport_mech.component_data);
                    // Only the first address of each TLS mechanism is used, and its short port is
                    // masked to an unsigned value.
                    sockList.add(createSocketInfo("SSL", tls.addresses[0].host_name.toLowerCase(), 
                                 tls.addresses[0].port&0x0000FFFF));
                }
            }
        }

        return sockList;
    }

    private CompoundSecMechList decodeMechList(ORB orb, byte[] data) 
    {
        EncapsInputStream eis = new EncapsInputStream(orb, data, data.length);
        eis.consumeEndian();
        return CompoundSecMechListHelper.read(eis);
    }

    private TLS_SEC_TRANS decodeTLSTrans(ORB orb,  byte[] data) 
    {
        EncapsInputStream eis = new EncapsInputStream(orb, data, data.length);
        eis.consumeEndian();
        return TLS_SEC_TRANSHelper.read(eis);
    }

    /**
     * Returns a SocketInfo whose type, host and port are fixed when it is built.
     */
    private SocketInfo createSocketInfo(final String type, final String host, final int port)
    {
        return new SocketInfo() {

            public String getType() {
                return type;
            }

            public String getHost() {
                return host;
            }

            public int getPort() {
                return port;
            }
        };
    }
   
}
