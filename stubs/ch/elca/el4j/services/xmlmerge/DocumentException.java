// Stand-in for the XmlMerge library (EL4J), written for this project.
package ch.elca.el4j.services.xmlmerge;

/**
 * Thrown when a document cannot be read, parsed or written.
 */
public class DocumentException extends AbstractXmlMergeException {

	private static final long serialVersionUID = 1L;

	public DocumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
