package to_do_o.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the program's dialogs: a modal shell made in the constructor, opened by
 * layoutAndOpen(), which returns when the shell is disposed.
 */
public abstract class AbstractGenericDialog extends Dialog {

	protected Shell shell;

	public AbstractGenericDialog(Shell parent) {
		this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	protected AbstractGenericDialog(Shell parent, int style) {
		super(parent);
		// The shell is made here so subclass constructors can fill it. Once disposed it cannot
		// open again, which is why DateDialog makes a new one.
		shell = new Shell(parent, style);
	}

	/**
	 * Adds a push button that runs the action (if any) and then closes the dialog.
	 */
	protected final Button addButton(String text, final Runnable action) {
		Button button = new Button(shell, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.addListener(SWT.Selection, new Listener() {
			public final void handleEvent(Event event) {
				if (action != null)
					action.run();
				// Dispose comes after the action, so the action can still read the dialog's
				// widgets.
				shell.dispose();
			}
		});
		return button;
	}

	/**
	 * Sizes the shell to its content (at most the screen), centres it over its parent, opens it
	 * and dispatches events until it is disposed.
	 */
	protected void layoutAndOpen() {
		// Taken first: the shell may be disposed while it opens.
		Display display = shell.getDisplay();
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle area = display.getClientArea();
		// Height is capped at 3/4 of the screen and width at the full screen. Example: a
		// 1080-pixel-high screen gives at most 810.
		shell.setSize(Math.min(size.x, area.width), Math.min(size.y, area.height * 3 / 4));
		// Centred over the window it belongs to, but not beyond the screen's top left.
		Rectangle parent = getParent().getBounds();
		Point dialog = shell.getSize();
		// Example: a parent at x 100, 800 wide, and a 300-wide dialog give x 350. Math.max keeps a
		// larger dialog from starting left of the screen.
		shell.setLocation(Math.max(area.x, parent.x + (parent.width - dialog.x) / 2),
				Math.max(area.y, parent.y + (parent.height - dialog.y) / 2));
		shell.layout();
		shell.open();
		// This is a nested event loop: the method returns only once the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
