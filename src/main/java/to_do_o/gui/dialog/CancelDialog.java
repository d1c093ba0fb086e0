package to_do_o.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a message while other work runs; it ends by the user's Cancel or by close().
 */
public final class CancelDialog extends AbstractGenericDialog {

	private boolean cancelled = true;

	public CancelDialog(Shell parent, String message) {
		super(parent);
		shell.setText("To-Do-O");
		shell.setLayout(new GridLayout());
		new Label(shell, SWT.WRAP).setText(message);
		addButton("Cancel", null);
	}

	/**
	 * @return true when the user cancelled, false when close() ended the dialog (also before it
	 *         opened)
	 */
	public boolean open() {
		if (!shell.isDisposed())
			layoutAndOpen();
		return cancelled;
	}

	/** Ends the dialog from the program; called on the UI thread. */
	public void close() {
		if (!shell.isDisposed()) {
			cancelled = false;
			shell.dispose();
		}
	}

	public boolean isDisposed() {
		return shell.isDisposed();
	}
}
