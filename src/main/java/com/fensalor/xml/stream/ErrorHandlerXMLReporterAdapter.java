/*
 * Lets a SAX parser report problems through a StAX XMLReporter. All three SAX severities go to one
 * helper, which passes the severity word as the reporter's error type. The helper also rebuilds
 * the exception's public id, system id, line and column as a StAX location. The SAXParseException
 * itself is not rethrown; an XMLStreamException from the reporter is wrapped as SAXException.
 */
package com.fensalor.xml.stream;

import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ErrorHandlerXMLReporterAdapter implements ErrorHandler {
    private XMLReporter reporter;

    public ErrorHandlerXMLReporterAdapter(XMLReporter reporter) {
        this.reporter = reporter;
    }
    
    public void warning(SAXParseException exception) throws SAXException {
        reportError("warning", exception);
    }
    
    public void error(SAXParseException exception) throws SAXException {
        reportError("error", exception);
    }
    
    public void fatalError(SAXParseException exception) throws SAXException {
        reportError("fatal", exception);
    }

    private void reportError(String severity, SAXParseException exception) throws SAXException {
        try {
            LocationImpl location = new LocationImpl(exception.getPublicId(), exception.getSystemId(),
                                                     exception.getLineNumber(), exception.getColumnNumber());
            reporter.report(exception.getMessage(), severity, exception, location);
        } catch (XMLStreamException e) {
            throw new SAXException(e);
        }
    }
}
