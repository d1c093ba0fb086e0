package to_do_o.gui.dialog;

import org.eclipse.swt.widgets.Shell;

/**
 * The date dialog of the desktop main window.
 */
public final class SWTDateDialog extends DateDialog {

	/**
	 * Adds nothing to DateDialog; the desktop window uses this type.
	 */
	public SWTDateDialog(Shell parent) {
		super(parent);
	}
}
