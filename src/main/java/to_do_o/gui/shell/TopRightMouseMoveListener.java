package to_do_o.gui.shell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.widgets.Shell;

/**
 * This class is used for lifting of a dummy shell. In addition it is responsible
 * if the desktop widget gets moved.
 * 
 * @see MouseMoveListener
 */
final class TopRightMouseMoveListener implements MouseMoveListener {

	private DesktopWidget owner;

	/**
	 * This is the class constructor specifying the owner {@link DesktopWidget}.
	 * 
	 * @param owner The owner {@link DesktopWidget}.
	 */
	TopRightMouseMoveListener(DesktopWidget owner) {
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

		// The first drag event creates an outline preview, and the press offset is captured once
		// per drag.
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

		// The preview follows the pointer relative to the real shell, which moves only on mouse
		// up.
		int newX = owner.shell.getLocation().x + event.x - owner.startX;
		int newY = owner.shell.getLocation().y + event.y - owner.startY;

		owner.dummyShell.setLocation(newX, newY);
	}
}
