// Stand-in for the XmlMerge library (EL4J), written for this project.
package ch.elca.el4j.services.xmlmerge;

import org.jdom.Element;

import ch.elca.el4j.services.xmlmerge.config.ConfigurableXmlMerge;

/**
 * Merges two matched elements into a new one.
 */
public interface MergeAction {

	/**
	 * @param original
	 *            the element of the first document.
	 * @param patch
	 *            the matching element of the second document.
	 * @param merge
	 *            gives the matcher and action configured for the child elements.
	 * @return a new, detached element holding the merge of both.
	 * @throws AbstractXmlMergeException
	 *             if the configuration does not cover a child element.
	 */
	Element perform(Element original, Element patch, ConfigurableXmlMerge merge) throws AbstractXmlMergeException;
}
