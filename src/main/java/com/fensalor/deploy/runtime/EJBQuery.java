/*
 * Reads a "query" element: the finder or select method it applies to, an optional result-type
 * mapping, and the EJB-QL text. These are read in that order because the reader consumes elements
 * sequentially. The query method is read differently from EJBMethod.readXml. It has no ejb-name,
 * and its method-intf may only be Home or LocalHome. method-params is always read, so the
 * resulting selector always names an exact signature, possibly one with zero parameters.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.util.List;

public class EJBQuery {
    /**
     * NO_RESULT_TYPE is what readResultType returns when result-type-mapping is absent.
     */
    public static final int NO_RESULT_TYPE = 0;
    public static final int LOCAL_RESULT_TYPE = 1;
    public static final int REMOTE_RESULT_TYPE = 2;
    @SuppressWarnings("hiding")
    private static StringManager sm = StringManager.getManager();

    private EJBMethod queryMethod;
    private int resultType;
    private String queryString;

    public EJBQuery() {}

    public EJBQuery(XmlReader r) throws IOException, ScanException {
        readXml(r);
    }

    public EJBMethod getQueryMethod() {
        return queryMethod;
    }

    public int getResultType() { return resultType; }

    public String getQueryString() { return queryString; }

    public void readXml(XmlReader r) throws IOException, ScanException {
        r.takeStart("query");
        Descriptor.skipDescription(r);
        queryMethod = readQueryMethod(r);
        resultType = readResultType(r);
        queryString = r.takeLeaf("ejb-ql");
        r.takeEnd("query");
    }

    private EJBMethod readQueryMethod(XmlReader r) throws IOException, ScanException {
        EJBMethod m = new EJBMethod();
        r.takeStart("query-method");
        m.setName(r.takeLeaf("method-name"));

        // Only home-side interfaces are accepted for a query method, so Remote or Local here fails
        // the scan.
        String intfName = r.peekLeaf("method-intf");
        if (intfName == null) {
            m.setIntf(EJBMethod.ANY_INTF);
        } else if (intfName.equalsIgnoreCase("Home")) {
            m.setIntf(EJBMethod.HOME_INTF);
        } else if (intfName.equalsIgnoreCase("LocalHome")) {
            m.setIntf(EJBMethod.LOCAL_HOME_INTF);
        } else {
            throw new ScanException(sm.get("INVALID_METHOD_INTF"), r.getLocator());
        }

        List list = Utils.newList();
        // Unlike EJBMethod.readNamedMethod, this always sets params, to an empty array when there
        // is no method-param. A query with no parameters therefore matches only the zero-argument
        // method, not every overload.
        r.takeStart("method-params");
        while (r.atStart("method-param")) {
            list.add(r.takeLeaf("method-param"));
        }
        r.takeEnd("method-params");
        m.setParameterTypeNames((String[]) list.toArray(new String[list.size()]));

        r.takeEnd("query-method");
        return m;
    }

    private int readResultType(XmlReader r) throws IOException, ScanException {
        // The mapping is optional and compared case-insensitively, and any value other than Local
        // or Remote is rejected.
        String resultType = r.peekLeaf("result-type-mapping");
        if (resultType == null) {
            return NO_RESULT_TYPE;
        } else if (resultType.equalsIgnoreCase("Local")) {
            return LOCAL_RESULT_TYPE;
        } else if (resultType.equalsIgnoreCase("Remote")) {
            return REMOTE_RESULT_TYPE;
        } else {
            throw new ScanException("Invalid result-type-mapping", r.getLocator());
        }
    }
}
