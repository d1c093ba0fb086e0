// Stand-in for the XmlMerge library (EL4J), written for this project.
package ch.elca.el4j.services.xmlmerge.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

import ch.elca.el4j.services.xmlmerge.ConfigurationException;
import ch.elca.el4j.services.xmlmerge.Matcher;
import ch.elca.el4j.services.xmlmerge.MergeAction;

/**
 * Reads the merge configuration from lines "xpath.NAME=expression", "matcher.NAME=class" and
 * "action.NAME=class". Each NAME is an entry; the entries keep the order of their xpath lines.
 */
public class PropertyXPathConfigurer {

	private final List<XPath> xpaths = new ArrayList<XPath>();
	private final List<Matcher> matchers = new ArrayList<Matcher>();
	private final List<MergeAction> actions = new ArrayList<MergeAction>();

	/**
	 * @param properties
	 *            the configuration lines.
	 * @throws ConfigurationException
	 *             if an expression or a class name is wrong, or an entry lacks its matcher or action.
	 */
	public PropertyXPathConfigurer(String properties) throws ConfigurationException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String line : properties.split("\r?\n")) {
			int equals = line.indexOf('=');
			values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
		}

		for (Map.Entry<String, String> entry : values.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("xpath.")) {
				String name = key.substring("xpath.".length());
				try {
					xpaths.add(XPath.newInstance(entry.getValue()));
				} catch (JDOMException e) {
					throw new ConfigurationException("Bad xpath: " + entry.getValue(), e);
				}
				matchers.add(newInstance(values, "matcher." + name, Matcher.class));
				actions.add(newInstance(values, "action." + name, MergeAction.class));
			}
		}
	}

	/**
	 * Instantiates the class named by the given key.
	 */
	private static <T> T newInstance(Map<String, String> values, String key, Class<T> type)
		throws ConfigurationException {
		String className = values.get(key);
		if (className == null) {
			throw new ConfigurationException("Missing configuration key: " + key);
		}
		try {
			return Class.forName(className).asSubclass(type).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Cannot instantiate " + className + " as " + type.getName(), e);
		} catch (ClassCastException e) {
			throw new ConfigurationException("Cannot instantiate " + className + " as " + type.getName(), e);
		}
	}

	/** @return the xpath of each entry. */
	List<XPath> getXPaths() {
		return xpaths;
	}

	/** @return the matcher of each entry. */
	List<Matcher> getMatchers() {
		return matchers;
	}

	/** @return the action of each entry. */
	List<MergeAction> getActions() {
		return actions;
	}
}
