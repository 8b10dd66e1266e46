package com.melvivik.proctorcache.util;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that can write itself as an XML element of a document.
 */
public interface XmlObject
{
	public Element toXMLElement(Document xmlDocument) throws IOException;
}
