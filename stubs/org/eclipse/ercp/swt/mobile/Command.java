/*
 * Stand-in for the eRCP mobile SWT Command, written for this project: the embedded builds create
 * commands for soft keys, which desktop SWT does not have. Only the constructor the project calls.
 */
package org.eclipse.ercp.swt.mobile;

public class Command {

	public Command() {
	}
}
