package to_do_o.gui.shell;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

/**
 * This class is used to paint the top right corner of the desktop widget.
 * 
 */
final class TopRightPaintListener implements PaintListener {

	private Image topRightImg;

	/**
	 * This is the class constructor specifying the owner
	 * {@link DesktopWidget} and an image.
	 * 
	 * @param owner The owner {@link DesktopWidget} object.
	 * @param topRightImg The image to be drawn to the top right corner.
	 */
	TopRightPaintListener(DesktopWidget owner, Image topRightImg) {
		// The owner is taken but not kept; only the image is stored.
		this.topRightImg = topRightImg;
	}

	/**
	 * @see PaintListener#paintControl(PaintEvent)
	 */
	public final void paintControl(PaintEvent event) {
		// The image is drawn unscaled at the corner's origin.
		event.gc.drawImage(topRightImg, 0, 0);
	}
}
