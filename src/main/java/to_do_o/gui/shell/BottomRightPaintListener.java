package to_do_o.gui.shell;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

/**
 * The class <code>BottomRightPaintListener</code> is used to paint the bottom
 * right corner of the desktop widget.
 * 
 * @see PaintListener
 */
final class BottomRightPaintListener implements PaintListener {

	private Image bottomRightImg;

	/**
	 * This is the class constructor specifying the owner {@link DesktopWidget}
	 * object as well as an image.
	 * 
	 * @param owner The owner {@link DesktopWidget} object.
	 * @param bottomRightImg The image to be drawn at the bottom right corner of
	 *            the desktop widget.
	 */
	BottomRightPaintListener(DesktopWidget owner, Image bottomRightImg) {
		// Only the image is stored; the owner is not used.
		this.bottomRightImg = bottomRightImg;
	}

	public final void paintControl(PaintEvent event) {
		// The image is drawn unscaled at the corner's origin.
		event.gc.drawImage(bottomRightImg, 0, 0);
	}
}
