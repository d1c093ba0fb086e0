// Stand-in for the XmlMerge library (EL4J), written for this project.
package ch.elca.el4j.services.xmlmerge;

import org.jdom.Element;

/**
 * Decides whether an element of the first document and one of the second document are the same.
 */
public interface Matcher {

	/**
	 * @param element1
	 *            element of the first document.
	 * @param element2
	 *            element of the second document.
	 * @return if both elements are to be merged into one.
	 */
	boolean matches(Element element1, Element element2);
}
