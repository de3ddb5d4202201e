package com.fensalor.xml.ws.util;

import javax.xml.stream.XMLStreamReader;

import com.sun.xml.ws.streaming.XMLStreamReaderUtil;

/**
 * StAX helpers for the descriptor readers.
 */
public class XMLStreamUtils {

    /**
     * Skips the element the reader is on, with all of its content, and leaves the reader on the
     * next start element or on the end element of the parent, whichever comes first. Stream
     * errors are thrown unchecked (XMLStreamReaderException).
     */
    public static void skipToNextSiblingElement(XMLStreamReader reader) {
        XMLStreamReaderUtil.skipElement(reader);
        XMLStreamReaderUtil.nextElementContent(reader);
    }
}
