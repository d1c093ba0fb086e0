package to_do_o.gui.dialog;

import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether to save before closing: Yes, No or Cancel; it always asks.
 */
public final class ConfirmSaveDialog extends ConfirmDialog {

	/**
	 * This is kept apart from ConfirmDialog's private field and holds the last result of ask().
	 */
	private String answer;

	public ConfirmSaveDialog(Shell parent, String message) {
		super(parent, message);
	}

	/** Shows the dialog; true for Yes. */
	public boolean answerYes() {
		answer = ask(new String[] {"Yes", "No", "Cancel"});
		return "Yes".equals(answer);
	}

	/** True when answerYes() ended with Cancel or with closing the dialog. */
	public boolean answerCancel() {
		// Before answerYes() has run, answer is null, so this reads true.
		return answer == null || "Cancel".equals(answer);
	}
}
