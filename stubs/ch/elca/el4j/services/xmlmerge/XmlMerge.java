// Stand-in for the XmlMerge library (EL4J), written for this project.
package ch.elca.el4j.services.xmlmerge;

import java.io.InputStream;

/**
 * Merges XML documents into one.
 */
public interface XmlMerge {

	/**
	 * @param sources
	 *            the documents to merge, at least one; each one is merged into the result of the ones before.
	 * @return the merged document.
	 * @throws AbstractXmlMergeException
	 *             if a document cannot be parsed or the configuration does not fit.
	 */
	InputStream merge(InputStream[] sources) throws AbstractXmlMergeException;
}
