package to_do_o.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for one line of text.
 */
public final class TextInputDialog extends AbstractGenericDialog {

	private Text text;
	private String result;

	public TextInputDialog(Shell parent, String title) {
		super(parent);
		shell.setText(title);
		shell.setLayout(new GridLayout(2, true));
		text = new Text(shell, SWT.SINGLE | SWT.BORDER);
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		textData.horizontalSpan = 2;
		// A width hint of 300 keeps the dialog from shrinking to an empty text field.
		textData.widthHint = 300;
		text.setLayoutData(textData);

		// As the default button, Enter confirms.
		shell.setDefaultButton(addButton("OK", new Runnable() {
			public final void run() {
				// An empty text is no text: the item's text must be its first child.
				if (text.getText().length() > 0)
					result = text.getText();
			}
		}));
		addButton("Cancel", null);
	}

	/** Sets the text shown when the dialog opens. */
	public void setText(String value) {
		text.setText(value);
		// All text is selected so that typing replaces the preset value.
		text.selectAll();
	}

	/**
	 * @return the text entered, or null when cancelled or empty
	 */
	public String open() {
		// Returns whatever result the OK action left when the shell was disposed.
		layoutAndOpen();
		return result;
	}
}
