package com.fensalor.deploy.model;

import com.fensalor.deploy.runtime.XmlUtil;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Creates DDBeanRoot from the SAX parser.
 */
final class DDBeanParser extends DefaultHandler implements LexicalHandler {
    // Root.
    private DDBeanRootImpl root;

    // Current parent bean.
    private DDBeanImpl current;

    // DTD public ID.
    private String publicId;

    // DTD system ID.
    private String systemId;

    // Text collected since the last element boundary.
    private final StringBuilder pendingText = new StringBuilder();

    // Creates the DDBean tree.
    public DDBeanRootImpl parse(String uri, boolean validation) throws Exception {
        return parse(new StreamSource(uri), validation);
    }

    // Creates the DDBean tree.
    public DDBeanRootImpl parse(StreamSource source, boolean validation) throws Exception {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();

            XMLReader reader = parser.getXMLReader();
            reader.setFeature("http://xml.org/sax/features/validation", validation);
            // Do not expand external general entities.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Registering as the lexical handler is what delivers startDTD callbacks.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
            reader.setContentHandler(this);
            reader.setErrorHandler(this);
            // External references such as the DTD go through XmlUtil's resolver.
            reader.setEntityResolver(XmlUtil.getDefaultResolver());

            // Prefers the byte stream, then the reader, and otherwise opens the system ID. The
            // system ID is kept in every case so relative references can resolve.
            InputSource input = null;
            if (source.getInputStream() != null) {
                input = new InputSource(source.getInputStream());
                input.setSystemId(source.getSystemId());
            } else if (source.getReader() != null) {
                input = new InputSource(source.getReader());
                input.setSystemId(source.getSystemId());
            } else {
                input = new InputSource(source.getSystemId());
            }
            reader.parse(input);
            return root;
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) {
        this.publicId = publicId;
        this.systemId = systemId;
    }

    @Override
    public void endDTD() {
        // nothing to do
    }

    @Override
    public void startEntity(String name)  {
        // nothing to do
    }

    @Override
    public void endEntity(String name) {
        // nothing to do
    }

    @Override
    public void startCDATA() {
        // nothing to do
    }

    @Override
    public void endCDATA() {
        // nothing to do
    }

    @Override
    public void comment(char[] ch, int start, int length) {
        // nothing to do
    }

    @Override
    public void startDocument() {
        // Parsing starts at the root, which accepts only one child. This means one document
        // element per parse.
        current = root = new DDBeanRootImpl(publicId, systemId);
        pendingText.setLength(0);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        flushText();
        // Create a new bean for this element.
        current = current.addChildBean(qName);

        // Add attributes to the bean.
        int count = attributes.getLength();
        // Uses qualified names. No listeners exist while parsing, so these calls fire no events.
        for (int i = 0; i < count; i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            current.setAttribute(name, value);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        assert current != null;
        flushText();
        // Climbs back to the parent. After the document element closes, current is the root again.
        current = (DDBeanImpl)current.getParent();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        assert current != null;

        // Collect characters; they are added to the bean at the next element boundary.
        pendingText.append(ch, start, length);
    }

    // Adds the collected text to the current bean.
    private void flushText() {
        // Leading and trailing whitespace is removed, and whitespace-only text between elements is
        // dropped.
        String text = pendingText.toString().trim();
        pendingText.setLength(0);
        if (text.length() > 0) {
            current.addText(text);
        }
    }
}
