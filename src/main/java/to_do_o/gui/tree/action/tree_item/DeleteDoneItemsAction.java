package to_do_o.gui.tree.action.tree_item;

import to_do_o.gui.tree.AbstractItem;
import to_do_o.gui.tree.ToDoItem;
import to_do_o.gui.tree.ToDoTree;

/**
 * Deletes the done items below the selected item, or on the top level when nothing is selected.
 */
public final class DeleteDoneItemsAction extends AbstractTreeItemAction {

    public DeleteDoneItemsAction(ToDoTree toDoTree) {
        super(toDoTree);
    }

    @Override
    protected final void treeItemActionHook() {
        for (AbstractItem item : toDoTree.getChildItems(selectedAbstractItem)) {
            if (item instanceof ToDoItem && ((ToDoItem) item).isDone()) {
                item.delete();
            }
        }
    }
}
