package to_do_o.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a message while other work runs; it ends by the user's Cancel or by close().
 */
public final class CancelDialog extends AbstractGenericDialog {

	/**
	 * This starts true, so any ending other than close(), such as Cancel or the close box, counts
	 * as cancelled.
	 */
	private boolean cancelled = true;

	private Label label;

	public CancelDialog(Shell parent, String message) {
		super(parent);
		shell.setText("To-Do-O");
		shell.setLayout(new GridLayout());
		label = new Label(shell, SWT.WRAP);
		label.setText(message);
		addButton("Cancel", null);
	}

	/**
	 * @return true when the user cancelled, also after fail(); false when close() ended the dialog
	 *         (also before it opened)
	 */
	public boolean open() {
		// After close() before open(), the shell is already disposed; open() then returns false
		// without showing anything.
		if (!shell.isDisposed())
			layoutAndOpen();
		return cancelled;
	}

	/** Ends the dialog from the program; called on the UI thread. */
	public void close() {
		// Only the first ending counts, so close() after Cancel keeps the result true.
		if (!shell.isDisposed()) {
			cancelled = false;
			shell.dispose();
		}
	}

	/**
	 * Shows why the work failed, in place of the message; called on the UI thread. The dialog stays
	 * until the user ends it.
	 */
	public void fail(String message) {
		if (!shell.isDisposed()) {
			label.setText(message);
			// Packed so the shell fits the new message.
			shell.pack();
		}
	}

	public boolean isDisposed() {
		return shell.isDisposed();
	}
}
