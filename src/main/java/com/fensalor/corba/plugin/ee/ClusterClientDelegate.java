/*
 * Tracks, per thread, the contact info list of each client delegate whose request is in progress,
 * so code running on that thread during the call can look it up. request pushes this delegate's
 * list before the request is sent and releaseReply pops it, so the two calls must come in matched
 * pairs; nested calls stack up with the innermost on top.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.impl.protocol.CorbaClientDelegateImpl;
import com.fensalor.corba.ee.spi.orb.ORB;
import com.fensalor.corba.ee.spi.transport.CorbaContactInfoList;

import java.util.Stack;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class ClusterClientDelegate
    extends CorbaClientDelegateImpl
{

    private CorbaContactInfoList contactInfoList;

    private static ThreadLocal<Stack<CorbaContactInfoList>> contactInfoListStack
        = new ThreadLocal<Stack<CorbaContactInfoList>>()
    {
        @Override protected Stack<CorbaContactInfoList> initialValue()
        {
            return new Stack<CorbaContactInfoList>();
        }
    };


    public ClusterClientDelegate(ORB orb, CorbaContactInfoList contactInfoList)
    {
        super(orb, contactInfoList);
        this.contactInfoList = contactInfoList;
    }

    @Override public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected)
    {
        contactInfoListStack.get().push(contactInfoList);
        return super.request(self, operation, responseExpected);
    }

    @Override public void releaseReply(org.omg.CORBA.Object self, InputStream response)
    {
        // Throws EmptyStackException if this thread has no push left by a matching request.
        contactInfoListStack.get().pop();
        super.releaseReply(self, response);
    }

    public static CorbaContactInfoList getCurrentContactInfoList()
    {
        Stack<CorbaContactInfoList> stack = contactInfoListStack.get();
        // Returns null when no request is in progress on this thread rather than throwing.
        return stack.isEmpty() ? null : stack.peek();
    }
}
