package to_do_o.gui.tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import to_do_o.core.data.ToDoDocument;
import to_do_o.core.data.XMLCloneUtil;
import to_do_o.core.io.FileNotFoundException;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.tree.action.Action;

/**
 * Tree which shows the to-do document. Every load makes a new SWT tree on the parent; every
 * change of items notifies {@link SWT#Modify} on the tree.
 */
public class ToDoTree {

    /** The tree widget of the last load. */
    protected Tree         tree;

    /** The document shown in the tree. */
    protected ToDoDocument doc;

    private final Composite parent;

    /**
     * @param parent the composite the tree is made on at each load
     */
    public ToDoTree(Composite parent) {
        this.parent = parent;
    }

    /**
     * Called before a load: disposes the old tree and makes a new document.
     */
    protected void preLoad() {
        // The tree is null only before the first load.
        if (tree != null) {
            tree.dispose();
        }
        // A fresh document means nothing of the previous load stays in the XML.
        this.doc = new ToDoDocument();
    }

    /**
     * Adds the listeners every platform needs; called after each load.
     */
    protected void addListeners() {
        // An expanded item shows its children in place of AbstractItem's placeholder.
        tree.addListener(SWT.Expand, new Listener() {
            public void handleEvent(Event event) {
                fillChildItems((TreeItem) event.item);
            }
        });
    }

    public void loadTreeFromRecordStore() {
        preLoad();
        doc.loadFromRecordStore();
        createItems();
    }

    /**
     * Loads the tree from the file; a missing file gives an empty tree.
     */
    public void loadTreeFromXMLFile(String path) {
        preLoad();
        try {
            doc.loadFromFile(path);
        } catch (FileNotFoundException e) {
            // A missing file is only reported. The tree is still built, from the empty document
            // that preLoad made.
            System.err.println(e.getMessage());
        }
        createItems();
    }

    private void createItems() {
        // Each load makes a new Tree. Listeners, menu and layout data set through this class sit
        // on the old tree and have to be set again. Only the Expand listener is re-added, by
        // addListeners.
        tree = new Tree(parent, SWT.SINGLE | SWT.BORDER);
        Element root = doc.getRootElement();
        for (int i = 0; i < root.getChildCount(); i++) {
            // Only element children become items. Text nodes, such as whitespace between tags, are
            // skipped.
            if (root.getType(i) == Node.ELEMENT) {
                // Using the current item count as the index appends, so the tree keeps the XML
                // order.
                AbstractItem.newInstance(root.getElement(i), tree, tree.getItemCount());
            }
        }
        addListeners();
    }

    public void saveTreeToRecordStore() {
        doc.saveToRecordStore();
    }

    public void saveTreeToXMLFile(String path) {
        try {
            doc.saveToFile(path);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the selected item, or <code>null</code> when nothing is selected
     */
    public AbstractItem getSelection() {
        TreeItem[] selection = tree.getSelection();
        // A placeholder child carries no data, so selecting one gives null, as no selection does.
        if (selection.length > 0 && selection[0].getData() instanceof AbstractItem) {
            return (AbstractItem) selection[0].getData();
        }
        return null;
    }

    /**
     * Returns the items below <code>parentItem</code>, or the top-level items for
     * <code>null</code>; children not yet shown are made first.
     */
    public AbstractItem[] getChildItems(AbstractItem parentItem) {
        TreeItem[] items;
        if (parentItem == null) {
            items = tree.getItems();
        } else {
            fillChildItems(parentItem.getTreeItem());
            items = parentItem.getTreeItem().getItems();
        }
        AbstractItem[] result = new AbstractItem[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = (AbstractItem) items[i].getData();
        }
        return result;
    }

    /**
     * Replaces the placeholder below <code>item</code> by the items of its child elements.
     */
    private void fillChildItems(TreeItem item) {
        TreeItem[] items = item.getItems();
        // The placeholder is a single child without data. Any other state means the children are
        // already shown or there are none, so repeated calls do nothing.
        if (items.length != 1 || items[0].getData() != null) {
            return;
        }
        // The placeholder goes first, so the real children get indices from 0.
        items[0].dispose();
        Element element = ((AbstractItem) item.getData()).getElement();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.getType(i) == Node.ELEMENT) {
                AbstractItem.newInstance(element.getElement(i), item, item.getItemCount());
            }
        }
    }

    /**
     * Adds a new top-level entry at the top or bottom, as "TreeItemPlacement" says.
     * 
     * @param type "to-do" or "note"
     */
    public void createTreeEntry(String text, String type) {
        insertEntry(null, newElement(text, type), "TreeItemPlacement");
    }

    /**
     * Adds a new entry below the selected item at the top or bottom, as "ItemPlacement" says.
     * 
     * @param type "to-do" or "note"
     */
    public void createTreeItemEntry(String text, String type) {
        AbstractItem selection = getSelection();
        if (selection != null) {
            insertEntry(selection, newElement(text, type), "ItemPlacement");
        }
    }

    private Element newElement(String text, String type) {
        Element element = doc.createElement("", type);
        element.addChild(Node.TEXT, text);
        // A new element gets fresh ids, so ids stay unique in the document.
        giveNewIds(element);
        return element;
    }

    /** Gives the element and all elements below it fresh ids from the document's max_id. */
    private void giveNewIds(Element element) {
        // The counter is raised before it is read. With max_id 6, the element gets 7 and its first
        // child element gets 8.
        doc.incrementMaxId();
        element.setAttribute("", "id", doc.getMaxIdString());
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.getType(i) == Node.ELEMENT) {
                giveNewIds(element.getElement(i));
            }
        }
    }

    /**
     * Puts the element below <code>parentItem</code> (the top level for <code>null</code>), in
     * tree and XML, first or last as the placement setting says.
     */
    private void insertEntry(AbstractItem parentItem, Element element, String placementSetting) {
        // Getting the level first also shows children that were not shown yet.
        int index = getChildItems(parentItem).length;
        // Any value other than "Top", including an unset one, places the entry last.
        if ("Top".equals(SettingsStoreSingleton.getInstance().get(placementSetting))) {
            index = 0;
        }
        Widget widget = tree;
        Element parentElement = doc.getRootElement();
        if (parentItem != null) {
            widget = parentItem.getTreeItem();
            parentElement = parentItem.getElement();
        }
        // The XML goes after child element index-1, which is element position index. With 3
        // elements and index 3 it goes last; with index 0 it goes first.
        updateXMLStructure(index - 1, element, parentElement);
        // The tree item takes the same index, so tree order and XML order agree.
        AbstractItem.newInstance(element, widget, index);
        if (parentItem != null) {
            parentItem.getTreeItem().setExpanded(true);
        }
        // A single Modify notification covers the inserted element and its item.
        tree.notifyListeners(SWT.Modify, null);
    }

    /**
     * Puts <code>data</code> into the XML of <code>parentElement</code> right after its
     * <code>index</code>-th child element (first for -1).
     */
    protected void updateXMLStructure(int index, Element data, Element parentElement) {
        // The child count is the default position, used when there are no more than index+1 child
        // elements; it appends.
        int position = parentElement.getChildCount();
        int seen = -1;
        for (int i = 0; i < parentElement.getChildCount(); i++) {
            // Only elements are counted, but position is a raw child index. Children [text, a,
            // text, b] with index 0 put the data at 3, after a.
            if (parentElement.getType(i) == Node.ELEMENT && ++seen == index + 1) {
                position = i;
                break;
            }
        }
        parentElement.addChild(position, Node.ELEMENT, data);
    }

    /**
     * Pastes a copy of <code>from</code> with its children below the to-do <code>to</code>; a
     * cut (<code>deleteFrom</code>) then deletes <code>from</code>, a copy gets new ids. A cut
     * item is not pasted below itself.
     */
    public void moveTreeItem(TreeItem from, TreeItem to, boolean deleteFrom) {
        // A disposed source, for example one already cut, or a target that is not a to-do, leaves
        // everything unchanged.
        if (from.isDisposed() || !(to.getData() instanceof ToDoItem)) {
            return;
        }
        // A cut walks from the target up through its ancestors. Deleting the source would take a
        // copy pasted into itself or a descendant with it. A copy skips this walk.
        for (TreeItem item = to; deleteFrom && item != null; item = item.getParentItem()) {
            if (item == from) {
                return;
            }
        }
        AbstractItem source = (AbstractItem) from.getData();
        Element copy = XMLCloneUtil.cloneElement(source.getElement(), doc);
        // A cut keeps its ids because the original is deleted. A copy needs new ids to keep them
        // unique.
        if (!deleteFrom) {
            giveNewIds(copy);
        }
        insertEntry((AbstractItem) to.getData(), copy, "ItemPlacement");
        if (deleteFrom) {
            // The source is deleted only after its clone has been inserted below the target.
            source.delete();
        }
    }

    /**
     * Runs the action on the selected item and, when <code>recursive</code>, on every item below
     * it; each item is selected while the action runs on it.
     */
    public void executeActionOnSelectedTreeItem(Action action, boolean recursive) {
        AbstractItem selection = getSelection();
        if (selection == null) {
            return;
        }
        executeAction(action, selection, recursive);
        // The action or the recursion may have deleted the item, and it moved the selection to
        // descendants. Reselect only a live item.
        if (!selection.getTreeItem().isDisposed()) {
            tree.setSelection(selection.getTreeItem());
        }
    }

    /**
     * Runs the action with nothing selected (on the top level) and, when <code>recursive</code>,
     * on every item of the tree.
     */
    public void executeActionOnTree(Action action, boolean recursive) {
        // Nothing is selected, so item actions see a null selection and work on the top level.
        tree.deselectAll();
        action.execute();
        if (recursive) {
            for (AbstractItem item : getChildItems(null)) {
                executeAction(action, item, true);
            }
        }
        // Recursion left the last visited item selected.
        tree.deselectAll();
    }

    private void executeAction(Action action, AbstractItem item, boolean recursive) {
        // An action on an earlier item may already have deleted this one.
        if (item.getTreeItem().isDisposed()) {
            return;
        }
        // Actions read the selection, so it has to be set before execute.
        tree.setSelection(item.getTreeItem());
        action.execute();
        // Children are fetched after the action has run, so they reflect what it added or removed.
        // A deleted item is not descended into.
        if (recursive && !item.getTreeItem().isDisposed()) {
            for (AbstractItem child : getChildItems(item)) {
                executeAction(action, child, true);
            }
        }
    }

    public Tree getTree() {
        return tree;
    }

    public ToDoDocument getToDoDocument() {
        return doc;
    }

    /**
     * The listener lands on the current tree only. The next load makes a tree without it.
     */
    public void addListener(int eventType, Listener listener) {
        tree.addListener(eventType, listener);
    }

    public void addSelectionListener(SelectionListener listener) {
        tree.addSelectionListener(listener);
    }

    public void setMenu(Menu menu) {
        tree.setMenu(menu);
    }

    public void setLayoutData(Object layoutData) {
        tree.setLayoutData(layoutData);
    }

    public void dispose() {
        tree.dispose();
    }
}
