/*
 * Shows three to-do trees side by side, loaded from the original, incoming and merged XML files,
 * and lets the user keep one of them. Each button saves its tree back to the file it came from,
 * records that file's path as the choice and closes the shell. open() returns that path, which
 * stays null if no button has been pressed by the time layoutAndOpen returns.
 */
package to_do_o.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import to_do_o.gui.tree.SWTToDoTree;

public final class TreeMergeDialog extends AbstractGenericDialog {

	private String originalFile;
	private String incomingFile;
	private String mergedFile;
	/**
	 * Path of the file whose button was pressed; null until then.
	 */
	private String choice;

	public TreeMergeDialog(Shell parent, String originalFile, String incomingFile, String mergedFile) {
		super(parent);
		this.originalFile = originalFile;
		this.incomingFile = incomingFile;
		this.mergedFile = mergedFile;
	}

	public final String open() {
		shell.setText("Merge");
		GridLayout li = new GridLayout();
		li.numColumns = 3;
		shell.setLayout(li);

		Label l = new Label(shell, SWT.CENTER);
		l.setText("Original");
		l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label l2 = new Label(shell, SWT.CENTER);
		l2.setText("Incoming");
		l2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label l3 = new Label(shell, SWT.CENTER);
		l3.setText("Merged");
		l3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Each tree is filled from its file and set to fill its grid cell, so the three columns
		// share space evenly under their headings.
		final SWTToDoTree origTree = new SWTToDoTree(shell);
		origTree.loadTreeFromXMLFile(originalFile);
		origTree.setLayoutData(new GridData(GridData.FILL_BOTH));
		final SWTToDoTree inTree = new SWTToDoTree(shell);
		inTree.loadTreeFromXMLFile(incomingFile);
		inTree.setLayoutData(new GridData(GridData.FILL_BOTH));
		final SWTToDoTree mergedTree = new SWTToDoTree(shell);
		mergedTree.loadTreeFromXMLFile(mergedFile);
		mergedTree.setLayoutData(new GridData(GridData.FILL_BOTH));

		Button b = new Button(shell, SWT.PUSH);
		b.setText("Keep Original");
		b.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		b.addSelectionListener(new SelectionListener() {
			public final void widgetDefaultSelected(SelectionEvent event) {}
			public final void widgetSelected(SelectionEvent event) {
				// Saves the shown tree back to its own file before closing, so the returned path
				// names a file holding the tree the user kept.
				origTree.saveTreeToXMLFile(originalFile);
				choice = originalFile;
				shell.dispose();
			}
		});
		Button b2 = new Button(shell, SWT.PUSH);
		b2.setText("Use Incoming");
		b2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		b2.addSelectionListener(new SelectionListener() {
			public final void widgetDefaultSelected(SelectionEvent event) {}
			public final void widgetSelected(SelectionEvent event) {
				inTree.saveTreeToXMLFile(incomingFile);
				choice = incomingFile;
				shell.dispose();
			}
		});

		Button b3 = new Button(shell, SWT.PUSH);
		b3.setText("Use Merged");
		b3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		b3.addSelectionListener(new SelectionListener() {
			public final void widgetDefaultSelected(SelectionEvent event) {}
			public final void widgetSelected(SelectionEvent event) {
				mergedTree.saveTreeToXMLFile(mergedFile);
				choice = mergedFile;
				shell.dispose();
			}
		});

		layoutAndOpen();
		// choice is set only by a button handler, so it is null unless a button was pressed.
		return choice;
	}
}
