package to_do_o.gui.shell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

/**
 * The class <code>BottomRightMouseListener</code> is used to resize the desktop
 * widget by positioning the mouse on the bottom right corner of the Shell.
 * 
 * @see MouseListener
 */
final class BottomRightMouseListener implements MouseListener {

	private DesktopWidget owner;

	private int deltaX;
	private int deltaY;

	/**
	 * This is the class constructor specifying the owner {@link DesktopWidget}
	 * object.
	 * 
	 * @param owner The owner {@link DesktopWidget} object.
	 */
	BottomRightMouseListener(DesktopWidget owner) {
		this.owner = owner;
	}

	public final void mouseDoubleClick(MouseEvent arg0) {}

	public final void mouseDown(MouseEvent event) {
		deltaX = event.x;
		deltaY = event.y;
	}

	public final void mouseUp(MouseEvent event) {
		if (owner.dummyShell != null && !owner.dummyShell.isDisposed()) {
			owner.dummyShell.dispose();
		}

		if (event == null || (event.stateMask & SWT.BUTTON1) == 0) {
			return;
		}
		// Size change equals release minus press; e.g. a 200x150 shell dragged +30,-100 becomes
		// 230x50 and is clamped to 230x60.
		deltaX -= event.x;
		deltaY -= event.y;
		owner.width = owner.shell.getSize().x - deltaX;
		owner.height = owner.shell.getSize().y - deltaY;
		// 60 is the same minimum used for the preview and its region.
		if (owner.width < 60)
			owner.width = 60;
		if (owner.height < 60)
			owner.height = 60;

		owner.shell.setSize(owner.width, owner.height);
	}
}
