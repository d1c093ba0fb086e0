/*
 * Builds and runs a modal settings editor whose controls stage each edit in the pending table
 * newSettings rather than in the shared SettingsStore. open() builds a scrollable area inside the
 * shell, places the rows in its content composite, and adds OK and Cancel as soft-key commands on
 * embedded builds or as push buttons elsewhere. OK copies every staged value into the store and
 * persists it, while Cancel just disposes the shell. Rows must be added only after open() has
 * created content and loaded settingsStore. layoutShellAndContent resizes content to fit its rows
 * and sets the scroll range, and runs again on every resize.
 */
package to_do_o.gui.dialog;

import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.ercp.swt.mobile.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;

import to_do_o.core.Constants;
import to_do_o.core.settings.SettingsStore;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.ToDoOTray;

public class SettingsDialog extends AbstractGenericDialog {

	/**
	 * Holds every settings row; it is moved vertically inside scrollArea to scroll.
	 */
	protected Composite content;
	private Composite scrollArea;
	private ScrollBar vBar;
	protected SettingsStore settingsStore;
	/**
	 * Staged changes, keyed by setting name, with string values; only settings the user actually
	 * touched are written on OK.
	 */
	protected Hashtable newSettings;

	public SettingsDialog(Shell parent) {
		super(parent, SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
	}

	/**
	 * Adds a label and a toggle button whose text doubles as its state: the text starts as the
	 * stored string, and each click negates the parsed text. For example, "false" becomes "true",
	 * which is staged and also enables refButton if one is given.
	 */
	protected final Button addBooleanButton(String labelText, final String setting, final String enabledSetting, final Button refButton) {
		Label label = new Label(content, SWT.LEFT | SWT.WRAP);
		label.setText(labelText);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final Button button = new Button(content, SWT.TOGGLE);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.setText(settingsStore.get(setting));
		// enabledSetting only sets the initial enabled state; afterwards a linked button's
		// refButton handler controls it.
		if (enabledSetting != null)
			button.setEnabled(settingsStore.getBoolean(enabledSetting));
		button.setSelection(settingsStore.getBoolean(setting));
		button.addSelectionListener(new SelectionListener() {
			public final void widgetDefaultSelected(SelectionEvent event) {}
			public final void widgetSelected(SelectionEvent event) {
				Button widget = (Button) event.widget;
				boolean newValue = !ToDoOTray.getBooleanValue(widget.getText());
				widget.setText(String.valueOf(newValue));
				newSettings.put(setting, String.valueOf(newValue));
				if (refButton != null)
					refButton.setEnabled(newValue);
			}
		});
		return button;
	}

	/**
	 * Subclass hook that runs after the built-in rows and OK/Cancel exist and before the first
	 * layout, so added rows are included in the scroll size.
	 */
	protected void addContentHook() {}

	/**
	 * Spans both grid columns so the line crosses the full width.
	 */
	protected final void addSeparator() {
		Label label = new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		label.setLayoutData(gridData);
	}

	public final void open() {
		// A disposed shell from an earlier open is replaced so the dialog can be reopened.
		if (shell == null || shell.isDisposed())
			shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
		shell.setText("Settings");
		shell.setLayout(new GridLayout(2, true));

		scrollArea = new Composite(shell, SWT.BORDER | SWT.V_SCROLL);
		GridData scrollAreaLayoutData = new GridData(GridData.FILL_BOTH);
		scrollAreaLayoutData.grabExcessHorizontalSpace = true;
		scrollAreaLayoutData.grabExcessVerticalSpace = true;
		scrollAreaLayoutData.horizontalSpan = 2;
		scrollArea.setLayoutData(scrollAreaLayoutData);
		scrollArea.setLayout(new FillLayout());

		content = new Composite(scrollArea, SWT.NONE);
		vBar = scrollArea.getVerticalBar();
		vBar.addSelectionListener(new SelectionListener() {
			public final void widgetDefaultSelected(SelectionEvent event) {}
			// Shifts content up by the selection in pixels; since the maximum is the content
			// height minus the area height, the largest selection lines the content's bottom up
			// with the area's bottom.
			public final void widgetSelected(SelectionEvent event) {
				ScrollBar sBar = (ScrollBar) event.widget;
				content.setLocation(content.getLocation().x, -sBar.getSelection());
				// On embedded builds the content is regrown to its preferred height plus 100
				// pixels on every scroll step.
				if (Constants.EMBEDDED) {
					Point size = content.getSize();
					content.setSize(size.x, content.computeSize(size.x, SWT.DEFAULT, true).y + 100);
					content.redraw();
				}
			}
		});

		// Must be set before any row is added, because each row reads its initial value from the
		// store.
		settingsStore = SettingsStoreSingleton.getInstance();
		newSettings = new Hashtable();
		content.setLayout(new GridLayout(2, false));

		addDropDownCombo("Place new items at:", "ItemPlacement", new String[] {"Top", "Bottom"});
		addDropDownCombo("Place new main items at:", "TreeItemPlacement", new String[] {"Top", "Bottom"});
		addSeparator();
		if (Constants.EMBEDDED) {
			Label label = new Label(content, SWT.LEFT | SWT.WRAP);
			label.setText("Delay for moving items in seconds:");
			GridData labelLayoutData = new GridData(GridData.FILL_HORIZONTAL);
			labelLayoutData.horizontalSpan = 2;
			label.setLayoutData(labelLayoutData);

			Slider slider = new Slider(content, SWT.HORIZONTAL);
			// Arguments are selection, minimum 0, maximum 10, thumb 1, and increment and page
			// increment 1; SWT caps the selection at maximum minus thumb, so delays run from 0 to
			// 9.
			slider.setValues(this.settingsStore.getInt("ItemMoveDelay"), 0, 10, 1, 1, 1);
			slider.addSelectionListener(new SelectionListener() {
				public final void widgetDefaultSelected(SelectionEvent event) {}
				public final void widgetSelected(SelectionEvent event) {
					Slider widget = (Slider) event.widget;
					newSettings.put("ItemMoveDelay", String.valueOf(widget.getSelection()));
				}
			});
			GridData scrollLayoutData = new GridData(GridData.FILL_HORIZONTAL);
			scrollLayoutData.horizontalSpan = 2;
			slider.setLayoutData(scrollLayoutData);
			addSeparator();

			Label fileLabel = new Label(content, SWT.LEFT | SWT.WRAP);
			fileLabel.setText("File name for import/export:");
			GridData fileLabelLayoutData = new GridData(GridData.FILL_HORIZONTAL);
			fileLabelLayoutData.horizontalSpan = 2;
			fileLabel.setLayoutData(fileLabelLayoutData);
			Button fileButton = new Button(content, SWT.FLAT | SWT.PUSH);
			GridData buttonLayoutData = new GridData(GridData.FILL_HORIZONTAL);
			buttonLayoutData.horizontalSpan = 2;
			fileButton.setLayoutData(buttonLayoutData);
			fileButton.setText(SettingsStoreSingleton.getInstance().get("FileName"));
			fileButton.addSelectionListener(new SelectionListener() {
				public final void widgetDefaultSelected(SelectionEvent event) {}
				public final void widgetSelected(SelectionEvent event) {
					Button widget = (Button) event.widget;
					FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
					fileDialog.setFileName("to-do-o.xml");
					String file = fileDialog.open();
					// A null result means the file dialog was cancelled, and the stored name is
					// kept.
					if (file != null) {
						String prefix = "";
						if (Constants.EMBEDDED)
							prefix = prefix +  "file:///";
						file = prefix + file.replace('\\', '/');
						newSettings.put("FileName", file);
						widget.setText(file);
					}
				}
			});
			addSeparator();
		}

		addBooleanButton("Save on close:", "SaveOnClose", null, null);
		addSeparator();

		addBooleanButton("Confirm all actions:", "ConfirmAllActions", null, null);
		addSeparator();

		addBooleanButton("Display dates:", "DrawDates", null, null);
				
		Button cancel = null;
		Button ok = null;

		Command cancelCommand = null;
		SelectionListener cancelCommandListener = null;
		Command okCommand = null;
		SelectionListener okCommandListener = null;
		// Embedded builds put OK and Cancel commands on the shell's soft keys, desktop builds push
		// buttons.
		if (Constants.EMBEDDED) {
			cancelCommand = new Command(shell, Command.CANCEL, 0);
			cancelCommand.setText("Cancel");
			cancelCommandListener = new SelectionListener() {
				public final void widgetDefaultSelected(SelectionEvent event) {}
				// Disposing without copying newSettings discards all staged edits.
				public final void widgetSelected(SelectionEvent event) {
					shell.dispose();
				}
			};

			cancelCommand.addSelectionListener(cancelCommandListener);

			okCommand = new Command(shell, Command.OK, 1);
			okCommand.setText("OK");
			okCommandListener = new SelectionListener() {
				public final void widgetDefaultSelected(SelectionEvent event) {}
				public final void widgetSelected(SelectionEvent event) {
					// Every staged value goes into the store before one storeSettings call
					// persists them, and only then is the shell disposed.
					Enumeration e = newSettings.keys();
					while (e.hasMoreElements()) {
						String key = (String) e.nextElement();
						settingsStore.set(key, (String) newSettings.get(key));
					}
					settingsStore.storeSettings();
					shell.dispose();
				}
			};
			okCommand.addSelectionListener(okCommandListener);
		}
		else {
			// Added to the shell, not to content, so the buttons fill the two grid columns under
			// the scroll area and do not scroll.
			cancel = new Button(shell, SWT.PUSH);
			cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cancel.setText("Cancel");
			cancel.addSelectionListener(new SelectionListener() {
				public final void widgetDefaultSelected(SelectionEvent event) {}
				public final void widgetSelected(SelectionEvent event) {
					shell.dispose();
				}
			});

			ok = new Button(shell, SWT.PUSH);
			ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			ok.setText("OK");
			ok.addSelectionListener(new SelectionListener() {
				public final void widgetDefaultSelected(SelectionEvent event) {}
				public final void widgetSelected(SelectionEvent event) {
					// Same commit sequence as the embedded OK command.
					Enumeration e = newSettings.keys();
					while (e.hasMoreElements()) {
						String key = (String) e.nextElement();
						settingsStore.set(key, (String) newSettings.get(key));
					}
					settingsStore.storeSettings();
					shell.dispose();
				}
			});
		}
		
		final ControlListener controlListener = new ControlListener() {
			public final void controlMoved(ControlEvent event) {}
			public final void controlResized(ControlEvent event) {
				layoutShellAndContent();
			}
		};
		shell.addControlListener(controlListener);
		// The resize listener is removed when the shell is disposed.
		shell.addDisposeListener(new DisposeListener() {
			public final void widgetDisposed(DisposeEvent e) {
				shell.removeControlListener(controlListener);
			}
		});
		addContentHook();

		// Sizes content and the scroll bar once before opening, since no resize event may arrive
		// first.
		layoutShellAndContent();
		layoutAndOpen();
	}

	/**
	 * Adds a label and a drop-down that preselects the item equal to the stored value; if none
	 * matches, nothing is selected until the user picks one, and each pick stages its text.
	 */
	protected final void addDropDownCombo(String labelText, final String setting, String[] items) {
		Label label = new Label(content, SWT.LEFT | SWT.WRAP);
		label.setText(labelText);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Combo combo = new Combo(content, SWT.DROP_DOWN);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		combo.setItems(items);
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItem(i).equals(settingsStore.get(setting))) {
				combo.select(i);
				break;
			}
		}
		combo.addSelectionListener(new SelectionListener() {
			public final void widgetDefaultSelected(SelectionEvent event) {}
			public final void widgetSelected(SelectionEvent event) {
				Combo widget = (Combo) event.widget;
				int index = widget.getSelectionIndex();
				String value = widget.getItem(index);
				newSettings.put(setting, value);
			}
		});
	}

	/**
	 * shell.layout() runs first so scrollArea has its real size. The content height is then
	 * computed for the current width, padded by 100 on embedded builds.
	 */
	private void layoutShellAndContent() {
		shell.layout();
		Point contentSize = content.computeSize(content.getSize().x, SWT.DEFAULT, true);
		int contentHeight = contentSize.y;
		if (Constants.EMBEDDED)
			contentHeight = contentHeight + 100;
		content.setSize(content.getSize().x, contentHeight);
		content.layout(true);
		int contentY = content.getSize().y;
		int scrollY = scrollArea.getSize().y;
		// When the content fits, the bar is disabled with maximum 1. Otherwise the maximum equals
		// the overflow: 500 pixels of content in a 300-pixel area gives 200.
		if (contentY <= scrollY) {
			vBar.setMaximum(1);
			vBar.setEnabled(false);
		}
		else {
			vBar.setEnabled(true);
			vBar.setMaximum(contentY - scrollY);
		}
	}
}
