package fr.priviria.tools.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DOMUtils {

	private DOMUtils() {
	}

	/**
	 * Not namespace-aware: elements are looked up by qualified names such as "bcpg:code" whose
	 * prefixes the server does not always declare.
	 */
	public static Document parse(InputStream in) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		return factory.newDocumentBuilder().parse(in);
	}

}
