package to_do_o.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Loads the icons from the class path, each path once; the images live until disposeImages().
 */
public final class IconProvider {

	private static final HashMap<String, Image> images = new HashMap<String, Image>();

	private IconProvider() {
	}

	/**
	 * @param path the resource path, such as "/icons/small_icon.png"
	 * @return the cached image of that resource
	 */
	public static Image getIconImage(String path) {
		Image image = images.get(path);
		// A disposed image is loaded again instead of being returned.
		if (image == null || image.isDisposed()) {
			InputStream in = IconProvider.class.getResourceAsStream(path);
			// SWT.error throws, so the lines below never see a null stream.
			if (in == null)
				SWT.error(SWT.ERROR_IO, null, " " + path);
			try {
				// This must run on the UI thread: Display.getCurrent() belongs to the calling
				// thread.
				image = new Image(Display.getCurrent(), in);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			images.put(path, image);
		}
		return image;
	}

	/**
	 * Disposes every image loaded so far; called before the display is disposed.
	 */
	public static void disposeImages() {
		for (Image image : images.values())
			image.dispose();
		// The map is cleared, so later calls load fresh images.
		images.clear();
	}
}
