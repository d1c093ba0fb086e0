// Stand-in for the XmlMerge library (EL4J), written for this project.
package ch.elca.el4j.services.xmlmerge;

/**
 * Thrown when the merge configuration is wrong or does not cover an element.
 */
public class ConfigurationException extends AbstractXmlMergeException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
