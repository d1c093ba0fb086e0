package to_do_o.gui.dialog;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

import to_do_o.gui.IconProvider;

/**
 * Lets the user pick the icon color of a to-do: one button per color of SWTConstants.COLOR_ORDER,
 * highest priority first.
 */
public final class TodoIconSelectorDialog extends AbstractGenericDialog {

	/**
	 * The order runs from highest priority to lowest, and it sets both the number of buttons and
	 * the number of grid columns.
	 */
	private static final String[] COLORS = {"red", "yellow", "green", "blue"};

	private String color;

	public TodoIconSelectorDialog(Shell parent) {
		super(parent);
	}

	/**
	 * @return "red", "yellow", "green" or "blue", or null when the dialog was closed
	 */
	public String open() {
		shell.setText("Set Icon");
		shell.setLayout(new GridLayout(COLORS.length, true));
		for (final String name : COLORS) {
			addButton(name, new Runnable() {
				public final void run() {
					color = name;
				}
			}).setImage(IconProvider.getIconImage("/icons/to-do_" + name + ".png"));
		}
		// The color is read only after layoutAndOpen returns. It stays null unless one of the
		// button Runnables set it.
		layoutAndOpen();
		return color;
	}
}
