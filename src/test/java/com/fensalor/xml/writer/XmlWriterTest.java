/*
 * Checks XmlWriter's layout. The constructor's number is the indentation step: 4 and 2 spaces per
 * level, and -1 for no whitespace at all. Tags can be written either as raw text with writeln or
 * through writeStartTag and writeEndTag, which keep a start tag open for attributes and close it
 * as "/>" when nothing comes before its end tag. Attribute values and text are escaped.
 */
package com.fensalor.xml.writer;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class XmlWriterTest {

    @Test
    public void writesServicesFileLayout() throws Exception {
        StringWriter sw = new StringWriter();
        XmlWriter w = new XmlWriter(sw, 4);
        w.writeXmlDeclaration("UTF-8");
        w.writeln("<CONFIG>");
        w.writeln("<SERVICE");
        // writeAttribute puts a space before the name, so the three spaces inside the name make
        // four in the output.
        w.writeAttribute("   CLASS", "com.fensalor.net.Muxer");
        w.writeln();
        w.writeln("    >");
        // indentPlus makes the next line start four spaces in.
        w.indentPlus();
        w.write("<ATTRIBUTE");
        w.writeAttribute("NAME", "Banner");
        // &, ", < and > are all escaped in the value.
        w.writeAttribute("VALUE", "a & \"b\" <c>");
        w.writeln("/>");
        w.indentMinus();
        w.writeln("</SERVICE>");
        w.writeln("</CONFIG>");
        w.close();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                     + "<CONFIG>\n"
                     + "<SERVICE\n"
                     + "    CLASS=\"com.fensalor.net.Muxer\"\n"
                     + "    >\n"
                     + "    <ATTRIBUTE NAME=\"Banner\" VALUE=\"a &amp; &quot;b&quot; &lt;c&gt;\"/>\n"
                     + "</SERVICE>\n"
                     + "</CONFIG>\n", sw.toString());
    }

    @Test
    public void startTagStaysOpenForAttributesAndNests() throws Exception {
        StringWriter sw = new StringWriter();
        XmlWriter w = new XmlWriter(sw, 2);
        w.writeDocType("datasources", "-//Fensalor//DTD Datasources 1.0//EN", "datasources.dtd");
        w.writeStartTag("datasources");
        // Opening datasource closes datasources' start tag with ">" and a new line, and puts
        // datasource one step of 2 spaces deeper.
        w.writeStartTag("datasource");
        w.writeAttribute("name", "db");
        // The open datasource tag gets its name attribute before this element's text closes it;
        // '<' in the text becomes &lt;.
        w.writeTaggedText("description", "x<y");
        w.writeStartTag("property");
        w.writeAttribute("name", "k");
        // property has no content, so its end tag becomes "/>".
        w.writeEndTag("property");
        w.writeEndTag("datasource");
        w.writeEndTag("datasources");
        // The expected text ends without a newline after the root's end tag.
        w.flush();
        assertEquals("<!DOCTYPE datasources PUBLIC \"-//Fensalor//DTD Datasources 1.0//EN\""
                     + " \"datasources.dtd\">\n"
                     + "<datasources>\n"
                     + "  <datasource name=\"db\">\n"
                     + "    <description>x&lt;y</description>\n"
                     + "    <property name=\"k\"/>\n"
                     + "  </datasource>\n"
                     + "</datasources>", sw.toString());
    }

    @Test
    public void indentMinusOneAddsNoWhiteSpace() throws Exception {
        StringWriter sw = new StringWriter();
        XmlWriter w = new XmlWriter(sw, -1);
        // A null encoding leaves the encoding out of the declaration.
        w.writeXmlDeclaration("1.0", null);
        w.writeStartTag("a");
        w.writeStartTag("b");
        w.writeEndTag("b");
        w.writeText("t");
        // "]]>" cannot appear inside CDATA, so the text is split into two sections, "x]]" and
        // ">y", where the second starts with the '>'.
        w.writeCDATA("x]]>y");
        w.writeEndTag("a");
        w.flush();
        assertEquals("<?xml version=\"1.0\"?><a><b/>t<![CDATA[x]]]]><![CDATA[>y]]></a>",
                     sw.toString());
    }
}
