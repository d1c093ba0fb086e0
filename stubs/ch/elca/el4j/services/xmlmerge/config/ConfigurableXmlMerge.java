// Stand-in for the XmlMerge library (EL4J), written for this project.
package ch.elca.el4j.services.xmlmerge.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

import ch.elca.el4j.services.xmlmerge.AbstractXmlMergeException;
import ch.elca.el4j.services.xmlmerge.ConfigurationException;
import ch.elca.el4j.services.xmlmerge.DocumentException;
import ch.elca.el4j.services.xmlmerge.Matcher;
import ch.elca.el4j.services.xmlmerge.MergeAction;
import ch.elca.el4j.services.xmlmerge.XmlMerge;

/**
 * Merges documents as configured by a PropertyXPathConfigurer: the root elements are merged by the action of
 * the entry whose xpath selects the first root; actions ask this class for the matcher and action of the
 * child elements.
 */
public class ConfigurableXmlMerge implements XmlMerge {

	private final PropertyXPathConfigurer configurer;

	/**
	 * @param configurer
	 *            the entries of xpath, matcher and action.
	 */
	public ConfigurableXmlMerge(PropertyXPathConfigurer configurer) {
		this.configurer = configurer;
	}

	/**
	 * Parses the sources, merges them and returns the result written in indented format.
	 */
	public InputStream merge(InputStream[] sources) throws AbstractXmlMergeException {
		Document result = parse(sources[0]);
		for (int i = 1; i < sources.length; i++) {
			Element original = result.getRootElement();
			// the root elements are always a matching pair
			Element merged = getAction(original).perform(original, parse(sources[i]).getRootElement(), this);
			result = new Document(merged);
		}

		Format format = Format.getPrettyFormat().setLineSeparator(System.getProperty("line.separator"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			new XMLOutputter(format).output(result, out);
		} catch (IOException e) {
			throw new DocumentException("Cannot write the merged document", e);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * @param element
	 *            an element of a parsed document.
	 * @return the matcher of the first entry whose xpath selects the element.
	 * @throws ConfigurationException
	 *             if no entry selects the element.
	 */
	public Matcher getMatcher(Element element) throws ConfigurationException {
		return configurer.getMatchers().get(indexOf(element));
	}

	/**
	 * @param element
	 *            an element of a parsed document.
	 * @return the action of the first entry whose xpath selects the element.
	 * @throws ConfigurationException
	 *             if no entry selects the element.
	 */
	public MergeAction getAction(Element element) throws ConfigurationException {
		return configurer.getActions().get(indexOf(element));
	}

	/**
	 * Evaluates the xpath of the entries against the document of the element.
	 */
	private int indexOf(Element element) throws ConfigurationException {
		List<XPath> xpaths = configurer.getXPaths();
		for (int i = 0; i < xpaths.size(); i++) {
			try {
				if (xpaths.get(i).selectNodes(element.getDocument()).contains(element)) {
					return i;
				}
			} catch (JDOMException e) {
				throw new ConfigurationException("Cannot evaluate xpath " + xpaths.get(i).getXPath(), e);
			}
		}
		throw new ConfigurationException("No xpath selects the element " + element.getName());
	}

	/**
	 * Parses and closes the source.
	 */
	private static Document parse(InputStream source) throws DocumentException {
		try {
			Document document = new SAXBuilder().build(source);
			source.close();
			return document;
		} catch (JDOMException e) {
			throw new DocumentException("Cannot parse the document", e);
		} catch (IOException e) {
			throw new DocumentException("Cannot parse the document", e);
		}
	}
}
