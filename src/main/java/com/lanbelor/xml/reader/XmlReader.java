package com.lanbelor.xml.reader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML documents, namespace aware.
 */
public class XmlReader {

	/**
	 * @param xml the document as text
	 */
	public Document read(String xml) throws ParserConfigurationException, SAXException, IOException {
		return( builder().parse(new InputSource(new StringReader(xml))));
	}

	/**
	 * @param xml the document as bytes, its encoding taken from its declaration
	 */
	public Document read(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
		return( builder().parse(new ByteArrayInputStream(xml)));
	}

	private static DocumentBuilder builder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return( factory.newDocumentBuilder());
	}
}
