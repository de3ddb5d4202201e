/*
 * Reads one authentication-mechanism element from an XmlReader into a type string and a
 * credential-interface string, which the getters then return. The fields are filled either by the
 * reader constructor or by the no-arg constructor followed by readXml.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

public class AuthMechanism {


    private String type;
    private String credential_interface;

    public AuthMechanism() {}

    /**
     * Parse the authentication-mechanism element.
     */
    public AuthMechanism(XmlReader r) throws IOException, ScanException {
        readXml(r);
    }

    public String getAuthMechanismType() {
        return type;
    }

    public String getCredentialInterface() {
        return credential_interface;
    }

    /**
     * The order of steps matters: any description is skipped first, then the type leaf and then
     * the credential-interface leaf must follow in that order before the closing tag.
     */
    public void readXml(XmlReader r) throws IOException, ScanException {
        r.takeStart("authentication-mechanism");
        Descriptor.skipDescription(r);
        type = r.takeLeaf("authentication-mechanism-type");
        credential_interface = r.takeLeaf("credential-interface");
        r.takeEnd("authentication-mechanism");
    }

}
