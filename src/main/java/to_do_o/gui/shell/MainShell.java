/*
 * Builds and drives the main application window: a shell holding a to-do tree, a menu bar, and one
 * selection listener per menu command. On embedded devices the Item menu hangs from a pop-up menu
 * on the tree instead of the bar. Startup runs openShell, which loads the tree from the record
 * store, builds the menus, opens the shell and then sets which entries are enabled. Tree selection
 * changes and Modify events both end in updateMenu, and Modify events also set the hasChanged
 * flag, which adds an asterisk to the title and makes Exit offer to save. Load, Sync and Import
 * replace the tree widget, so each rebuilds the menus afterwards, while Cut, Copy and Paste share
 * the from and deleteFrom fields.
 */
package to_do_o.gui.shell;

import java.util.Date;

import org.eclipse.ercp.swt.mobile.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import to_do_o.core.Constants;
import to_do_o.core.io.net.SyncClient;
import to_do_o.core.settings.SettingsStore;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.dialog.AboutDialog;
import to_do_o.gui.dialog.CancelDialog;
import to_do_o.gui.dialog.ConfirmDialog;
import to_do_o.gui.dialog.ConfirmSaveDialog;
import to_do_o.gui.dialog.DateDialog;
import to_do_o.gui.dialog.SettingsDialog;
import to_do_o.gui.dialog.TextInputDialog;
import to_do_o.gui.dialog.TodoIconSelectorDialog;
import to_do_o.gui.tree.AbstractItem;
import to_do_o.gui.tree.NoteItem;
import to_do_o.gui.tree.ToDoItem;
import to_do_o.gui.tree.ToDoTree;
import to_do_o.gui.tree.action.Action;
import to_do_o.gui.tree.action.tree_item.DeleteDoneItemsAction;
import to_do_o.gui.tree.action.tree_item.EditItemAction;
import to_do_o.gui.tree.action.tree_item.MarkDoneAction;
import to_do_o.gui.tree.action.tree_item.MarkToDoAction;
import to_do_o.gui.tree.action.tree_item.MoveDoneItemsToBottomAction;

/**
 * Serves as both the tree's selection listener and its Modify listener, both registered in
 * addListeners, so either kind of event ends in updateMenu.
 */
public class MainShell implements SelectionListener , Listener { 
	/** SWT shell which hosts the GUI. */
	protected Shell shell;
	/**
	 * Display handed to the constructor; openShell uses it to create the shell.
	 */
	private Display disp;
	/** Indicates if the tree has been modified. */
	private boolean hasChanged = false;
	/** To-Do Tree widget which displays all the items. */
	protected ToDoTree toDoTree;
	/** Dialog window to apply changes to the settings. */
	protected SettingsDialog settingsDialog;
	/** Date selection dialog window. */
	protected DateDialog dateDialog;
	/** ToDoItem which was marked from for move/copy. */
	private AbstractItem from;
	/** Indicates if the item has to be copied or moved. */
	private boolean deleteFrom=false;
	/** Exit command for embedded devices. */
	private Command cmdExit;
	/** Main menu widget displayed at the top of the MainShell. */
	private Menu menuBar;
	/** Menu for the Item menu element. */
	protected Menu menuItem;
	/** Menu displayed on right-click. */
	protected Menu popupMenu;
	
	/** MainShell menu element. */
	private Menu menuFile,
			     menuNew,
			     menuNewSub,
			     menuDateSub;
	/** Menu for the Tools menu element. */
	protected Menu menuTools;
	/** MainShell menu element. */
	private MenuItem itmMenuItem,
			        itmMenuFile,
			        itmMenuNew,
			        itmMenuTools;
	/** MainShell element displaying the About dialog. */
	protected MenuItem itmMenuAbout;
	/** MainShell element to load a saved state from the record store. */
	private MenuItem itmLoad;
	/** MainShell element to save the current state to the record store. */
	private MenuItem itmSave;
	/** MainShell element which calls the import dialog. */
	protected MenuItem itmImport;
	/** MainShell element which calls the export dialog. */
	protected MenuItem itmExport;
	/** MainShell element which calls the Settings dialog. */
	private MenuItem itmSettings;
	/** MainShell element to exit the application. */
	private MenuItem itmExit,
			        itmNewMainTodo,
	                itmMenuNewSub,
                    itmNewSubTodo,
                    itmNewSubNote,
                    itmEdit,
                    itmSetTodoIcon,
                    itmMarkDone,
                    itmMarkTodo,
                    itmCut,
                    itmCopy,
                    itmPaste,
                    itmDateSubMenu,
                    itmDelete,
                    itmDateSet,
                    itmDateDelete,
                    itmSync,
                    itmMarkAllDone,
                    itmMarkAllTodo,
                    itmMoveDoneToBottom, itmMoveAllDoneToBottom,
                    itmDeleteDone, itmDeleteAllDone;
    /** Listener which makes the About dialog appear to the user. */
	protected SelectionListener lstAbout = new SelectionListener() {
		public final void widgetSelected(SelectionEvent arg0) {
			new AboutDialog(shell).open();
		}
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
	};
	/** Listener which adds an item for move. */
	protected SelectionListener lstCut = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		// Remembers the selected item as the paste source and flags a move; the item stays where
		// it is until Paste runs.
		public final void widgetSelected(SelectionEvent arg0) {
			from=toDoTree.getSelection();
			deleteFrom=true;
			enablePaste();
		}
	};
	/** Listener which adds an item for copy. */
    protected SelectionListener lstCopy = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		// Same as Cut but with deleteFrom false, so Paste copies instead of moving; Paste stays
		// enabled after a copy, so one copied item can be pasted onto several targets in turn.
		public final void widgetSelected(SelectionEvent arg0) {
			from=toDoTree.getSelection();
			deleteFrom=false;
			enablePaste();
		}
	};
	/** Listener which adds a before cutted or copied item to the selected one. */
	protected SelectionListener lstPaste = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent arg0) {
			AbstractItem to;
			// Nothing happens without a target, or when a cut item is pasted onto itself; copying
			// an item onto itself is not blocked here.
			if ((to=toDoTree.getSelection())==null || to==from && deleteFrom==true) return;
			// deleteFrom chooses between move and copy; for example, after Cut on A and a
			// selection of B, this call moves A to B with the flag true.
			toDoTree.moveTreeItem(from.getTreeItem(),to.getTreeItem(),deleteFrom);
			// After a move the source has been relocated, so Paste is switched off until the next
			// Cut or Copy.
			if (deleteFrom==true) disablePaste();
		}
	};
	/** Listener for marking AbstractItems as "to-do". */
	protected SelectionListener lstMarkTodo = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) { }
		public final void widgetSelected(SelectionEvent arg0) {
			// The false flag keeps the action to the selected item; Mark All To-Do and Mark All
			// Done pass true instead.
			toDoTree.executeActionOnSelectedTreeItem(new MarkToDoAction(toDoTree),false);
		}
	};
	/** Listener for marking all subitems of a AbstractItem as "to-do". */
	protected SelectionListener lstMarkAllTodo = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) { }
		public final void widgetSelected(SelectionEvent arg0) {
			Action markToDo=new MarkToDoAction(toDoTree);
			toDoTree.executeActionOnSelectedTreeItem(markToDo, true);
		}
	};
	/** Listener for marking AbstractItems as "done". */
	protected SelectionListener lstMarkDone = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent arg0) {
			toDoTree.executeActionOnSelectedTreeItem(new MarkDoneAction(toDoTree),false);
		}
	};
	/** Listener for marking all subitems of a AbstractItem as "done". */
	protected SelectionListener lstMarkAllDone = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent arg0) {
			Action markDone=new MarkDoneAction(toDoTree);
			toDoTree.executeActionOnSelectedTreeItem(markDone, true);
		}
	};
	/** Listener for editing the text of a AbstractItem. */
    protected SelectionListener lstEdit = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent arg0) {
			toDoTree.executeActionOnSelectedTreeItem(new EditItemAction(toDoTree),false);
		}
	};
	/** Listener for deleting a AbstractItem. */
	protected SelectionListener lstDelete = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent arg0) {
			AbstractItem item=toDoTree.getSelection();
			// The prompt quotes the item's text; any answer other than yes leaves the tree
			// unchanged.
			ConfirmDialog dlg= new ConfirmDialog(shell,"Delete:\n'"+item.getText()+"' ?");
	        if (dlg.answerYes()) {    
                item.delete();
	        }
		}
	};
	/** Listener for setting a ToDoItem's icon. */
	protected SelectionListener lstSetIcon = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent e) {
			TodoIconSelectorDialog iconsDialog=new TodoIconSelectorDialog(shell);
			String color=iconsDialog.open();
			if (color!=null){
				AbstractItem sel=toDoTree.getSelection();
				if (sel instanceof ToDoItem) {
					((ToDoItem)sel).setIconColor(color);
				}
			}
		}
	};
    /** Listener for the Sync Button. */
    private SelectionListener lstSync = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent e) {
			// The sync runs on its own thread while this cancel dialog, which is handed to the
			// client, is open on the UI thread.
			CancelDialog abortDialog = new CancelDialog(shell,"Performing sync...");
			SyncClient synchroClient;
			try {
				synchroClient = new SyncClient(abortDialog);
			} catch (Exception e1) {
				// If the client cannot be built, the trace is printed and the handler ends with
				// the tree untouched.
				e1.printStackTrace();
				return;
			}
			Thread syncThread = new Thread(synchroClient);
			syncThread.start();
			// A true result from open takes the abort path: if the sync thread is still running,
			// its sockets are closed and join waits for the thread to end, leaving the current
			// tree as it was. A false result reloads the tree.
			if(abortDialog.open()) {
				if(syncThread.isAlive()) {
					synchroClient.closeSockets();
					try {
						syncThread.join();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			} else { 
				// The reload replaces the tree widget, so the menus are rebuilt (the embedded
				// pop-up menu is attached to the tree), enabled states are refreshed and the title
				// loses its asterisk, just as after Load.
				loadTreeFromRecordStore();
		        shell.layout();
		        MainShell.this.createMenu();
		        MainShell.this.widgetSelected(null);
		        MainShell.this.unsetChanged();
		    }
		}
	};
	/** Listener for the new Sub ToDoEntry. */
    protected SelectionListener lstNewSubTodo = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent e) {
			AbstractItem sel;
			TextInputDialog dlg;
	        // Sub entries need a selected item; with none, no dialog opens, and a null dialog
	        // result creates nothing.
	        if ((sel=toDoTree.getSelection())==null) return;
	        dlg = new TextInputDialog(shell,"New Sub To-Do");
	        String newEntryData=dlg.open();
	        // The type string "to-do" here and "note" in the next listener select which kind of
	        // item createTreeItemEntry builds.
	        if (newEntryData!=null) toDoTree.createTreeItemEntry(newEntryData,"to-do");
		}
	};
	/** Listener for the new Sub NoteEntry. */
    protected SelectionListener lstNewSubNote = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent e) {
			AbstractItem sel;
			TextInputDialog dlg;
	        if ((sel=toDoTree.getSelection())==null) return;
	        dlg = new TextInputDialog(shell,"New Note");
	        String newEntryData=dlg.open();
	        // Same flow as the sub to-do listener; only the dialog title and the type string
	        // differ.
	        if (newEntryData!=null) toDoTree.createTreeItemEntry(newEntryData,"note");
		}
	};
	/** Listener which saves the data and closes the MainShell. */
	private SelectionListener lstExit = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) { }
		public final void widgetSelected(SelectionEvent arg0) {
	        // Prompts only when the tree changed and the SaveOnClose setting is on. Yes saves to
	        // the record store, Cancel returns and keeps the window open, and any other answer
	        // closes without saving. With SaveOnClose off, changes are discarded without asking.
	        if (hasChanged) {
	        	if (SettingsStoreSingleton.getInstance().getBoolean("SaveOnClose")) {
	        		ConfirmSaveDialog cd= new ConfirmSaveDialog(shell,"Items have changed!\nSave changes before proceeding?\n");
		        	if (cd.answerYes()) toDoTree.saveTreeToRecordStore();
		        	else 
                      if (cd.answerCancel()) return;
		         }
	        }
	        // After this, isDisposed reports true.
	        shell.dispose();
		}
	};
	/** moves done items to bottom */
    protected SelectionListener lstMoveDoneToBottom = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent arg0) {
			ConfirmDialog xdialog=new ConfirmDialog(shell, "Move items marked as done to the bottom?");
			if (xdialog.answerYes()) {
			// Runs the action once, without the selected item, unlike the All variant below, which
			// runs it on the selection with the true flag.
			new MoveDoneItemsToBottomAction(toDoTree).execute();
			}
		}
	};
	/** moves done items to bottom */
    protected SelectionListener lstMoveAllDoneToBottom = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent arg0) {
			ConfirmDialog xdialog=new ConfirmDialog(shell, "Move all items, including subitems, marked as done to the bottom?");
			if (xdialog.answerYes()) {
                toDoTree.executeActionOnSelectedTreeItem(new MoveDoneItemsToBottomAction(toDoTree),true);
			}
		}
	};
	/** Listener for deleting all ToDoItems which have been marked as done. */
	protected SelectionListener lstDeleteDone = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent arg0) {
			ConfirmDialog xdialog=new ConfirmDialog(shell, "Delete items marked as done?");
			if (xdialog.answerYes()) {
				DeleteDoneItemsAction deleteDoneAction = new DeleteDoneItemsAction(toDoTree);
				// Scoped to the selected item with the false flag; Delete All Done uses
				// executeActionOnTree, which does not use the selection.
				toDoTree.executeActionOnSelectedTreeItem(deleteDoneAction,false);
			}
		}
	};
	/** Listener for deleting all ToDoItems which have been marked as done. */
	protected SelectionListener lstDeleteAllDone = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) {}
		public final void widgetSelected(SelectionEvent arg0) {
			ConfirmDialog xdialog=new ConfirmDialog(shell, "Delete all items from the whole tree which are marked as done?");
			if (xdialog.answerYes()) {
				DeleteDoneItemsAction deleteDoneAction = new DeleteDoneItemsAction(toDoTree);
				// The true flag together with executeActionOnTree covers the whole tree.
				toDoTree.executeActionOnTree(deleteDoneAction, true);
			}
		}
	};
	/** Listener which saves data to file. */
	protected SelectionListener lstExport = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) { }
		public final void widgetSelected(SelectionEvent arg0) {
			ConfirmDialog xdialog=new ConfirmDialog(shell,"Export File?");
			if (xdialog.answerYes()) {
		    	SettingsStore set=SettingsStoreSingleton.getInstance();
				// Writes to the file named by the FileName setting; the record store and the
				// changed flag are left as they are.
				toDoTree.saveTreeToXMLFile(set.get("FileName"));
				shell.layout();
			}
		}
	};
	/** Listener which loads data from file to the MainShell. */
	protected SelectionListener lstImport = new SelectionListener() {
		public final void widgetDefaultSelected(SelectionEvent arg0) { }
		public final void widgetSelected(SelectionEvent arg0) {
			ConfirmDialog xdialog=new ConfirmDialog(shell,"Import File?");
			if (xdialog.answerYes()) {
		    	SettingsStore set=SettingsStoreSingleton.getInstance();
		    	// Loading replaces the tree widget, so createMenu must follow to rebuild the
		    	// menus, and the embedded pop-up menu is attached to the new tree.
		    	loadTreeFromXMLFile(set.get("FileName"));
		        createMenu();
		        shell.layout();
		        // Sends a Modify event to the underlying Tree widget so any Modify listeners there
		        // react to the imported content; unlike Load, the changed flag is not cleared.
		        toDoTree.getTree().notifyListeners(SWT.Modify,null);
			}
		}
	};
	
	/** Creates a new MainShell object and opens the GUI. */
	public MainShell(Display display) { 
			// The window is built and opened before the constructor returns.
			this.disp=display;
			openShell();
	}
	
    /** Adds listeners to the toDoTree. */
    private void addListeners() {
    	toDoTree.addSelectionListener(this);
        toDoTree.addListener(SWT.Modify, this);
    }

	public final void closeShell() {
		// Takes the same path as the Exit command, save prompt included; the null event is never
		// read.
		lstExit.widgetSelected(null);
	}
	
    protected void createMenu() {
                // The menu bar of an earlier call goes with its menus and items.
                if (menuBar != null) menuBar.dispose();
                menuBar = new Menu(shell, SWT.BAR);
    			shell.setMenuBar(menuBar);
    			
    			menuFile = new Menu(menuBar);
    			itmMenuFile = new MenuItem(menuBar,SWT.CASCADE);
    			itmMenuFile.setText("File");
    			itmMenuFile.setMenu(menuFile);
    	
    			menuNew = new Menu(menuBar);
    			itmMenuNew = new MenuItem(menuBar,SWT.CASCADE);
    			itmMenuNew.setText("New");
    			itmMenuNew.setMenu(menuNew);
                
    			// On desktops Item is an entry on the menu bar; on embedded devices it is a
    			// cascade inside a pop-up menu on the tree.
    			if (!Constants.EMBEDDED) {
    			menuItem = new Menu(menuBar);
    			itmMenuItem = new MenuItem(menuBar,SWT.CASCADE);
    			} else {
        			popupMenu = new Menu (shell, SWT.POP_UP);
           			menuItem = new Menu(popupMenu);
           			itmMenuItem = new MenuItem(popupMenu, SWT.CASCADE);
           			toDoTree.setMenu(popupMenu);
    			}

    			itmMenuItem.setText("Item");
    			itmMenuItem.setMenu(menuItem);
    			// The Date submenu is a child of the Item menu and Sub a child of the New menu, so
    			// each goes wherever its parent goes.
    			menuDateSub=new Menu(menuItem);
    			menuNewSub = new Menu(menuNew);
    			
    			menuTools = new Menu(menuBar);
    			itmMenuTools = new MenuItem(menuBar,SWT.CASCADE);
    			itmMenuTools.setText("Tools");
    			itmMenuTools.setMenu(menuTools);
    			
    			// About is a push item placed directly on the bar, with no dropdown.
    			itmMenuAbout = new MenuItem(menuBar,SWT.PUSH);
    			itmMenuAbout.setText("About");
    			itmMenuAbout.addSelectionListener(lstAbout);
    			
    			itmLoad = new MenuItem(menuFile,SWT.PUSH);
    			itmLoad.setText("Load");
    			itmLoad.addSelectionListener(new SelectionListener() {
    		        public final void widgetDefaultSelected(SelectionEvent arg0) { }
    		        public final void widgetSelected(SelectionEvent arg0) {
    		        	ConfirmDialog xdialog=new ConfirmDialog(shell,"Load?");
						if (xdialog.answerYes()) {
		        	        // Replaces the tree with the record store contents, then rebuilds the
		        	        // menus, refreshes enabled states and clears the changed flag, since
		        	        // the tree now matches the store.
		        	        loadTreeFromRecordStore();
		                    shell.layout();
		                    createMenu();
		                    MainShell.this.widgetSelected(null);
		                    unsetChanged();   
		        		}
		        	}
	            });
    			
    			itmSave = new MenuItem(menuFile,SWT.PUSH);
    			itmSave.setText("Save");
    			itmSave.addSelectionListener(new SelectionListener() {
    		        public final void widgetDefaultSelected(SelectionEvent arg0) { }
    		        public final void widgetSelected(SelectionEvent e) {
    		        	ConfirmDialog xdialog=new ConfirmDialog(shell,"Save?");
						if (xdialog.answerYes()) {
		                	// Saving clears the changed flag and the title asterisk.
		                	toDoTree.saveTreeToRecordStore();
		        		    unsetChanged();
						}
		        	}
	            });

    			new MenuItem(menuFile,SWT.SEPARATOR);
    			
    			itmImport=new MenuItem(menuFile,SWT.PUSH);
    			itmImport.setText("Import");
    			itmImport.addSelectionListener(lstImport);

    			itmExport=new MenuItem(menuFile,SWT.PUSH);
    			itmExport.setText("Export");
    			itmExport.addSelectionListener(lstExport);
    			
    			new MenuItem(menuFile,SWT.SEPARATOR);
    			
    			itmSettings = new MenuItem(menuFile,SWT.PUSH);
    			itmSettings.setText("Settings");
    			itmSettings.addSelectionListener(new SelectionListener () {
    				public final void widgetDefaultSelected(SelectionEvent arg0) { }
    				public final void widgetSelected(SelectionEvent e) {
    					// Reopens the settings dialog that openShell created once.
    					settingsDialog.open();
    				}
    				
    			});
    	
    			itmNewMainTodo = new MenuItem(menuNew,SWT.PUSH);
    			itmNewMainTodo.setText("Main To-Do Entry");
    			itmNewMainTodo.addSelectionListener(new SelectionListener() {
    				public final void widgetDefaultSelected(SelectionEvent arg0) {}
    		        public final void widgetSelected(SelectionEvent e) {
    		                TextInputDialog dlg = new TextInputDialog(shell,"New Main To-Do Entry");
    		                String newEntryData=dlg.open();
    		                // Top-level entries use createTreeEntry rather than
    		                // createTreeItemEntry; updateMenu never disables this entry.
    		                if (newEntryData!=null) toDoTree.createTreeEntry(newEntryData,"to-do");
    		        }
    		    });
    			itmMenuNewSub = new MenuItem(menuNew,SWT.CASCADE);
    			itmMenuNewSub.setText("Sub");
    			itmMenuNewSub.setMenu(menuNewSub);
        			
    			itmNewSubTodo = new MenuItem(menuNewSub,SWT.PUSH);
        		itmNewSubTodo.setText("To-Do");
        		itmNewSubTodo.addSelectionListener(lstNewSubTodo);
        		
        		itmNewSubNote = new MenuItem(menuNewSub,SWT.PUSH);
        		itmNewSubNote.setText("Note");
        		itmNewSubNote.addSelectionListener(lstNewSubNote);
        		
    			itmEdit = new MenuItem(menuItem,SWT.PUSH);
    			itmEdit.setText("Edit");
    			itmEdit.addSelectionListener(lstEdit);
    	
    			itmSetTodoIcon = new MenuItem(menuItem,SWT.PUSH);
    			itmSetTodoIcon.setText("Set Icon");
    			itmSetTodoIcon.addSelectionListener(lstSetIcon);
    			
    			itmMarkDone = new MenuItem(menuItem,SWT.PUSH);
    			itmMarkDone.setText("Mark Done");
    			itmMarkDone.addSelectionListener(lstMarkDone);
    	
    			itmMarkTodo = new MenuItem(menuItem,SWT.PUSH);
    			itmMarkTodo.setText("Mark To-Do");
    			itmMarkTodo.addSelectionListener(lstMarkTodo);
    	
    			new MenuItem(menuItem,SWT.SEPARATOR);
    	
    			itmCut = new MenuItem(menuItem,SWT.PUSH);
    			itmCut.setText("Cut");
    			itmCut.addSelectionListener(lstCut);
    	
    			itmCopy = new MenuItem(menuItem,SWT.PUSH);
    			itmCopy.setText("Copy");
    			itmCopy.addSelectionListener(lstCopy);
    	
    			itmPaste= new MenuItem(menuItem,SWT.PUSH);
    			itmPaste.setText("Paste");
    			// Paste starts disabled on every rebuild until Cut or Copy enables it again.
    			itmPaste.setEnabled(false);
    			itmPaste.addSelectionListener(lstPaste);
    			
    			new MenuItem(menuItem,SWT.SEPARATOR);
    	
    			itmDateSubMenu = new MenuItem(menuItem,SWT.CASCADE);
    			itmDateSubMenu.setText("Date");
    			itmDateSubMenu.setEnabled(true);
    			itmDateSubMenu.setMenu(menuDateSub);
    	
    			new MenuItem(menuItem,SWT.SEPARATOR);
    	
    			itmDelete = new MenuItem(menuItem,SWT.PUSH);
    			itmDelete.setText("Delete");
    			itmDelete.addSelectionListener(lstDelete);
    			
    			itmDateSet=new MenuItem(menuDateSub,SWT.PUSH);
    	        itmDateSet.setText("Set Date");
    	        itmDateSet.addSelectionListener(new SelectionListener() {
    	        	public final void widgetDefaultSelected(SelectionEvent arg0) {    	        		
    	        	}
    	        	
    				public final void widgetSelected(SelectionEvent e) {
    	                 if (toDoTree.getSelection() instanceof ToDoItem) {
    	                	ToDoItem it=(ToDoItem)toDoTree.getSelection();
    	                	if (it.getDate() != null) dateDialog.setDate(it.getDate());
	            		    Date d;
	            		    d=dateDialog.open();
	            		    if (d!= null) {
		            			it.setDate(d);
	            		    }
    	                }
    	        	}
    	        });
    	        
    	        itmDateDelete = new MenuItem(menuDateSub,SWT.PUSH);
    	        itmDateDelete.setText("Delete Date");
    	        itmDateDelete.addSelectionListener(new SelectionListener() {
    	        	public final void widgetDefaultSelected(SelectionEvent arg0) { }
	        		
    	        	public final void widgetSelected(SelectionEvent arg0) {
	        	    	// The confirmation comes before the selection is checked; for a note or an
	        	    	// undated item nothing changes after a yes, and updateMenu disables this
	        	    	// entry in those cases.
	        	    	ConfirmDialog xdialog=new ConfirmDialog(shell,"Delete Date?");
						if (xdialog.answerYes()) {
                             if (toDoTree.getSelection() instanceof ToDoItem) {
                            	 ToDoItem ti=(ToDoItem) toDoTree.getSelection();
                            	 if (ti.getDate() != null){
                            		 ti.deleteDate();
                            	 }
                             }
						}
	        		}
            	});
    	   			
    			// Sync sits first in the Tools menu.
    			itmSync = new MenuItem(menuTools,SWT.PUSH);
    			itmSync.setText("Sync");
    			itmSync.addSelectionListener(lstSync);
    			new MenuItem(menuTools, SWT.SEPARATOR);
    			
    			itmMarkAllDone = new MenuItem(menuTools,SWT.PUSH);
    			itmMarkAllDone.setText("Mark All Done");
    			itmMarkAllDone.addSelectionListener(lstMarkAllDone);
    			
    			itmMarkAllTodo = new MenuItem(menuTools,SWT.PUSH);
    			itmMarkAllTodo.setText("Mark All To-Do");
    			itmMarkAllTodo.addSelectionListener(lstMarkAllTodo);
    			
    			new MenuItem(menuTools, SWT.SEPARATOR);

    			itmMoveDoneToBottom = new MenuItem(menuTools,SWT.PUSH);
    			itmMoveDoneToBottom.setText("Move Done To Bottom");
    			itmMoveDoneToBottom.addSelectionListener(lstMoveDoneToBottom);
    			
    			itmMoveAllDoneToBottom = new MenuItem(menuTools,SWT.PUSH);
    			itmMoveAllDoneToBottom.setText("Move All Done To Bottom");
    			itmMoveAllDoneToBottom.addSelectionListener(lstMoveAllDoneToBottom);
    			
    			new MenuItem(menuTools, SWT.SEPARATOR);
    			
    			itmDeleteDone = new MenuItem(menuTools,SWT.PUSH);
    			itmDeleteDone.setText("Delete Done Items");
    			itmDeleteDone.addSelectionListener(lstDeleteDone);
    			
    			itmDeleteAllDone = new MenuItem(menuTools,SWT.PUSH);
    			itmDeleteAllDone.setText("Delete All Done Items");
    			itmDeleteAllDone.addSelectionListener(lstDeleteAllDone);
    			    			
    			// Embedded devices get a platform Exit command instead of a File menu entry, and
    			// the method returns here, so the trailing separator and Exit item exist only on
    			// desktops.
    			if (Constants.EMBEDDED) {
    				cmdExit = new Command(shell, Command.EXIT, 0);
    				cmdExit.setText("Exit");
    				cmdExit.addSelectionListener(lstExit);
        	        return;
    			}
    			
    			new MenuItem(menuFile,SWT.SEPARATOR);
    			
    			itmExit = new MenuItem(menuFile,SWT.PUSH);
    			itmExit.setText("Exit");
    			itmExit.addSelectionListener(lstExit);
    }
    
    protected void createTree() {
    	// Disposing the old tree first leaves a single tree in the shell's FillLayout; callers
    	// register listeners and rebuild the menu afterwards.
    	if(toDoTree!=null) toDoTree.dispose();
    	toDoTree = new ToDoTree(shell);
    }

    /** Disables menu entry for pasting the cut/copied item. */
    protected void disablePaste() {
		// The getEnabled check skips a redundant state change when Paste is already off.
		if (itmPaste.getEnabled()) itmPaste.setEnabled(false);
    }

    /** Enables menu entry to paste an removed item. */
    protected void enablePaste() {
		if (!itmPaste.getEnabled()) itmPaste.setEnabled(true);
	}

	public final ToDoTree getToDoTree() {
		return toDoTree;
	}
	
	/** Handles the event sent from a Listener on an event effecting the ToDoTree. */
    public void handleEvent(Event e) {
            // Only Modify events count: the first one sets hasChanged and adds the asterisk, later
            // ones just refresh the menu.
            if (e.type == SWT.Modify) {
                    if (hasChanged==false) {
                            hasChanged=true;
                            shell.setText("To-Do-O *");
                    }
                    // Refreshes enabled states, since the edit may have changed the selected
                    // item's done status or date.
                    widgetSelected(null);
            }
    }
	/**
	 * True once the shell is disposed, for example after Exit or closeShell.
	 */
	public final boolean isDisposed() {
		return shell.isDisposed();
	}
	
	protected void loadTreeFromRecordStore() {
		// Order matters: the new tree is created, filled, and only then given listeners.
		createTree();
        toDoTree.loadTreeFromRecordStore();
        addListeners();
        Tree tree;
		// Selects the first top-level item when one exists, so the updateMenu call that callers
		// make next sees a selection; an empty tree leaves nothing selected.
		if ((tree=toDoTree.getTree())!=null && !tree.isDisposed()) {
			TreeItem[] treeItems;
			if ((treeItems=tree.getItems()) != null && treeItems.length>0) {
				TreeItem root;
				if ((root=treeItems[0])!=null && !root.isDisposed())
					tree.setSelection(new TreeItem[] { root });
			}
		}
	}
	
    /**
     * Unlike the record store variant, no item is selected afterwards.
     */
    protected final void loadTreeFromXMLFile(String fileName) {
        createTree();
        toDoTree.loadTreeFromXMLFile(fileName);
        addListeners();
    }
    
	/**
	 * Sets up the main window of the application.
	 */
	public void openShell() {
		// Reset so a freshly opened window starts unmodified.
		hasChanged = false;
		shell = new Shell(disp,SWT.SHELL_TRIM);
		shell.setText("To-Do-O");
		shell.setLayout(new FillLayout(SWT.VERTICAL));
	
        // The tree has to exist before createMenu, which attaches the embedded pop-up menu to it.
        loadTreeFromRecordStore();
        
        createMenu();

        shell.layout();
        shell.open();
        
        // Both dialogs are created once here and reused by the Settings and Set Date entries.
        settingsDialog = new SettingsDialog(shell);
        dateDialog = new DateDialog(shell);
        
        // Sets the initial enabled states now that the tree and all menu items exist.
        this.widgetSelected(null);
	}

	/**
	 * Resets "hasChanged" and the title of the application.
	 */
    final void unsetChanged() {
            // The title loses the asterisk that handleEvent added on the first change.
            hasChanged=false;
            shell.setText("To-Do-O");
    }
    
    /** Updates which menu entries are enabled/disabled based on the AbstractItem currently selected.*/
	protected void updateMenu() {
        AbstractItem item;
        if ((item=toDoTree.getSelection()) instanceof ToDoItem || item instanceof NoteItem) {
        	itmDelete.setEnabled(true);
            itmEdit.setEnabled(true);
            itmCopy.setEnabled(true);
            itmCut.setEnabled(true);
            
            if (item instanceof ToDoItem) {
            	itmMenuNewSub.setEnabled(true);
            	itmDateSubMenu.setEnabled(true);
            	itmDateSet.setEnabled(true);
            	ToDoItem it=(ToDoItem)item;
            	// A done item can only be marked to-do again and its icon cannot be set; an open
            	// item gets the reverse.
            	if (it.isDone()) {
            		itmSetTodoIcon.setEnabled(false);
            		itmMarkDone.setEnabled(false);
            		itmMarkTodo.setEnabled(true);
            	}
            	else {
            		itmSetTodoIcon.setEnabled(true);
            		itmMarkDone.setEnabled(true);
                    itmMarkTodo.setEnabled(false);
            	}
            	// Delete Date is offered only when the item already has a date.
            	if (it.getDate()==null) itmDateDelete.setEnabled(false);
            	else itmDateDelete.setEnabled(true);
            } else
            	if (item instanceof NoteItem) {
            		// Notes take no sub-entries, icon, done state or date, so all of those entries
            		// are disabled.
            		itmMenuNewSub.setEnabled(false);
                    itmSetTodoIcon.setEnabled(false);
                    itmMarkDone.setEnabled(false);
                    itmMarkTodo.setEnabled(false);
                    itmDateSubMenu.setEnabled(false);
                    itmDateSet.setEnabled(false);
                    itmDateDelete.setEnabled(false);
            	}
        } else {
             	// Without a selection the item-specific entries are off, while Mark Done and Mark
             	// To-Do are left enabled.
             	itmDelete.setEnabled(false);
             	itmEdit.setEnabled(false);
             	itmCopy.setEnabled(false);
             	itmCut.setEnabled(false);
             	itmSetTodoIcon.setEnabled(false);
             	itmMenuNewSub.setEnabled(false);
             	itmDateSubMenu.setEnabled(false);
        	    itmDateSet.setEnabled(false);
        	    itmDateDelete.setEnabled(false);
				itmMarkDone.setEnabled(true);
                itmMarkTodo.setEnabled(true);
        }
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {}
	
	/**
	 * Handles selection changes and direct calls with null; the event is never read.
	 */
	public void widgetSelected(SelectionEvent e) { updateMenu(); }
	
}
