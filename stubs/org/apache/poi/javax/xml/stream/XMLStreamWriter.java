/*
 * Replacement for the XMLStreamWriter of the Android port of Apache POI, which no registry
 * serves: only the members that XmlUtility and XmlUtilityCopy call, handing on to the JDK's
 * javax.xml.stream.
 */
package org.apache.poi.javax.xml.stream;

import javax.xml.stream.XMLStreamException;

public class XMLStreamWriter {
    private final javax.xml.stream.XMLStreamWriter writer;

    XMLStreamWriter(javax.xml.stream.XMLStreamWriter writer) {
        this.writer = writer;
    }

    public void writeStartDocument() throws XMLStreamException {
        writer.writeStartDocument();
    }

    public void writeStartElement(String local_name) throws XMLStreamException {
        writer.writeStartElement(local_name);
    }

    public void writeAttribute(String local_name, String value) throws XMLStreamException {
        writer.writeAttribute(local_name, value);
    }

    public void writeCharacters(String text) throws XMLStreamException {
        writer.writeCharacters(text);
    }

    public void writeEndElement() throws XMLStreamException {
        writer.writeEndElement();
    }

    public void writeEndDocument() throws XMLStreamException {
        writer.writeEndDocument();
    }

    public void close() throws XMLStreamException {
        writer.close();
    }
}
