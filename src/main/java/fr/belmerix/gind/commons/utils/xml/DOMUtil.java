/*
 * Namespace-aware DOM helpers reached through one shared, stateless instance: parse reads a file,
 * getElements lists a parent's direct child elements, and findElementsByNs filters that list by
 * namespace and local name.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMUtil {

	private static final DOMUtil INSTANCE = new DOMUtil();

	public static DOMUtil getInstance() {
		return INSTANCE;
	}

	public Document parse(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getLocalName returns null and the match in findElementsByNs
		// would throw.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(file);
	}

	public List<Element> getElements(Element parent) {
		List<Element> elements = new ArrayList<Element>();
		// Only direct children are visited, in document order; text, comments and grandchildren
		// are skipped.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	// Child elements with the QName's namespace and local name; no namespace matches ""
	public List<Element> findElementsByNs(Element parent, QName name) {
		List<Element> found = new ArrayList<Element>();
		for (Element elmt : getElements(parent)) {
			// Example: an <a/> with no namespace gets "" here and so matches new QName("a"), whose
			// namespace is also "".
			String ns = elmt.getNamespaceURI() == null ? "" : elmt.getNamespaceURI();
			if (ns.equals(name.getNamespaceURI()) && elmt.getLocalName().equals(name.getLocalPart())) {
				found.add(elmt);
			}
		}
		return found;
	}
}
