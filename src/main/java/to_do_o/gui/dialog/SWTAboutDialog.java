package to_do_o.gui.dialog;

import org.eclipse.swt.widgets.Shell;

import to_do_o.gui.IconProvider;

/**
 * The about dialog of the desktop main window, with the program's icon.
 */
public final class SWTAboutDialog extends AboutDialog {

	public SWTAboutDialog(Shell parent) {
		super(parent);
		// Set after super(), as the shell is made in the base constructor.
		shell.setImage(IconProvider.getIconImage("/icons/small_icon.png"));
	}
}
