/*
 * Carries the caller's transaction across CORBA calls in an IOP TransactionService service
 * context. On the client side, send_request encodes the current transaction's PropagationContext
 * with the codec given at construction. On the server side, receive_request_service_contexts
 * decodes it, resolves a Control through TransactionCurrent and pushes it. Each server reply path
 * (send_reply, send_exception, send_other) pops that entry. Calls to a local target carry an empty
 * context, which the server reads as "keep the calling thread's current transaction". One instance
 * serves as both client and server interceptor.
 */
package com.fensalor.transaction.ots;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TransactionService;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * RequestInterceptor is responsible for propagating the transactional
 * context information between the client and server in the invocations.
 */
public class RequestInterceptor extends LocalObject implements ClientRequestInterceptor, ServerRequestInterceptor {

  private TransactionCurrent current;
  
  private Codec codec;
  
  private int slotId;

  /**
   * Constructs a RequestInterceptor.
   * 
   * @param current   the TransactionCurrent instance
   * @param codec     the codec
   * @param slotId    the slot id
   */
  public RequestInterceptor(TransactionCurrent current, Codec codec, int slotId) {
    this.current = current;
    this.codec = codec;
    this.slotId = slotId;
  }

  /**
   * {@inheritDoc}
   */
  public String name() {
    return this.getClass().getName();
  }

  /**
   * {@inheritDoc}
   */
  public void destroy() {
  }

  /**
   * {@inheritDoc}
   */
  public void send_request(ClientRequestInfo info) throws ForwardRequest {
    // A local target gets an empty marker context instead of an encoded one; the server side reads
    // zero-length data as this case.
    if (((ObjectImpl)info.effective_target())._is_local()) {
      // to inform the server that we are the in local transaction.
      ServiceContext sctx = new ServiceContext();
      // The send and receive sides use the same IOP TransactionService id.
      sctx.context_id = TransactionService.value;
      sctx.context_data = new byte[0];
      info.add_request_service_context(sctx, true);
      return;
    }
    
    try {
      // An empty slot holds an Any of kind tk_null; anything else returns here without adding a
      // context.
      Any slot = info.get_slot(slotId);
      if (slot.type().kind().value() != TCKind._tk_null) {
        // Already set.
        return;
      }
    } catch (InvalidSlot e) {
      // Only trips with assertions enabled; otherwise the request goes on to the context lookup.
      assert(false);
    }

    Control current = this.current.getCurrent();
    PropagationContext ctx = null;
    if (current != null) {
      // The out-call indicator is raised only while the context is fetched, and finally clears it
      // even if the lookup throws.
      this.current.setOutCallIndicator(true);
      try {
        // A ControlImpl is asked through its local coordinator, any other Control through
        // get_coordinator. A failure leaves ctx null, so the request goes out without a
        // transaction.
        if (current instanceof ControlImpl)
          ctx = ((ControlImpl) current).get_local_coordinator().get_txcontext();
        else
          ctx = current.get_coordinator().get_txcontext();
      } catch (Exception ignored) {
        ctx = null;
      } finally {
        this.current.setOutCallIndicator(false);
      }
    }

    // No transaction, or a failed lookup, means no service context is added.
    if (ctx != null) {
      try {
        // Set the service context that indicates the transaction to the server
        Any any = this.current.orb().create_any();
        PropagationContextHelper.insert(any, ctx);
        ServiceContext s = new ServiceContext();
        s.context_id = TransactionService.value;
        // Encoded with the CDR encapsulation codec, which the server side uses to decode.
        s.context_data = codec.encode_value(any);
        info.add_request_service_context(s, true);
      } catch (InvalidTypeForEncoding e) {
        // An encoding failure becomes a CORBA INTERNAL exception.
        throw new INTERNAL();
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void send_poll(ClientRequestInfo info) {
  }

  /**
   * {@inheritDoc}
   */
  public void receive_reply(ClientRequestInfo info) {
  }

  /**
   * {@inheritDoc}
   */
  public void receive_exception(ClientRequestInfo info) {
  }

  /**
   * {@inheritDoc}
   */
  public void receive_other(ClientRequestInfo info) {
  }
  
  /**
   * {@inheritDoc}
   */
  public void receive_request_service_contexts(ServerRequestInfo info) throws ForwardRequest {
    Control control = null;
    ServiceContext ctx;
    try {
      // A missing context raises BAD_PARAM. A null control is still pushed, so every pop in the
      // send_ methods has an entry to remove.
      ctx = info.get_request_service_context(TransactionService.value);
    } catch (BAD_PARAM ex) {
      current.pushCurrent(null);
      return;
    }
    
    // for call from local processes.
    if (ctx.context_data.length == 0) {
      // Empty data marks a call from this process: the current control is pushed again, so the
      // later pop restores the same state.
      current.pushCurrent(current.getCurrent());
      return;
    }

    PropagationContext pctx;
    try {
      // A decode failure becomes INTERNAL, thrown before anything is pushed.
      pctx = PropagationContextHelper.extract(codec.decode_value(ctx.context_data, PropagationContextHelper.type()));
    } catch (TypeMismatch e) { 
      throw new INTERNAL(); 
    } catch (FormatMismatch e) {
      throw new INTERNAL();
    }
    
    // TransactionCurrent resolves the decoded context to a Control, which becomes current for this
    // request.
    control = current.getControl(pctx);
    current.pushCurrent(control);
  }

  /**
   * {@inheritDoc}
   */
  public void receive_request(ServerRequestInfo info) {
  }

  /**
   * {@inheritDoc}
   */
  public void send_reply(ServerRequestInfo info) {
    // Removes the one entry pushed for this request in receive_request_service_contexts.
    current.popCurrent();
  }

  /**
   * {@inheritDoc}
   */
  public void send_exception(ServerRequestInfo info) {
    current.popCurrent();
  }

  /**
   * {@inheritDoc}
   */
  public void send_other(ServerRequestInfo info) {
    current.popCurrent();
  }
}
