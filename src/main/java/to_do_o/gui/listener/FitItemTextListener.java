package to_do_o.gui.listener;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;

import to_do_o.gui.tree.AbstractItem;

/**
 * Base for listeners that wrap item text with inserted line breaks. The prepare method fills item,
 * composite, numberOfBreaks and breakAtChar for the subclass.
 */
public abstract class FitItemTextListener implements Listener {

	protected Item item;
	protected Composite composite;
	protected int numberOfBreaks;
	protected int breakAtChar;

	/** the size of the widget on which this listener is applied */
	private Point size;

	/**
	 * Performs all preparations, that are plattform independent.
	 * 
	 * @return String The plattform specific implementation of this listener
	 *         needs the item-text
	 */
	protected final String prepare(Event event) {
		/* initalise all fields */
		item = (Item) event.item;
		// The item's data must be an AbstractItem, or this cast fails.
		String itemText = ((AbstractItem) item.getData()).toString();
		composite = (Composite) event.widget;
		size = composite.getSize();
		/*
		 * Determine number of newlines needed to fit behind icons, estimating
		 * the text width with 1.5 times the average char width.
		 */
		int avCharWdth = (int) (1.5 * event.gc.getFontMetrics()
				.getAverageCharWidth());
		int txtLength = avCharWdth * itemText.length();
		/*
		 * event.x is the x position of this event, the space right of it is
		 * available for the text
		 */
		int visibleSpace = size.x - event.x;
		/* init fields with default values */
		numberOfBreaks = 0;
		breakAtChar = 0;
		// Example: average char width 6 gives 9 px per char, 40 chars give 360 px, and 150 px of
		// space gives 2 breaks every 13 chars.
		if (size.x > 0 && visibleSpace > 0 && txtLength > visibleSpace) {
			/*
			 * We have to insert numberOfBreaks line breaks to fit the text
			 * completly in the visible rectangle.
			 */
			numberOfBreaks = txtLength / visibleSpace;
			breakAtChar = itemText.length() / (numberOfBreaks + 1);
		}
		return itemText;
	}

}
