package to_do_o.gui.shell;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;

/**
 * This class is used for the <code>ControlListener</code> of the dummy shell.
 * 
 * @see ControlListener
 */
final class DummyShellControlListener implements ControlListener {
	
	private DesktopWidget owner;
	
	/**
	 * This is the class constructor specifying the owner
	 * {@link DesktopWidget}.
	 * 
	 * @param owner The owner {@link DesktopWidget}.
	 */
	DummyShellControlListener(DesktopWidget owner) {
		this.owner = owner;
	}

	public final void controlMoved(ControlEvent arg0) {}

	/**
	 * The frame region is computed from the current size, so it must be rebuilt after every
	 * resize.
	 */
	public final void controlResized(ControlEvent arg0) {
		owner.addDummyRegion();
	}
}
