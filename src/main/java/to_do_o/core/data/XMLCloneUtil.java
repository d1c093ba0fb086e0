/*
 * Deep-copies kXML elements, and a second constructor shows an SWT information box.
 */
package to_do_o.core.data;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class XMLCloneUtil {

	public XMLCloneUtil() {
	}

	/**
	 * Creates the copy through the given node, copies attributes by index, then copies children in
	 * order, cloning element children recursively with the new element as their factory.
	 */
	public static Element cloneElement(Element sourceElement, Node node) {
		Element newElement = node.createElement(sourceElement.getNamespace(), sourceElement.getName());
		
		// Copy attributes
		for (int i = 0; i < sourceElement.getAttributeCount(); i++) {
			newElement.setAttribute(
				sourceElement.getAttributeNamespace(i), 
				sourceElement.getAttributeName(i), 
				sourceElement.getAttributeValue(i)
			);
		}
		
		// Copy children, cloning elements recursively
		for (int i = 0; i < sourceElement.getChildCount(); i++) {
			Object child = sourceElement.getChild(i);
			if (child instanceof Element) {
				newElement.addChild(
					Node.ELEMENT, 
					cloneElement((Element)child, newElement)
				);
				
			} else {
				// Any child that is not an element is attached as the same object with type TEXT,
				// whatever its original type.
				newElement.addChild(Node.TEXT, child);
				
			}
		}
		
		return newElement;
	}

	/**
	 * Shows an information message box with the given message.
	 */
	public XMLCloneUtil(Shell shell, String message) {
		// open() returns only after the user closes the box.
		MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		box.setText("Information");
		box.setMessage(message);
		box.open();
	}
    
}
