package com.melvivik.proctorcache.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads, writes and walks DOM documents with the JDK's JAXP.
 */
public class XmlUtil
{
	/**
	 * Returns the value of the named attribute, or null if the element does not have it.
	 */
	public static String getAttributeAsString(String name, Element element)
	{
		return (element.hasAttribute(name) ? element.getAttribute(name) : null);
	}

	/**
	 * Returns the value of the named attribute as a long, or 0 if the element does not have it.
	 */
	public static long getAttributeAsLong(String name, Element element)
	{
		String value = getAttributeAsString(name, element);
		return ((value == null) ? 0L : Long.parseLong(value.trim()));
	}

	/**
	 * Returns the child elements of the given name.
	 */
	public static List<Element> getElements(String name, Element element)
	{
		List<Element> elements = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && name.equals(((Element) child).getTagName()))
				elements.add((Element) child);
		}
		return (elements);
	}

	/**
	 * Sets the named attribute; a null value sets nothing.
	 */
	public static void setAttribute(String value, String name, Element element)
	{
		if (value != null)
			element.setAttribute(name, value);
	}

	public static void setAttribute(long value, String name, Element element)
	{
		element.setAttribute(name, String.valueOf(value));
	}

	public static Document getNewXMLDocument() throws IOException
	{
		try
		{
			return (DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException("Unable to create XML document.", e);
		}
	}

	public static Document readXMLDocument(Reader reader) throws IOException
	{
		try
		{
			return (DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)));
		}
		catch (ParserConfigurationException | SAXException e)
		{
			throw new IOException("Unable to read XML document.", e);
		}
	}

	public static void writeXMLDocument(Document document, Writer writer) throws IOException
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(writer));
		}
		catch (TransformerException e)
		{
			throw new IOException("Unable to write XML document.", e);
		}
	}
}
