package com.fensalor.corba.plugin.sun.orb14;

import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.internal.core.ServerRequest;
import com.sun.corba.se.internal.core.ServerResponse;
import com.sun.corba.se.internal.core.ServerSubcontract;
import com.sun.corba.se.internal.ior.ObjectKey;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Serves the bootstrap protocol of the JDK 1.4 ORB on the bootstrap object key: "get" reads a
 * service name and replies the object registered under it (a null reference when none is), "list"
 * replies the names of all registered services.
 */
public class BootstrapRequestHandler implements ServerSubcontract {
    private SunORB orb;
    private BootstrapServer server;

    public BootstrapRequestHandler(SunORB orb, BootstrapServer server) {
        this.orb = orb;
        this.server = server;
    }

    public ServerResponse dispatch(ServerRequest request) {
        String op = request.getOperationName();
        InputStream in = request.getInputStream();
        if ("get".equals(op)) {
            String name = in.read_string();
            org.omg.CORBA.Object obj = server.getService(name);
            ServerResponse response = request.createResponse();
            response.getOutputStream().write_Object(obj);
            return response;
        }
        if ("list".equals(op)) {
            String[] names = server.listServices();
            ServerResponse response = request.createResponse();
            OutputStream out = response.getOutputStream();
            out.write_long(names.length);
            for (int i = 0; i < names.length; i++)
                out.write_string(names[i]);
            return response;
        }
        return request.createSystemExceptionResponse(
            new BAD_OPERATION(op, 0, CompletionStatus.COMPLETED_NO));
    }

    /**
     * The bootstrap services are all served here, so locate requests need no forwarding.
     */
    public IOR locate(ObjectKey key) {
        return null;
    }
}
