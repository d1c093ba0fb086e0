/*
 * Shows a message in a title-only modal shell that only the program can end: open() blocks until
 * close() disposes it.
 */
package to_do_o.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a message that the user cannot close; the program closes it with close().
 */
public final class NonClosableInformationDialog extends AbstractGenericDialog {

	public NonClosableInformationDialog(Shell parent, String message, String title) {
		super(parent, SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new GridLayout());
		new Label(shell, SWT.WRAP).setText(message);
		shell.addListener(SWT.Close, new Listener() {
			public final void handleEvent(Event event) {
				// Cancelling every Close event means that only close() ends the dialog.
				event.doit = false;
			}
		});
	}

	public void open() {
		// If close() already ran, open() returns at once instead of opening a disposed shell.
		if (!shell.isDisposed())
			layoutAndOpen();
	}

	public void close() {
		if (!shell.isDisposed())
			shell.dispose();
	}
}
