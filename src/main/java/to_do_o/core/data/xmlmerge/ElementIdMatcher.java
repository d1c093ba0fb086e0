package to_do_o.core.data.xmlmerge;

import ch.elca.el4j.services.xmlmerge.Matcher;

import org.jdom.Element;

/**
 * This class is an implementation of Matcher from the library EL4J of ELCA.
 * 
 * This class checks the Attribute "id" of two elements. It returns if two of them are equal and are not "null"
 */
public class ElementIdMatcher implements Matcher {

	/**
	 * @param element1
	 *            first element to match against.
	 * @param element2
	 *            second element to match against.
	 * @return if the id of the two elements are equal and are not null.
	 */
	public boolean matches(Element element1, Element element2) {
		String id1 = element1.getAttributeValue("id");
		String id2 = element2.getAttributeValue("id");

		// Elements without an id attribute never match, not even two that both lack one; ids are
		// compared exactly and case-sensitively.
		if (id1 != null && id2 != null && id1.equals(id2)) {
			return true;
		} else {
			return false;
		}
	}
}
