package to_do_o.gui.shell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.widgets.Shell;

/**
 * The class <code>BottomRightMouseMoveListener</code> is responsible for the
 * creation of the dummy shell and its settings.
 * 
 * @see MouseMoveListener
 */
final class BottomRightMouseMoveListener implements MouseMoveListener {

	private DesktopWidget owner;

	/**
	 * The class constructor specifying the owner {@link DesktopWidget}.
	 * 
	 * @param owner The owner {@link DesktopWidget}.
	 */
	BottomRightMouseMoveListener(DesktopWidget owner) {
		this.owner = owner;
	}

	public final void mouseMove(MouseEvent event) {
		// Moving without button 1 ends any preview.
		if (event == null || (event.stateMask & SWT.BUTTON1) == 0) {
			if (owner.dummyShell != null && !owner.dummyShell.isDisposed()) {
				owner.dummyShell.dispose();
			}
			return;
		}

		// The first drag event creates the preview outline, and the start point is kept until the
		// preview is disposed.
		if (owner.dummyShell == null || owner.dummyShell.isDisposed()) {
			owner.startX = event.x;
			owner.startY = event.y;
			owner.dummyShell = new Shell(owner.display, SWT.NO_TRIM
					| SWT.ON_TOP);
			owner.dummyShell.setSize(owner.shell.getSize());
			owner.dummyShell.setLocation(owner.shell.getLocation());
			owner.addDummyRegion();
			owner.dummyShell.addControlListener(new DummyShellControlListener(owner));
			owner.dummyShell.layout();

			owner.dummyShell.open();
		}

		// The preview is resized, not moved; the real shell is resized only on mouse up.
		int newX = owner.shell.getSize().x + event.x - owner.startX;
		int newY = owner.shell.getSize().y + event.y - owner.startY;
		if (newX < 60)
			newX = 60;
		if (newY < 60)
			newY = 60;

		owner.dummyShell.setSize(newX, newY);
	}
}
