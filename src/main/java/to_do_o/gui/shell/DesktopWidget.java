package to_do_o.gui.shell;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.kxml2.kdom.Element;

import to_do_o.core.config.SWTConstants;
import to_do_o.core.settings.SettingsStore;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.IconProvider;
import to_do_o.gui.dialog.DateDialog;
import to_do_o.gui.listener.FitItemTextListenerLinux;
import to_do_o.gui.tree.AbstractItem;
import to_do_o.gui.tree.ToDoItem;
import to_do_o.gui.tree.ToDoTree;

/**
 * This class realizes the desktop widget.
 * 
 */
public final class DesktopWidget implements Listener {
	/**
	 * Used to create the shells and look up system colours.
	 */
	Display display;
	Shell shell;
	/**
	 * Outline shell that the corner move listeners create while the user drags and dispose on
	 * mouse up or when the button is released; addDummyRegion shapes it.
	 */
	Shell dummyShell;
	/**
	 * Mouse position inside the dragged corner when the outline shell was created; the move
	 * listeners measure the drag from here.
	 */
	int startX;
	int startY;
	/**
	 * Style bits added to SWT.NO_TRIM when the shell is built; only ON_TOP is changed, here and by
	 * a double click on the top-right corner.
	 */
	int style = SWT.NONE;
	/**
	 * Last known location and size, read from settings and used by open(); the corner mouse-up
	 * listeners write the new values back.
	 */
	int x;
	int y;
	int width;
	int height;

	private ToDoTree toDoTree;
	private Composite composite;
	private Table table;

	/**
	 * Keyed by the possible values of the DesktopWidgetSortBy setting; createTable looks a
	 * comparator up by that exact string.
	 */
	private static HashMap<String, Comparator<ToDoItem>> comparators;

	/**
	 * Initializes the comparator list. This happens only once at the very
	 * beginning.
	 */
	static {
		comparators = new HashMap<String, Comparator<ToDoItem>>();
		// Compares the item texts with String.compareTo, so the order is case-sensitive.
		comparators.put("Text", new Comparator<ToDoItem>() {
			public final int compare(ToDoItem toDoItem0, ToDoItem toDoItem1) {
				return toDoItem0.getText().compareTo(toDoItem1.getText());
			}
		});
		comparators.put("Color", new Comparator<ToDoItem>() {
			public final int compare(ToDoItem toDoItem0, ToDoItem toDoItem1) {
				int pos0 = SWTConstants.COLOR_ORDER.get(toDoItem0
						.getIconColor());
				int pos1 = SWTConstants.COLOR_ORDER.get(toDoItem1
						.getIconColor());
				// Returns pos1 - pos0, so items whose colour has the higher COLOR_ORDER position
				// come first: with positions 1 and 3 the result is 2, and item0 sorts after item1.
				return pos1 - pos0;
			}
		});
		comparators.put("Date", new Comparator<ToDoItem>() {
			public final int compare(ToDoItem toDoItem0, ToDoItem toDoItem1) {
				Date date0 = toDoItem0.getDate();
				Date date1 = toDoItem1.getDate();
				// Items with no date sort after all dated items, and two undated items compare as
				// equal.
				if (date0 == null && date1 == null) {
					return 0;
				} else if (date0 == null) {
					return 1;
				} else if (date1 == null) {
					return -1;
				}
				int val;
				// Compares year, then month, then day, always date1 minus date0, so later dates
				// sort first; the time of day is ignored, so two items on the same day tie and a
				// combined comparator falls through to its next key.
				if ((val = DateDialog.getYear(date1) - DateDialog.getYear(date0)) != 0)
					return val;
				if ((val = DateDialog.getMonth(date1) - DateDialog.getMonth(date0)) != 0)
					return val;
				return DateDialog.getDay(date1) - DateDialog.getDay(date0);
			}
		});
		// The combined comparators fetch their parts from the map each time they compare; the
		// static block has filled the map before any sort can run.
		comparators.put("Color+Text", new Comparator<ToDoItem>() {
			public final int compare(ToDoItem toDoItem0, ToDoItem toDoItem1) {
				int returnVal;
				if ((returnVal = comparators.get("Color").compare(toDoItem0,
						toDoItem1)) == 0) {
					returnVal = comparators.get("Text").compare(toDoItem0,
							toDoItem1);
				}
				return returnVal;
			}
		});
		comparators.put("Color+Date", new Comparator<ToDoItem>() {
			public final int compare(ToDoItem toDoItem0, ToDoItem toDoItem1) {
				int returnVal;
				if ((returnVal = comparators.get("Color").compare(toDoItem0,
						toDoItem1)) == 0) {
					returnVal = comparators.get("Date").compare(toDoItem0,
							toDoItem1);
				}
				return returnVal;
			}
		});
		comparators.put("Date+Text", new Comparator<ToDoItem>() {
			public final int compare(ToDoItem toDoItem0, ToDoItem toDoItem1) {
				int returnVal;
				if ((returnVal = comparators.get("Date").compare(toDoItem0,
						toDoItem1)) == 0) {
					returnVal = comparators.get("Text").compare(toDoItem0,
							toDoItem1);
				}
				return returnVal;
			}
		});
		// Three-level key: colour first, then date for equal colours, then text for equal dates.
		comparators.put("Color+Date+Text", new Comparator<ToDoItem>() {
			public final int compare(ToDoItem toDoItem0, ToDoItem toDoItem1) {
				int returnVal;
				if ((returnVal = comparators.get("Color").compare(toDoItem0,
						toDoItem1)) != 0) {
					return returnVal;
				} else if ((returnVal = comparators.get("Date").compare(
						toDoItem0, toDoItem1)) != 0) {
					return returnVal;
				}
				return comparators.get("Text").compare(toDoItem0, toDoItem1);
			}

		});
	}

	/**
	 * Class constructor specifying the current SWT Display and the current
	 * {@link ToDoTree} object.
	 * 
	 * @param display
	 *            The current SWT Display.
	 * @param toDoTree
	 *            The current {@link ToDoTree} object.
	 */
	public DesktopWidget(Display display, ToDoTree toDoTree) {
		this.display = display;
		this.toDoTree = toDoTree;

		// Settings are read only here; later setting changes do not reach an existing instance.
		SettingsStore settings = SettingsStoreSingleton.getInstance();
		boolean alwaysOnTop = settings.getBoolean("DesktopWidgetAlwaysOnTop");

		// Sets or clears only the ON_TOP bit and keeps any other style bits.
		style = alwaysOnTop ? style | SWT.ON_TOP : style & ~SWT.ON_TOP;
		x = settings.getInt("DesktopWidgetX");
		y = settings.getInt("DesktopWidgetY");
		width = settings.getInt("DesktopWidgetWidth");
		height = settings.getInt("DesktopWidgetHeight");

		boolean showDesktopWidgetOnStart = SettingsStoreSingleton
				.getInstance().getBoolean("ShowDesktopWidgetOnStart");
		if (showDesktopWidgetOnStart)
			open();
	}

	/**
	 * Adds a dummy region to the dummy Shell object. It is doing this, if the
	 * Shell object has been resized.
	 */
	final void addDummyRegion() {
		// Builds a hollow frame so the outline shell shows only a 10-pixel border. For a 200x100
		// shell the outer rectangle covers 199x99 pixels and the cut-out starts at (10,10) with
		// size 179x79, leaving 10 pixels on every side. The clamp to 60 keeps the cut-out size
		// positive (60 - 21 = 39); it changes only the region, not the shell's size.
		Region dumR = new Region();
		Point size = dummyShell.getSize();
		if (size.x < 60)
			size.x = 60;
		if (size.y < 60)
			size.y = 60;

		dumR.add(0, 0, size.x - 1, size.y - 1);
		dumR.subtract(10, 10, size.x - 21, size.y - 21);
		dummyShell.setRegion(dumR);
	}

	/**
	 * Closes the desktop widget.
	 */
	public final void close() {
		// Disposing the shell runs SettingsSaveListener, which stores the current geometry.
		if (!isDisposed()) {
			shell.dispose();
		}
	}

	/**
	 * Creates the table in which the ToDo items are displayed.
	 */
	private void createTable() {
		// A new table is built on each open and on each rebuild; the composite's FillLayout
		// stretches it over the whole content area.
		table = new Table(composite, SWT.NO_SCROLL);
		table.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		table.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		if (!SWTConstants.IS_WINDOWS) {
			table.addListener(SWT.PaintItem, new FitItemTextListenerLinux());
		}
		
		// Column 0 is the colour swatch and column 1 the item text; setColorAndText fills both.
		TableColumn c1 = new TableColumn(table, SWT.NONE);
		TableColumn c2 = new TableColumn(table, SWT.NONE);
		
		// Fills the rows in document order and removes any row that should not be shown.
		createTableItems(toDoTree.getToDoDocument().getRootElement());
		
		SettingsStore settings = SettingsStoreSingleton.getInstance();
		String sortBy = settings.get("DesktopWidgetSortBy");
		if (!sortBy.equals("None")) {
			TableItem[] tableItems = table.getItems();
			ToDoItem[] toDoItems = getToDoItems(tableItems);		
			Arrays.sort(toDoItems, comparators.get(sortBy));
			table.clearAll();
			fillTable(toDoItems);
		}
		// Packed only after the final rows exist, so the column widths fit their content.
		c1.pack();
		c2.pack();
		composite.layout(true);
	}

	/**
	 * Fills the table with all given ToDo items.
	 * 
	 * @param toDoItems The ToDo items, that will be added to the table.
	 */
	private void fillTable(ToDoItem[] toDoItems) {
		// Each new row is appended at the end and the original row is then disposed, so when the
		// loop ends only the rows in sorted order remain.
		for (ToDoItem toDoItem : toDoItems) {
			ToDoItem item = (ToDoItem)AbstractItem.newInstance(toDoItem.getElement(), table, SWT.NONE);
			setColorAndText(item);
			toDoItem.getTableItem().dispose();
		}
	}

	/**
	 * Returns an array consisting of all {@link ToDoItem} objects that are
	 * associated with the given {@link TableItem} array.
	 * 
	 * @param tableItems The array of {@link TableItem}s for which the
	 *            {@link ToDoItem}s should be retrieved.
	 * @return All {@link ToDoItem} objects that are associated with the given
	 *         {@link TableItem}s.
	 */
	private static ToDoItem[] getToDoItems(TableItem[] tableItems) {
		ToDoItem[] toDoItems = new ToDoItem[tableItems.length];
		for (int i = 0; i < tableItems.length; i++)
			toDoItems[i] = (ToDoItem) tableItems[i].getData();
		return toDoItems;
	}

	/**
	 * Adds the table items of the table.
	 * 
	 * @param rootElem The element whose child elements are added recursively.
	 */
	private void createTableItems(Element rootElem) {
		Element elem;
		for (int i = 0; i < rootElem.getChildCount(); i++) {
			if ((elem = rootElem.getElement(i)) != null) {
				AbstractItem item = AbstractItem.newInstance(elem, table,
						SWT.NONE);
				TableItem tableItem = item.getTableItem();
				if (!(item instanceof ToDoItem)) {
					tableItem.dispose();
				} else {
					createTableItems(elem);
					ToDoItem toDoItem = (ToDoItem) item;
					String iconColor = toDoItem.getIconColor();
					String displayedColors = SettingsStoreSingleton.getInstance()
							.get("DesktopWidgetDisplayedColors");
					// Removes done items, items with no colour, and items whose colour name is not
					// a substring of DesktopWidgetDisplayedColors; for example "red,green" keeps
					// red and green items.
					if (toDoItem.isDone() || iconColor == null
							|| displayedColors.indexOf(iconColor) == -1) {
						tableItem.dispose();
					} else {
						setColorAndText(toDoItem);
					}
				}
			}
		}
	}

	/**
	 * Sets the color and text for the given
	 * {@link to_do_o.gui.tree.ToDoItem}.
	 * 
	 * @param toDoItem The {@link to_do_o.gui.tree.ToDoItem} the color and text
	 *            of which will be set.
	 */
	private void setColorAndText(ToDoItem toDoItem) {
		TableItem tableItem = toDoItem.getTableItem();
		if (tableItem == null)
			return;
		try {
			String iconColor = toDoItem.getIconColor();
			// Maps the colour name by reflection to an SWT constant, e.g. "red" gives
			// SWT.COLOR_DARK_RED, and an item with no colour uses COLOR_DARK_BLUE. If the lookup
			// fails, the stack trace is printed, the row keeps its default background, and the
			// text is still set.
			String colorName = iconColor != null ? iconColor.toUpperCase()
					: "BLUE";
			String fieldName = "COLOR_DARK_" + colorName;
			Field colField = SWT.class.getField(fieldName);
			tableItem.setBackground(0, display.getSystemColor(colField
					.getInt(null)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Moves the item's text into column 1 and puts two spaces in column 0, so the swatch
		// column has a width when it is packed.
		tableItem.setText(new String[] { "  ", tableItem.getText() });
	}

	/**
	 * @see Listener#handleEvent(Event)
	 */
	public final void handleEvent(Event event) {
		// Ignored while the widget is closed; otherwise the old table is disposed before the new
		// one is built into the same composite.
		if (event.type == SWT.Modify && !isDisposed()) {
			table.dispose();
			createTable();
		}
	}

	/**
	 * 
	 * @return True, if the desktop widget is disposed.
	 */
	public final boolean isDisposed() {
		// Also true before the first open(), while shell is still null.
		if (shell == null || shell.isDisposed()) {
			return true;
		}
		return false;
	}

	/**
	 * Opens the desktop widget.
	 */
	public final void open() {
		// Does nothing while the shell is open; otherwise builds a new shell from the stored
		// style, location and size.
		if (isDisposed()) {
			try {
				shell = new Shell(display, SWT.NO_TRIM | style);
				shell.setText("To-Do-O Desktop Widget");
				shell.setLocation(x, y);
				shell.setSize(width, height);

				FormLayout formLayout = new FormLayout();
				shell.setLayout(formLayout);

				Image icon = IconProvider
						.getIconImage("/icons/small_icon.png");
				shell.setImage(icon);

				Composite topRight;
				Composite bottomRight;
				Composite top;
				Composite bottom;
				Composite left;
				Composite right;

				topRight = new Composite(shell, SWT.NONE);
				{
					topRight.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
					Image topRightImg;
					// The corner image shows whether ON_TOP is set, so after a double click
					// rebuilds the shell the image matches the new state.
					if ((style & SWT.ON_TOP) != 0) {
						topRightImg = IconProvider
						.getIconImage("/icons/desktop_widget_frame_top_right.png");
					} else {
						topRightImg = IconProvider
							.getIconImage("/icons/desktop_widget_frame_top_right_empty.png");
					}
					PaintListener topRightPL = new TopRightPaintListener(this, topRightImg);
					topRight.addPaintListener(topRightPL);
					FormData topRightFormData = new FormData();
					topRightFormData.top = new FormAttachment(0, 0);
					topRightFormData.right = new FormAttachment(100, 0);
					topRightFormData.height = 20;
					topRightFormData.width = 20;
					topRight.setLayoutData(topRightFormData);

					// Dragging this corner moves the outline shell, mouse up moves the real shell,
					// and a double click toggles ON_TOP and reopens the widget.
					MouseListener topRightMouseOnTopL = new TopRightMouseListener(this);
					topRight.addMouseListener(topRightMouseOnTopL);

					MouseMoveListener topRightMMOT = new TopRightMouseMoveListener(
							this);
					topRight.addMouseMoveListener(topRightMMOT);
				}

				bottomRight = new Composite(shell, SWT.NONE);
				{
					bottomRight.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
					Image bottomRightImg = IconProvider
							.getIconImage("/icons/desktop_widget_frame_bottom_right.png");
					PaintListener bottomRightPL = new BottomRightPaintListener(
							this, bottomRightImg);
					bottomRight.addPaintListener(bottomRightPL);
					FormData bottomRightFormData = new FormData();
					bottomRightFormData.bottom = new FormAttachment(100, 0);
					bottomRightFormData.right = new FormAttachment(100, 0);
					bottomRightFormData.height = 20;
					bottomRightFormData.width = 20;
					bottomRight.setLayoutData(bottomRightFormData);

					// Dragging this corner resizes the outline shell; mouse up sets the real
					// shell's size, with 60 pixels as the minimum on each side.
					MouseListener bottomRightMouseOnTopL = new BottomRightMouseListener(
							this);
					bottomRight.addMouseListener(bottomRightMouseOnTopL);

					MouseMoveListener bottomRightMMOT = new BottomRightMouseMoveListener(
							this);
					bottomRight.addMouseMoveListener(bottomRightMMOT);
				}

				top = new Composite(shell, SWT.NONE);
				{
					// Top, bottom, left and right are one-pixel gray lines attached to the shell's
					// edges to form the frame.
					top.setBackground(display.getSystemColor(SWT.COLOR_GRAY));
					FormData frameFormData = new FormData();
					frameFormData.top = new FormAttachment(0, 0);
					frameFormData.left = new FormAttachment(0, 0);
					frameFormData.right = new FormAttachment(100, 0);
					frameFormData.height = 1;
					top.setLayoutData(frameFormData);
				}

				bottom = new Composite(shell, SWT.NONE);
				{
					bottom.setBackground(display.getSystemColor(SWT.COLOR_GRAY));
					FormData frameFormData = new FormData();
					frameFormData.bottom = new FormAttachment(100, 0);
					frameFormData.left = new FormAttachment(0, 0);
					frameFormData.right = new FormAttachment(100, 0);
					frameFormData.height = 1;
					bottom.setLayoutData(frameFormData);
				}

				left = new Composite(shell, SWT.NONE);
				{
					left.setBackground(display.getSystemColor(SWT.COLOR_GRAY));
					FormData frameFormData = new FormData();
					frameFormData.top = new FormAttachment(0, 0);
					frameFormData.bottom = new FormAttachment(100, 0);
					frameFormData.left = new FormAttachment(0, 0);
					frameFormData.width = 1;
					left.setLayoutData(frameFormData);
				}

				right = new Composite(shell, SWT.NONE);
				{
					right.setBackground(display.getSystemColor(SWT.COLOR_GRAY));
					FormData frameFormData = new FormData();
					frameFormData.top = new FormAttachment(0, 0);
					frameFormData.bottom = new FormAttachment(100, 0);
					frameFormData.right = new FormAttachment(100, 0);
					frameFormData.width = 1;
					right.setLayoutData(frameFormData);
				}

				// Attached to all four edges with no offset, so it spans the whole shell, in the
				// same area as the frame lines and corners.
				composite = new Composite(shell, SWT.NONE);
				{
					composite.setLayout(new FillLayout());
					FormData compositeFormData = new FormData();
					composite.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
					compositeFormData.top = new FormAttachment(0, 0);
					compositeFormData.bottom = new FormAttachment(100, 0);
					compositeFormData.left = new FormAttachment(0, 0);
					compositeFormData.right = new FormAttachment(100, 0);
					composite.setLayoutData(compositeFormData);
				}

				// Geometry is saved whenever this shell is disposed, including the rebuild after a
				// double click on the top-right corner.
				shell.addDisposeListener(new SettingsSaveListener(this));
				shell.layout();

				shell.open();

				// Runs after the composite exists, because the table is created inside it.
				createTable();

			} catch (SWTException e) {
				// A failure is only printed, so the widget may stay partly built.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets a new ToDoTree of the desktop widget and registers the widget as
	 * listener for events of type SWT.Modify of that tree, so the table is
	 * rebuilt on changes.
	 * 
	 * @param toDoTree
	 *            The new {@link ToDoTree} to be set.
	 */
	public final void setToDoTree(ToDoTree toDoTree) {
		// The table is not rebuilt here; the next SWT.Modify event from the new tree triggers the
		// rebuild.
		this.toDoTree = toDoTree;
		toDoTree.addListener(SWT.Modify, this);
	}
}
