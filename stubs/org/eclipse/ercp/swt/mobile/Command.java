/*
 * Stand-in for the eRCP mobile SWT Command, written for this project: the embedded builds put
 * commands on a control's soft keys, which desktop SWT does not have. Only the members the project
 * calls; no soft key is shown, so the listeners are never called.
 */
package org.eclipse.ercp.swt.mobile;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;

public class Command {

	public static final int OK = 1;
	public static final int CANCEL = 2;
	public static final int EXIT = 3;

	public Command(Control control, int type, int priority) {
	}

	/**
	 * Ignores the text, unlike eRCP, which shows it as the command's label.
	 */
	public void setText(String text) {
	}

	public void addSelectionListener(SelectionListener listener) {
	}
}
