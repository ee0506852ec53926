/*
 * Replacement for the XMLOutputFactory of the Android port of Apache POI, which no registry
 * serves: only the members that XmlUtility and XmlUtilityCopy call, handing on to the JDK's
 * javax.xml.stream.
 */
package org.apache.poi.javax.xml.stream;

import java.io.Writer;

import javax.xml.stream.XMLStreamException;

public class XMLOutputFactory {
    private final javax.xml.stream.XMLOutputFactory factory = javax.xml.stream.XMLOutputFactory.newInstance();

    public static XMLOutputFactory newInstance() {
        return new XMLOutputFactory();
    }

    public XMLStreamWriter createXMLStreamWriter(Writer writer) throws XMLStreamException {
        return new XMLStreamWriter(factory.createXMLStreamWriter(writer));
    }
}
