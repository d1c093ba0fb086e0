/*
 * Specialises the main window for SWT. It swaps the base class's About, Export and Import handlers
 * for SWT versions and adds a right-click menu on the to-do tree. It also adds a "Wait For Sync"
 * tool, which runs a SyncServer on a background thread, merges the incoming XML with the local
 * file and reloads the tree from the result. The shell, tree, menus and listener fields are
 * inherited and shared with MainShell, and each override calls the base version first before
 * adding its own widgets. Window position and size are saved through the settings store when the
 * shell is disposed and restored when it opens.
 */
package to_do_o.gui.shell;

import java.io.IOException;

import ch.elca.el4j.services.xmlmerge.AbstractXmlMergeException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import to_do_o.core.config.SWTConstants;
import to_do_o.core.data.xmlmerge.ToDoOMerger;
import to_do_o.core.io.net.SyncServer;
import to_do_o.core.pki.CA;
import to_do_o.core.settings.SettingsStore;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.IconProvider;
import to_do_o.gui.dialog.CancelDialog;
import to_do_o.gui.dialog.NonClosableInformationDialog;
import to_do_o.gui.dialog.SWTAboutDialog;
import to_do_o.gui.dialog.SWTDateDialog;
import to_do_o.gui.dialog.SWTSettingsDialog;
import to_do_o.gui.dialog.TreeMergeDialog;
import to_do_o.gui.tree.AbstractItem;
import to_do_o.gui.tree.NoteItem;
import to_do_o.gui.tree.SWTToDoTree;
import to_do_o.gui.tree.ToDoItem;

/**
 * The popup items reuse the inherited listener fields (lstEdit, lstCut and others), so createMenu
 * wires up whatever listener objects those fields hold at the moment it runs.
 */
public final class SWTMainShell extends MainShell {
	/**
	 * Clear Selection sits in the inherited menuItem menu, while the popup fields below belong to
	 * the tree's context menu; updateMenu turns them on and off according to the selected tree
	 * item.
	 */
	private MenuItem itmClearSelection;
	private MenuItem itmPopupMenuNew;
	private MenuItem itmPopupNewSubTodo;
	private MenuItem itmPopupNewSubNote;
	private MenuItem itmPopupEdit;
	private MenuItem itmPopupSetTodoIcon;
	private MenuItem itmPopupMarkDone;
	private MenuItem itmPopupMarkTodo;
	private MenuItem itmPopupCut;
	private MenuItem itmPopupCopy;
	private MenuItem itmPopupPaste;
	private MenuItem itmPopupDelete;
	private MenuItem itmPopupMenuTools;
	private MenuItem itmPopupMarkAllDone;
	private MenuItem itmPopupMarkAllTodo;
	private MenuItem itmPopupMoveDoneToBottom;
	private MenuItem itmPopupMoveAllDoneToBottom;
	private MenuItem itmPopupDeleteDone;
	private MenuItem itmPopupDeleteAllDone;
	/**
	 * Added to the inherited Tools menu at index 1, so it appears as that menu's second entry.
	 */
	private MenuItem itmWaitForSync;

	/**
	 * Last known window location, updated on every move and seeded from the settings; the dispose
	 * listener writes these values back rather than reading the location at close time.
	 */
	private int x;
	private int y;

	/**
	 * Each block removes the base listener before assigning the replacement to the same field, so
	 * only the SWT handler fires for that menu item, and later code that reads the field sees the
	 * new one.
	 */
	public SWTMainShell(Display display) {
		super(display);

		// AboutShell
		this.itmMenuAbout.removeSelectionListener(this.lstAbout);
		this.lstAbout = new SelectionListener() {

			public final void widgetSelected(SelectionEvent arg0) {
				new SWTAboutDialog(SWTMainShell.this.shell).open();
			}

			public final void widgetDefaultSelected(SelectionEvent arg0) {
			}
		};
		this.itmMenuAbout.addSelectionListener(this.lstAbout);

		// Export-Tree-to-XML-File
		this.itmExport.removeSelectionListener(this.lstExport);
		this.lstExport = new SelectionListener() {
			public final void widgetDefaultSelected(SelectionEvent arg0) {
			}

			// FileDialog.open returns null when the user cancels, in which case nothing is
			// written.
			public final void widgetSelected(SelectionEvent arg0) {
				FileDialog fileDialog = new FileDialog(SWTMainShell.this.shell,
						SWT.SAVE);

				String fileName = fileDialog.open();
				if (fileName != null) {
					SWTMainShell.this.toDoTree.saveTreeToXMLFile(fileName);
				}
			}
		};
		this.itmExport.addSelectionListener(this.lstExport);

		// Import-Tree-from-XML-File
		this.itmImport.removeSelectionListener(this.lstImport);
		this.lstImport = new SelectionListener() {
			public final void widgetDefaultSelected(SelectionEvent arg0) {
			}

			// After loading, the menus are rebuilt and the shell relaid out, then SWT.Modify is
			// fired on the tree so modify listeners react as they would to an edit.
			public final void widgetSelected(SelectionEvent arg0) {
				FileDialog fileDialog = new FileDialog(SWTMainShell.this.shell,
						SWT.OPEN);
				String fileName = fileDialog.open();

				if (fileName != null) {
					SWTMainShell.this.loadTreeFromXMLFile(fileName);

					SWTMainShell.this.createMenu();
					SWTMainShell.this.shell.layout();

					SWTMainShell.this.toDoTree.getTree().notifyListeners(
							SWT.Modify, null);
				}
			}
		};
		this.itmImport.addSelectionListener(this.lstImport);
	}

	public final void createMenu() {
		super.createMenu();

		// creating popup menu entries
		new MenuItem(this.menuItem, SWT.SEPARATOR);

		this.itmClearSelection = new MenuItem(this.menuItem, SWT.PUSH);
		this.itmClearSelection.setText("Clear Selection");

		this.itmClearSelection.addSelectionListener(new SelectionListener() {

			public final void widgetSelected(SelectionEvent arg0) {
				SWTMainShell.this.toDoTree.getTree().deselectAll();
				// Re-runs the shell's own selection handler with no event so selection-dependent
				// state is recomputed for the now empty selection.
				SWTMainShell.this.widgetSelected(null);
			}

			public final void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		this.popupMenu = new Menu(this.shell, SWT.POP_UP);

		this.popupMenu.addMenuListener(new MenuListener() {

			// Enablement is recomputed each time the popup opens, so it reflects the selection at
			// that moment rather than when the menu was built.
			public final void menuShown(MenuEvent arg0) {
				SWTMainShell.this.updateMenu(); // update the menu items
			}

			public final void menuHidden(MenuEvent arg0) {
			}
		});
		
		this.itmPopupMenuNew = new MenuItem(this.popupMenu,
				SWT.CASCADE);
		this.itmPopupMenuNew.setText("New");
				
		Menu newSubMenu = new Menu(this.popupMenu);
		this.itmPopupMenuNew.setMenu(newSubMenu);
		
		this.itmPopupNewSubTodo = new MenuItem(newSubMenu, SWT.PUSH);
		this.itmPopupNewSubTodo.setText("To-Do");
		this.itmPopupNewSubTodo.addSelectionListener(this.lstNewSubTodo);
		
		this.itmPopupNewSubNote = new MenuItem(newSubMenu, SWT.PUSH);
		this.itmPopupNewSubNote.setText("Note");
		this.itmPopupNewSubNote.addSelectionListener(this.lstNewSubNote);
		
		this.itmPopupEdit = new MenuItem(this.popupMenu, SWT.PUSH);
		this.itmPopupEdit.setText("Edit");
		this.itmPopupEdit.addSelectionListener(this.lstEdit);

		this.itmPopupSetTodoIcon = new MenuItem(this.popupMenu, SWT.PUSH);
		this.itmPopupSetTodoIcon.setText("Set Icon");
		this.itmPopupSetTodoIcon.addSelectionListener(this.lstSetIcon);

		this.itmPopupMarkDone = new MenuItem(this.popupMenu, SWT.PUSH);
		this.itmPopupMarkDone.setText("Mark Done");
		this.itmPopupMarkDone.addSelectionListener(this.lstMarkDone);

		this.itmPopupMarkTodo = new MenuItem(this.popupMenu, SWT.PUSH);
		this.itmPopupMarkTodo.setText("Mark Todo");
		this.itmPopupMarkTodo.addSelectionListener(this.lstMarkTodo);

		new MenuItem(this.popupMenu, SWT.SEPARATOR);

		this.itmPopupCut = new MenuItem(this.popupMenu, SWT.PUSH);
		this.itmPopupCut.setText("Cut");
		this.itmPopupCut.addSelectionListener(this.lstCut);

		this.itmPopupCopy = new MenuItem(this.popupMenu, SWT.PUSH);
		this.itmPopupCopy.setText("Copy");
		this.itmPopupCopy.addSelectionListener(this.lstCopy);

		this.itmPopupPaste = new MenuItem(this.popupMenu, SWT.PUSH);
		this.itmPopupPaste.setText("Paste");
		// Paste starts disabled; enablePaste and disablePaste toggle it along with the base menu's
		// paste entry.
		this.itmPopupPaste.setEnabled(false);
		this.itmPopupPaste.addSelectionListener(this.lstPaste);

		new MenuItem(this.popupMenu, SWT.SEPARATOR);

		this.itmPopupDelete = new MenuItem(this.popupMenu, SWT.PUSH);
		this.itmPopupDelete.setText("Delete");
		this.itmPopupDelete.addSelectionListener(this.lstDelete);

		new MenuItem(this.popupMenu, SWT.SEPARATOR);

		this.itmPopupMenuTools = new MenuItem(this.popupMenu,
				SWT.CASCADE);
		this.itmPopupMenuTools.setText("Tools");

		Menu toolsSubMenu = new Menu(this.popupMenu);
		this.itmPopupMenuTools.setMenu(toolsSubMenu);

		this.itmPopupMarkAllDone = new MenuItem(toolsSubMenu,
				SWT.PUSH);
		this.itmPopupMarkAllDone.setText("Mark All Done");
		this.itmPopupMarkAllDone.addSelectionListener(this.lstMarkAllDone);

		this.itmPopupMarkAllTodo = new MenuItem(toolsSubMenu,
				SWT.PUSH);
		this.itmPopupMarkAllTodo.setText("Mark All Todo");
		this.itmPopupMarkAllTodo.addSelectionListener(this.lstMarkAllTodo);

		new MenuItem(toolsSubMenu, SWT.SEPARATOR);

		this.itmPopupMoveDoneToBottom = new MenuItem(toolsSubMenu,
				SWT.PUSH);
		this.itmPopupMoveDoneToBottom.setText("Move Done To Bottom");
		this.itmPopupMoveDoneToBottom
				.addSelectionListener(this.lstMoveDoneToBottom);

		this.itmPopupMoveAllDoneToBottom = new MenuItem(toolsSubMenu,
				SWT.PUSH);
		this.itmPopupMoveAllDoneToBottom.setText("Move All Done To Bottom");
		this.itmPopupMoveAllDoneToBottom
				.addSelectionListener(this.lstMoveAllDoneToBottom);
		
		new MenuItem(toolsSubMenu, SWT.SEPARATOR);

		this.itmPopupDeleteDone = new MenuItem(toolsSubMenu,
				SWT.PUSH);
		this.itmPopupDeleteDone.setText("Delete Done");
		this.itmPopupDeleteDone.addSelectionListener(this.lstDeleteDone);

		this.itmPopupDeleteAllDone = new MenuItem(toolsSubMenu,
				SWT.PUSH);
		this.itmPopupDeleteAllDone.setText("Delete All Done");
		this.itmPopupDeleteAllDone
				.addSelectionListener(this.lstDeleteAllDone);

		// Attaching the popup to the tree makes it open on right-click over the tree.
		this.toDoTree.setMenu(this.popupMenu);

		this.itmWaitForSync = new MenuItem(this.menuTools, SWT.PUSH, 1);
		this.itmWaitForSync.setText("Wait For Sync");

		this.itmWaitForSync.addSelectionListener(new SelectionListener() {

			public final void widgetDefaultSelected(SelectionEvent arg0) {
			}

			// The certificate authority is prepared first. If it does not exist yet, a dialog the
			// user cannot close is shown, and creation is queued with asyncExec so it runs from
			// that dialog's event loop and then closes the dialog, which unblocks infoDialog.open.
			public final void widgetSelected(SelectionEvent event) {
				try {
					if (!CA.isCreated()) {
						final NonClosableInformationDialog infoDialog = new NonClosableInformationDialog(
								SWTMainShell.this.shell,
								"Creating certificate for encrypted data exchange.\nThis is only done once.",
								"Creating certificate...");
						
						Display.getCurrent().asyncExec(new Runnable() {
							public final void run() {
								CA.getInstance();
								infoDialog.close();
							}});
						
						infoDialog.open();
					} else {
						CA.getInstance();
					}
					
					// The cancel dialog is handed to the server, and the server is then started on
					// its own thread so the UI thread can block in dialog.open.
					final CancelDialog dialog = new CancelDialog(SWTMainShell.this.shell,
							"Waiting for sync...\nYou can now start sync in the To-Do-O\n" +
							"instance you want to sync with.");
					
					SyncServer server;
					server=new SyncServer(dialog);
					
					Thread thread = new Thread(server);
					thread.start();
					
					// The sync server runs on its own thread while this call blocks in the dialog;
					// a false result is taken as an incoming file having arrived, true as the user
					// cancelling or ending a failed sync.
					boolean open = dialog.open();
					if(!open){
						// Local, incoming and merged files are fixed paths from SWTConstants;
						// merge failures are only printed, and the merge dialog is shown
						// regardless.
						ToDoOMerger merger = new ToDoOMerger();
						try {
							merger.merge(SWTConstants.DEFAULT_XML_FILE, SWTConstants.INCOMING_XML_FILE, SWTConstants.MERGED_XML_FILE);
						} catch (AbstractXmlMergeException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The merge dialog returns the path of the chosen merged file, which is
						// sent back to the peer before the server is stopped and the tree is
						// reloaded from it.
						TreeMergeDialog mergeDialog = new TreeMergeDialog(SWTMainShell.this.shell, SWTConstants.DEFAULT_XML_FILE, SWTConstants.INCOMING_XML_FILE, SWTConstants.MERGED_XML_FILE);
						String mergedFile = mergeDialog.open();
						try {
							server.sendNewFile(mergedFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// stop the sync server
						stopSyncServer(server, thread);
						
						// load the tree from the merged file...
						SWTMainShell.this.loadTreeFromXMLFile(mergedFile);
						// ... and save it into the record store
						SWTMainShell.this.toDoTree.saveTreeToRecordStore();
						
						// Relayout and rebuild the menus for the replaced tree, refresh selection
						// state, and clear the changed flag because the tree was just saved.
						SWTMainShell.this.shell.layout();
						SWTMainShell.this.createMenu();
						SWTMainShell.this.widgetSelected(null);
						SWTMainShell.this.unsetChanged();
					} else {
						// If the server thread's interrupt flag is set, this returns without
						// closing the sockets or joining the thread.
						if (thread.isInterrupted()) {
							return;
						}
					
						// stop the sync server
						stopSyncServer(server, thread);

					}
				} catch (Exception e) {
					// Any exception in the sync flow is printed and the handler returns to the
					// event loop.
					e.printStackTrace();
				}
			}});
	}
	
	/**
	 * join waits for the server's run method to finish. Closing the sockets first is what lets a
	 * server blocked on them exit. The join blocks the calling UI thread until then.
	 */
	private static void stopSyncServer(SyncServer server, Thread thread) {
		server.closeSockets();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disposes any previous tree widget before creating a new one, so repeated calls leave only
	 * one tree in the shell.
	 */
	protected final void createTree() {
		if (this.toDoTree != null) {
			this.toDoTree.dispose();
		}
		this.toDoTree = new SWTToDoTree(this.shell);
	}

	/**
	 * The base class disables its own paste entry; the state check skips redundant setEnabled
	 * calls on the popup item.
	 */
	protected final void disablePaste() {
		super.disablePaste();
		if (this.itmPopupPaste.getEnabled()) {
			this.itmPopupPaste.setEnabled(false);
		}
	}

	/**
	 * Mirror of disablePaste, enabling both the base and the popup paste entries.
	 */
	protected final void enablePaste() {
		super.enablePaste();
		if (!this.itmPopupPaste.getEnabled()) {
			this.itmPopupPaste.setEnabled(true);
		}
	}

	/**
	 * For the SWT shell the record store is the default XML file, so loading goes through the same
	 * XML path as an import.
	 */
	protected final void loadTreeFromRecordStore() {
		loadTreeFromXMLFile(SWTConstants.DEFAULT_XML_FILE);
	}

	/**
	 * Runs after the base version has set up the shell; the settings and date dialogs are created
	 * here with this shell as their parent.
	 */
	public final void openShell() {
		super.openShell();

		final SettingsStore settingsStore = SettingsStoreSingleton.getInstance();

		this.settingsDialog = new SWTSettingsDialog(this.shell);

		this.dateDialog = new SWTDateDialog(this.shell);

		// veto the close request and let closeShell() handle closing
		this.shell.addShellListener(new ShellListener() {

			public final void shellActivated(ShellEvent arg0) {

			}

			// Setting doit to false vetoes the native close so closeShell decides whether and how
			// the window actually closes.
			public final void shellClosed(ShellEvent e) {
				e.doit = false;
				SWTMainShell.this.closeShell();
			}

			public final void shellDeactivated(ShellEvent arg0) {

			}

			public final void shellDeiconified(ShellEvent arg0) {

			}

			public final void shellIconified(ShellEvent arg0) {

			}

		});

		this.shell.addControlListener(new ControlListener() {

			public final void controlResized(ControlEvent arg0) {
				// nothing to do here
			}

			// Keeps x and y current so the dispose listener can save the last position.
			public final void controlMoved(ControlEvent arg0) {
				SWTMainShell.this.x = SWTMainShell.this.shell.getLocation().x;
				SWTMainShell.this.y = SWTMainShell.this.shell.getLocation().y;
			}
		});

		// saves x and y coordinates and width and height of the
		// window in order to restore it on the next application
		// start
		this.shell.addDisposeListener(new DisposeListener() {
			// Width and height are clamped to at least 400 by 300; for example, a 350 by 250
			// window is stored as 400 by 300, which passes the restore check on the next start.
			// The keys must match the ones read below exactly, including their spelling.
			public final void widgetDisposed(DisposeEvent arg0) {
				settingsStore.set("MainShellX", String.valueOf(
						SWTMainShell.this.x));
				settingsStore.set("MainShellY", String.valueOf(
						SWTMainShell.this.y));
				settingsStore
						.set("MainShelltWidth", String.valueOf(Math.max(400,
														SWTMainShell.this.shell
																.getSize().x)));
				settingsStore.set("MainShelltHeight", String
						.valueOf(Math.max(300,
										SWTMainShell.this.shell.getSize().y)));

				// Without this call the values set above would not be persisted.
				settingsStore.storeSettings();

			}
		});

		
		// A negative coordinate skips restoring the position. Saved values are copied into x and y
		// so a window that is never moved writes the same position back.
		int savedX = settingsStore.getInt("MainShellX");
		int savedY = settingsStore.getInt("MainShellY");
		if (savedX >= 0 && savedY >= 0) {
			this.shell.setLocation(savedX, savedY);
			this.x = savedX;
			this.y = savedY;
		}

		
		int savedWidth = settingsStore.getInt("MainShelltWidth");
		int savedHeight = settingsStore.getInt("MainShelltHeight");
		// The saved size is applied only when both dimensions meet the minimums enforced on save.
		if (savedWidth >= 400 && savedHeight >= 300) {
			this.shell.setSize(savedWidth, savedHeight);
		}

		this.shell.setImage(IconProvider.getIconImage("/icons/small_icon.png"));

	}

	protected final void updateMenu() {
		super.updateMenu();

		AbstractItem selection = this.toDoTree.getSelection();
		if (!(selection instanceof ToDoItem) && !(selection instanceof NoteItem)) {
			this.itmClearSelection.setEnabled(false);
			this.itmPopupDelete.setEnabled(false);
			this.itmPopupEdit.setEnabled(false);
			this.itmPopupCopy.setEnabled(false);
			this.itmPopupCut.setEnabled(false);
			this.itmPopupSetTodoIcon.setEnabled(false);
			this.itmPopupMarkDone.setEnabled(false);
			this.itmPopupMarkTodo.setEnabled(false);
			this.itmPopupMenuNew.setEnabled(false);
		} else {
			this.itmClearSelection.setEnabled(true);
			this.itmPopupDelete.setEnabled(true);
			this.itmPopupEdit.setEnabled(true);
			this.itmPopupCopy.setEnabled(true);
			this.itmPopupCut.setEnabled(true);
			
			if (selection instanceof ToDoItem) {
				this.itmPopupMenuNew.setEnabled(true);
				ToDoItem todo = (ToDoItem) selection;
				if (!todo.isDone()) {
					this.itmPopupSetTodoIcon.setEnabled(true);
					this.itmPopupMarkTodo.setEnabled(false);
					this.itmPopupMarkDone.setEnabled(true);
				} else {
					this.itmPopupSetTodoIcon.setEnabled(false);
					this.itmPopupMarkTodo.setEnabled(true);
					this.itmPopupMarkDone.setEnabled(false);
				}
			} else if (selection instanceof NoteItem) {
				// Notes have no icon or done state and cannot get children through the popup, so
				// all four entries stay off.
				this.itmPopupSetTodoIcon.setEnabled(false);
				this.itmPopupMarkDone.setEnabled(false);
				this.itmPopupMarkTodo.setEnabled(false);
				this.itmPopupMenuNew.setEnabled(false);
			}
		}
	}
}
