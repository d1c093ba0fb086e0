package to_do_o.gui.tree.action.tree_item;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Widget;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import to_do_o.gui.tree.AbstractItem;
import to_do_o.gui.tree.ToDoItem;
import to_do_o.gui.tree.ToDoTree;

/**
 * Moves the done items below the selected item, or on the top level when nothing is selected, to
 * the bottom of that level in tree and XML, keeping their order.
 */
public final class MoveDoneItemsToBottomAction extends AbstractTreeItemAction {

    public MoveDoneItemsToBottomAction(ToDoTree toDoTree) {
        super(toDoTree);
    }

    @Override
    protected final void treeItemActionHook() {
        Widget widget = toDoTree.getTree();
        Element parentElement = toDoTree.getToDoDocument().getRootElement();
        if (selectedAbstractItem != null) {
            widget = selectedAbstractItem.getTreeItem();
            parentElement = selectedAbstractItem.getElement();
        }
        // The snapshot is taken before the moves, so each item is visited once and re-added items
        // are not met again.
        AbstractItem[] items = toDoTree.getChildItems(selectedAbstractItem);
        boolean moved = false;
        for (AbstractItem item : items) {
            if (item instanceof ToDoItem && ((ToDoItem) item).isDone()) {
                moved = true;
                // delete() takes the element out of the XML and disposes the item; both are then
                // added again at the end.
                item.delete();
                // addChild without an index appends, so the XML element goes last.
                parentElement.addChild(Node.ELEMENT, item.getElement());
                // After delete the level holds items.length-1 items, so this index is the end.
                // With 4 items, 3 remain and the moved item goes in at 3. Moving in visiting order
                // keeps the done items' order.
                AbstractItem.newInstance(item.getElement(), widget, items.length - 1);
            }
        }
        // delete() notified in mid-move; the listeners see the tree once more as it now stands.
        if (moved) {
            toDoTree.getTree().notifyListeners(SWT.Modify, null);
        }
    }
}
