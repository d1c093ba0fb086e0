package to_do_o.core.data.xmlmerge;

import ch.elca.el4j.services.xmlmerge.AbstractXmlMergeException;
import ch.elca.el4j.services.xmlmerge.Matcher;
import ch.elca.el4j.services.xmlmerge.MergeAction;
import ch.elca.el4j.services.xmlmerge.config.ConfigurableXmlMerge;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Text;

/**
 * This class is an implementation of MergeAction from the library EL4J of ELCA.
 * 
 * Two matched elements become one: the attributes of the first, overridden by the ones of the second (the
 * root keeps the larger max_id), the text of the second and the children of both, merged with the configured
 * matcher and action. Children found on one side only are kept.
 */
public class ToDoOMergeAction implements MergeAction {

	/**
	 * @param original
	 *            the element of the first document.
	 * @param patch
	 *            the matching element of the second document.
	 * @param merge
	 *            gives the matcher and action for the children.
	 * @return the new merged element.
	 * @throws AbstractXmlMergeException
	 *             if the configuration does not cover a child.
	 */
	public Element perform(Element original, Element patch, ConfigurableXmlMerge merge)
		throws AbstractXmlMergeException {
		// A new element is built, and neither input is changed: attributes and unmatched children
		// are cloned into it.
		Element result = new Element(original.getName(), original.getNamespace());

		// attributes of the first element, overridden by the ones of the second
		for (Object attribute : original.getAttributes()) {
			result.setAttribute((Attribute) ((Attribute) attribute).clone());
		}
		// These run after the first element's attributes, so for a name present in both the second
		// value wins.
		for (Object attribute : patch.getAttributes()) {
			result.setAttribute((Attribute) ((Attribute) attribute).clone());
		}
		String maxId1 = original.getAttributeValue("max_id");
		String maxId2 = patch.getAttributeValue("max_id");
		// Only at the root, and only when both sides carry max_id, the larger value wins. A
		// non-integer value throws NumberFormatException. Example: 12 and 9 give 12, where the
		// plain override would give 9.
		if (original.isRootElement() && maxId1 != null && maxId2 != null) {
			int maxId = Math.max(Integer.parseInt(maxId1.trim()), Integer.parseInt(maxId2.trim()));
			result.setAttribute("max_id", String.valueOf(maxId));
		}

		// the text is taken from the second element
		String text = leadingText(patch);
		// Text that is only whitespace, such as indentation, is dropped.
		if (text.trim().length() > 0) {
			result.addContent(text);
		}

		// children of the first element, merged with their match in the second one
		List<Element> patchChildren = new ArrayList<Element>(children(patch));
		// Each child of the second element pairs with at most one child here. The first candidate
		// that matches is taken and removed, so two equal children pair with two different ones.
		for (Element child : children(original)) {
			Matcher matcher = merge.getMatcher(child);
			Element match = null;
			for (Element candidate : patchChildren) {
				if (matcher.matches(child, candidate)) {
					match = candidate;
					break;
				}
			}
			if (match == null) {
				result.addContent((Element) child.clone());
			} else {
				patchChildren.remove(match);
				result.addContent(merge.getAction(child).perform(child, match, merge));
			}
		}
		// children found in the second element only
		for (Element child : patchChildren) {
			result.addContent((Element) child.clone());
		}
		return result;
	}

	/**
	 * @return the text of the element before its first child element.
	 */
	private static String leadingText(Element element) {
		StringBuilder text = new StringBuilder();
		for (Object content : element.getContent()) {
			// Text after the first child element is not part of the result.
			if (content instanceof Element) {
				break;
			}
			if (content instanceof Text) {
				text.append(((Text) content).getText());
			}
		}
		return text.toString();
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element element) {
		// JDOM returns a raw, live list, so perform copies it before removing matches and the
		// element itself stays whole.
		return element.getChildren();
	}
}
