package to_do_o.gui.shell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

/**
 * The class <code>TopRightMouseListener</code> is used for the mouse listener
 * on the top right corner of the desktop widget.
 * 
 * @see MouseListener
 */
final class TopRightMouseListener implements MouseListener {

	private DesktopWidget owner;

	private int deltaX;
	private int deltaY;

	/**
	 * This is the class constructor specifying the owner {@link DesktopWidget}
	 * object.
	 * 
	 * @param owner The owner {@link DesktopWidget} object.
	 */
	TopRightMouseListener(DesktopWidget owner) {
		this.owner = owner;
		deltaX = 0;
		deltaY = 0;
	}

	/**
	 * Toggles the always-on-top style and reopens the widget with it.
	 */
	public final void mouseDoubleClick(MouseEvent arg0) {
		// Flipping the bit changes always-on-top; a new shell is needed because the style is fixed
		// at creation.
		owner.style ^= SWT.ON_TOP;
		owner.shell.dispose();
		owner.open();
	}

	public final void mouseDown(MouseEvent event) {
		deltaX = event.x;
		deltaY = event.y;
	}

	public final void mouseUp(MouseEvent event) {
		if (owner.dummyShell != null && !owner.dummyShell.isDisposed()) {
			owner.dummyShell.dispose();
		}

		// Moving happens only when button 1 is held at release.
		if (event == null || (event.stateMask & SWT.BUTTON1) == 0) {
			return;
		}
		// A press exactly on the zero row or column counts as no drag.
		if (deltaX == 0 || deltaY == 0)
			return;
		deltaX -= event.x;
		deltaY -= event.y;
		// The drag offset is the press point minus the release point in corner coordinates; e.g.
		// press 5,5 and release 55,25 moves the shell by +50,+20.
		owner.x = owner.shell.getLocation().x - deltaX;
		owner.y = owner.shell.getLocation().y - deltaY;
		owner.shell.setLocation(owner.x, owner.y);
		deltaX = 0;
		deltaY = 0;
	}
}
