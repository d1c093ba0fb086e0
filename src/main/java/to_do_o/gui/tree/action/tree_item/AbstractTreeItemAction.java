package to_do_o.gui.tree.action.tree_item;

import to_do_o.gui.tree.AbstractItem;
import to_do_o.gui.tree.ToDoTree;
import to_do_o.gui.tree.action.Action;

/**
 * An action on the item selected in the tree when it runs; ToDoTree selects each item in turn
 * when it runs an action on several items.
 */
public abstract class AbstractTreeItemAction implements Action {

    protected ToDoTree     toDoTree;

    /** The selected item, or null when nothing is selected. */
    protected AbstractItem selectedAbstractItem;

    public AbstractTreeItemAction(ToDoTree toDoTree) {
        this.toDoTree = toDoTree;
    }

    public final void execute() {
        selectedAbstractItem = toDoTree.getSelection();
        treeItemActionHook();
    }

    protected abstract void treeItemActionHook();
}
