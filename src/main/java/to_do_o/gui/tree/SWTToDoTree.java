package to_do_o.gui.tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.kxml2.kdom.Element;

import to_do_o.core.config.SWTConstants;
import to_do_o.core.data.SWTToDoDocument;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.dnd.ToDoOTransfer;
import to_do_o.gui.listener.FitItemTextListenerLinux;

/**
 * Tree which shows the to-do document.
 * 
 *
 */
public final class SWTToDoTree extends ToDoTree {
    
    /**
     * Constructor for the <code>ToDoTree</code>.
     * 
     * @param parent the parent composite
     */
    public SWTToDoTree(Composite parent) {
        super(parent);
    }

    /**
     * Method for pre loading the tree, called before the tree gets initialized.
     */
    @Override
    protected final void preLoad() {
        if (tree != null) {
            tree.dispose(); // dispose old widget - new one is created
        }
        
        // Every load starts with a fresh document; the old tree widget is disposed first so no
        // stale items remain.
        this.doc = new SWTToDoDocument();
    }

    /**
     * Place for adding listeners. Adds only supported listeners for the used platform.
     */
    @Override
    protected final void addListeners() {
        super.addListeners();

        // Drag and drop is turned off on Hildon and whenever the EnableDragAndDrop setting is
        // false.
        if (!SWTConstants.IS_HILDON
            && SettingsStoreSingleton.getInstance().getBoolean("EnableDragAndDrop")) {
            // add dnd support
            Transfer[] types = new Transfer[] { ToDoOTransfer.getInstance() };

            // drag element, move
            DragSource source = new DragSource(getTree(), DND.DROP_MOVE);
            source.setTransfer(types);
            source.addDragListener(new DragSourceAdapter() {
                private TreeItem sourceItem;

                @Override
                public final void dragStart(DragSourceEvent e) {
                    // The drag is refused unless a tree item is selected; the event is only
                    // allowed once sourceItem is set.
                    e.doit = false;
                    sourceItem = null;

                    TreeItem item = SWTToDoTree.this.getSelection().getTreeItem();

                    if (!(item instanceof TreeItem))
                        return;

                    sourceItem = item;
                    e.doit = true;
                }

                @Override
                public final void dragSetData(DragSourceEvent e) {
                    if (sourceItem == null || !(sourceItem.getData() instanceof AbstractItem)) {
                        return;
                    }

                    // The AbstractItem itself is handed to the transfer, which is expected to turn
                    // it into the Element seen on drop.
                    e.data = sourceItem.getData();
                }

                @Override
                public final void dragFinished(DragSourceEvent e) {
                    // The source is deleted only after a completed move, so a cancelled or refused
                    // drop leaves it in place.
                    if (e == null || !e.doit || sourceItem == null
                        || !(sourceItem.getData() instanceof AbstractItem)
                        || e.detail == DND.DROP_NONE) {
                        return;
                    }

                    ((AbstractItem) sourceItem.getData()).delete();
                }
            });

            // drop element, move
            DropTarget target = new DropTarget(getTree(), DND.DROP_MOVE);
            target.setTransfer(types);
            target.addDropListener(new DropTargetAdapter() {
                @Override
                public final void dragOver(DropTargetEvent e) {
                    // Feedback shows insertion after the hovered item, and new items are indeed
                    // inserted at the next index.
                    e.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_INSERT_AFTER | DND.FEEDBACK_SCROLL;
                }

                @Override
                public final void drop(DropTargetEvent event) {
                    // Anything that is not an Element is refused, so the source is kept.
                    if (!(event.data instanceof Element)) {
                        event.detail = DND.DROP_NONE;
                        return;
                    }

                    Element data = (Element) event.data;

                    if (event.item instanceof TreeItem) {
                        TreeItem item = (TreeItem) event.item;
                        TreeItem parentItem = item.getParentItem();
                        
                        // For a top-level target the element is placed right after it, both in the
                        // tree and below the document root.
                        if (parentItem == null) {// root element in tree
                            Tree tt = item.getParent();
                            AbstractItem.newInstance(data, tt, tt.indexOf(item) + 1); // display new element
                            // The index is read again after insertion; it is still the target's
                            // index because the new item was added after it.
                            updateXMLStructure(tt.indexOf(item), data, SWTToDoTree.this.doc.getRootElement()); // update xml
                            
                            return;
                        }

                        //if item is within own child it should not be allowed to drop it
                        if (isOwnChild(data, parentItem)) {
                            event.detail = DND.DROP_NONE;
                            return;
                        }

                        AbstractItem.newInstance(data, parentItem, parentItem.indexOf(item) + 1); // display the new element
                        updateXMLStructure(
                            parentItem.indexOf(item),
                            data,
                            ((AbstractItem) parentItem.getData()).getElement()); // update xml
                    } else {
                        // Dropping on empty space puts the item first at the top level.
                        AbstractItem.newInstance(data, SWTToDoTree.this.getTree(), 0); // display the new element
                        updateXMLStructure(-1, data, SWTToDoTree.this.doc.getRootElement()); // update xml
                    }
                }

                /**
                 * Walks up from <code>item</code> through its parent items and checks whether
                 * <code>element</code> equals the element of any of them.
                 */
                private boolean isOwnChild(Element element, TreeItem item) {
                    while (item != null) {
                        // Reaching an item with no AbstractItem data, such as a placeholder, ends
                        // the check as not nested.
                        if (!(item.getData() instanceof AbstractItem))
                            return false;

                        AbstractItem dataItem = (AbstractItem) item.getData();

                        if (elementsEqual(element, dataItem.getElement()))
                            return true;

                        item = item.getParentItem();
                    }

                    return false;
                }

                /**
                 * Checks if every child of <code>dropElement</code> equals (recursively) the child at
                 * the same index of <code>targetElement</code>.
                 */
                private boolean elementsEqual(Element dropElement, Element targetElement) {
                    // A different child count always counts as unequal.
                    if (dropElement.getChildCount() != targetElement.getChildCount()) {
                        return false;
                    }

                    for (int i = 0; i < dropElement.getChildCount(); i++) {
                        Object dropChild = dropElement.getChild(i);
                        Object targetChild = targetElement.getChild(i);

                        boolean test = dropChild instanceof Element
                                       && targetChild instanceof Element ? elementsEqual(
                                          (Element) dropChild,
                                          (Element) targetChild)
                                       : dropChild.equals(targetChild);

                        // One differing child pair makes the elements unequal.
                        if (!test) {
                            return false;
                        }

                    }

                    return true;
                }
            });
        }

        // fit text only on non-Windows platforms
        if (!SWTConstants.IS_WINDOWS
            && SettingsStoreSingleton.getInstance().getBoolean("AutoBreakLines")) {
            // On non-Windows platforms item text is fitted on paint when the AutoBreakLines
            // setting is on.
            tree.addListener(SWT.PaintItem, new FitItemTextListenerLinux());
        }
    }

}
