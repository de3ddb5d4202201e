/*
 * Hooks the transaction service into ORB startup. pre_init reserves a PortableInterceptor slot,
 * picks a TransactionCurrent, and registers it and a TransactionManagerImpl as initial references.
 * post_init builds a CDR codec and installs one RequestInterceptor as both client and server
 * interceptor. The slot id and current set in pre_init are kept in fields and reused in post_init,
 * so pre_init must run first. Any exception in either phase is caught and logged, not propagated.
 */
package com.fensalor.transaction.ots;

import com.fensalor.corba.ORBManager;
import com.fensalor.logging.Logger;
import com.fensalor.transaction.jta.TransactionManagerImpl;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

@SuppressWarnings("serial")
public class OTSInitializer extends LocalObject implements ORBInitializer {

  /**
   * Used as a slot Id.
   */
  private int slotId;

  private TransactionCurrent current;

  /** The ORB ignores what an initializer throws, so failures are logged here. */
  private static Logger logger = Logger.getLogger("service.Transaction");

  /**
   * {@inheritDoc}
   */
  public void pre_init(ORBInitInfo info) {
    try {
      // The same slot id goes to a new TransactionCurrent and to the interceptor, so both use one
      // per-request slot.
      slotId = info.allocate_slot_id();
      ORB orb = ORBManager.getServerORB();
      // An existing server ORB's TransactionCurrent is reused so both ORBs share it; otherwise a
      // new one is bound to the slot just allocated.
      if (orb != null) {
        current = ORBManager.getTransactionCurrent(orb);
      } else {
        current = new TransactionCurrent(slotId);
      }
      
      try {
        info.register_initial_reference("TransactionCurrent", current);
      } catch (InvalidName in) {
        info.register_initial_reference("xTransactionCurrent", current);
      }
      
      info.register_initial_reference("TransactionManager", new TransactionManagerImpl(current));
    } catch (Exception e) {
      logger.error("OTS pre_init failed", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void post_init(ORBInitInfo info) {
    try {
      // CDR encapsulation, version 1.2. The interceptor encodes and decodes contexts
      // with this one codec.
      Encoding encoding = new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2);
      Codec codec = info.codec_factory().create_codec(encoding);
      RequestInterceptor interceptor = new RequestInterceptor(current, codec, slotId);
      info.add_client_request_interceptor(interceptor);
      info.add_server_request_interceptor(interceptor);
    } catch (Exception e) {
      logger.error("OTS post_init failed", e);
    }
  }
}
