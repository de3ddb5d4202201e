package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

/**
 * Corresponds to the remove-method xml element
 *
 */
public class RemoveMethod
{
    /**
     * The method
     *
     */
    private EJBMethod beanMethod;

    /**
     * Whether to retain the object if an application
     * exception is thrown from the remove method
     *
     */
    private Boolean retainIfException;

    /**
     * Creates an empty remove method
     *
     */
    public RemoveMethod() {}

    /**
     * Creates a remove method with the specified parms
     *
     * @param beanMethod
     */
    public RemoveMethod(EJBMethod beanMethod)
    {
        this.beanMethod = beanMethod;
    }

    /**
     * Returns the method
     *
     */
    public EJBMethod getBeanMethod()
    {
        return beanMethod;
    }

    /**
     * Returns the retain if exception setting
     *
     */
    public Boolean getRetainIfException()
    {
        return retainIfException;
    }

    public void setRetainIfException(Boolean retain) {
        retainIfException = retain;
    }

    public boolean isRetainIfException() {
        // An absent retain-if-exception (null) counts as false.
        return retainIfException != null && retainIfException;
    }

    /**
     * Reads this object from the given XML reader.
     *
     * @param xr the XML reader
     *
     * @throws ScanException if the XML could not be parsed.
     */
    public void readXml(XmlReader xr) throws ScanException, IOException
    {
        // <!ELEMENT remove-method (bean-method, retain-if-exception?)>
        // 
        // <!ELEMENT retain-if-exception (#PCDATA) >
        xr.takeStart("remove-method");
        // bean-method is required and must come directly after the start tag, as the element order
        // above requires.
        xr.takeStart("bean-method");
        beanMethod = new EJBMethod();
        beanMethod.readNamedMethod(xr);
        xr.takeEnd("bean-method");
        // retain-if-exception is optional. If it is absent, the field stays null, which
        // getRetainIfException returns as is.
        if (xr.atStart("retain-if-exception")) {
            retainIfException = xr.takeBoolean("retain-if-exception");
        }
        xr.takeEnd("remove-method");
    }
}
