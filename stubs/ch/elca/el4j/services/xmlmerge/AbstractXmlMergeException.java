// Stand-in for the XmlMerge library (EL4J), written for this project.
package ch.elca.el4j.services.xmlmerge;

/**
 * Base of the exceptions thrown while configuring or performing a merge.
 */
public abstract class AbstractXmlMergeException extends Exception {

	private static final long serialVersionUID = 1L;

	protected AbstractXmlMergeException(String message) {
		super(message);
	}

	protected AbstractXmlMergeException(String message, Throwable cause) {
		super(message, cause);
	}
}
