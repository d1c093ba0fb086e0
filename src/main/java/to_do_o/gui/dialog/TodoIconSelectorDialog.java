package to_do_o.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import to_do_o.gui.IconProvider;

/**
 * Lets the user pick the icon color of a to-do: one button per color of SWTConstants.COLOR_ORDER,
 * highest priority first.
 */
public final class TodoIconSelectorDialog extends AbstractGenericDialog {

	private static final String[] COLORS = {"red", "yellow", "green", "blue"};

	private String color;

	public TodoIconSelectorDialog(Shell parent) {
		super(parent);
	}

	/**
	 * @return "red", "yellow", "green" or "blue", or null when the dialog was closed
	 */
	public String open() {
		shell.setText("Set Icon");
		shell.setLayout(new GridLayout(COLORS.length, true));
		for (final String name : COLORS) {
			Button button = new Button(shell, SWT.PUSH);
			button.setText(name);
			button.setImage(IconProvider.getIconImage("/icons/to-do_" + name + ".png"));
			button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			button.addListener(SWT.Selection, new Listener() {
				public final void handleEvent(Event event) {
					color = name;
					shell.dispose();
				}
			});
		}
		layoutAndOpen();
		return color;
	}
}
