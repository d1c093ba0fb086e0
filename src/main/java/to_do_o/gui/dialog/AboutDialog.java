/*
 * Shows the program's name and a short description in a modal shell. Each open() call adds the
 * label and the OK button, then blocks in layoutAndOpen() until the shell is disposed.
 */
package to_do_o.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Names the program; OK closes it.
 */
public class AboutDialog extends AbstractGenericDialog {

	public AboutDialog(Shell parent) {
		super(parent);
	}

	public void open() {
		shell.setText("About To-Do-O");
		shell.setLayout(new GridLayout());
		Label label = new Label(shell, SWT.CENTER);
		label.setText("To-Do-O\n\nTo-do items and notes in a tree,\nsynchronized between two computers.");
		label.setLayoutData(new GridData(GridData.FILL_BOTH));
		// OK has no action, so pressing it, or Enter as the default button, only disposes the
		// shell.
		shell.setDefaultButton(addButton("OK", null));
		layoutAndOpen();
	}
}
