/*
 * Client delegate that records, per thread, which contact list serves the invocation in progress,
 * so code running during the call can fetch it through getCurrentContactInfoList. request pushes
 * this delegate's list onto a thread-local stack and releaseReply pops it. The two calls must
 * therefore pair on the same thread, and nested invocations leave the outer list on top once they
 * finish.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.sun.corba.se.impl.protocol.CorbaClientDelegateImpl;
import com.sun.corba.se.spi.orb.ORB;
import com.sun.corba.se.spi.transport.CorbaContactInfoList;

import java.util.Stack;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class ClusterClientDelegate
    extends CorbaClientDelegateImpl
{
    private CorbaContactInfoList contactInfoList;

    private static ThreadLocal<Stack<CorbaContactInfoList>> contactInfoListStack
        = new ThreadLocal<Stack<CorbaContactInfoList>>() {
        @Override
        protected Stack<CorbaContactInfoList> initialValue() {
            return new Stack<CorbaContactInfoList>();
        }
    };

    public ClusterClientDelegate(ORB orb, CorbaContactInfoList cil) {
        super(orb, cil);
        this.contactInfoList = cil;
    }

    @Override
    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        contactInfoListStack.get().push(contactInfoList);
        return super.request(self, operation, responseExpected);
    }

    @Override
    public void releaseReply(org.omg.CORBA.Object self, InputStream is) {
        contactInfoListStack.get().pop();
        super.releaseReply(self, is);
    }

    /**
     * Returns null when the calling thread has no request in progress.
     */
    public static CorbaContactInfoList getCurrentContactInfoList() {
        Stack<CorbaContactInfoList> stack = contactInfoListStack.get();
        if (stack.isEmpty()) {
            return null;
        } else {
            return stack.peek();
        }
    }

}
