package to_do_o.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import to_do_o.core.settings.SettingsStoreSingleton;

/**
 * Asks a yes/no question, but only while "ConfirmAllActions" is set; otherwise the answer is yes.
 */
public class ConfirmDialog extends AbstractGenericDialog {

	private String message;
	/**
	 * This stays null when the window is closed without a button.
	 */
	private String answer;

	public ConfirmDialog(Shell parent, String message) {
		super(parent);
		this.message = message;
	}

	public boolean answerYes() {
		if (!SettingsStoreSingleton.getInstance().getBoolean("ConfirmAllActions")) {
			// The shell made in the constructor would never open, so it is disposed here.
			shell.dispose();
			return true;
		}
		// Closing the window counts as No.
		return "Yes".equals(ask(new String[] {"Yes", "No"}));
	}

	/**
	 * Shows the message with one button per answer.
	 * 
	 * @return the text of the button chosen, or null when the dialog was closed
	 */
	protected final String ask(String[] answers) {
		shell.setText("To-Do-O");
		// Buttons sit side by side, one column per answer, and the label spans all of them.
		shell.setLayout(new GridLayout(answers.length, true));
		Label label = new Label(shell, SWT.WRAP);
		label.setText(message);
		GridData labelData = new GridData(GridData.FILL_HORIZONTAL);
		labelData.horizontalSpan = answers.length;
		label.setLayoutData(labelData);
		for (final String text : answers) {
			addButton(text, new Runnable() {
				public final void run() {
					answer = text;
				}
			});
		}
		layoutAndOpen();
		return answer;
	}
}
