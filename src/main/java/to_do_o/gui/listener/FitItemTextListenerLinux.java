/*
 * Wraps an item's text by inserting line separators at the break count and position that prepare
 * derives from the widget width, then writes it back to the item and hides the horizontal
 * scrollbar.
 */
package to_do_o.gui.listener;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TableItem;

import to_do_o.core.Constants;

public final class FitItemTextListenerLinux extends FitItemTextListener {
	
	public final void handleEvent(Event event) {
		String itemText;
		// Of a table item, only the text column is fitted.
		if (event.item instanceof TableItem && event.index != 1)
			return;

		itemText = super.prepare(event);

		if (numberOfBreaks > 0 && breakAtChar > 0) {
			String textForward = "";
			// For a 10-char text with two breaks, breakAtChar is 3, so chunks 0-3 and 3-6 each get
			// a separator and the remainder 6-10 is appended after the loop.
			for (int i = 0; i < numberOfBreaks; i++) {
				textForward += itemText.substring(i * breakAtChar, 
						(i + 1) * breakAtChar)
						+ Constants.LINE_SEPARATOR;
			}
			textForward += itemText.substring(numberOfBreaks * breakAtChar);
			setItemText(textForward);
		} else {
			setItemText(itemText);
		}
		/*
		 * Hide horizontal scrollbar, the text is already wrapped by the
		 * inserted newlines.
		 */
		ScrollBar hsbar = composite.getHorizontalBar();
		if (hsbar != null && !hsbar.isDisposed()) {
			hsbar.setVisible(false);
		}
	}
	
	private void setItemText(String text) {
		// Table items take the text in column 1, the only column handleEvent lets through.
		if (item instanceof TableItem) {
			((TableItem) item).setText(1, text);
		} else {
			item.setText(text);
		}
	}
	
}
