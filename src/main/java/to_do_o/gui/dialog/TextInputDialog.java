package to_do_o.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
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
		textData.widthHint = 300;
		text.setLayoutData(textData);

		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addListener(SWT.Selection, new Listener() {
			public final void handleEvent(Event event) {
				result = text.getText();
				shell.dispose();
			}
		});
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addListener(SWT.Selection, new Listener() {
			public final void handleEvent(Event event) {
				shell.dispose();
			}
		});
		shell.setDefaultButton(ok);
	}

	/** Sets the text shown when the dialog opens. */
	public void setText(String value) {
		text.setText(value);
		text.selectAll();
	}

	/**
	 * @return the text entered, or null when cancelled
	 */
	public String open() {
		layoutAndOpen();
		return result;
	}
}
