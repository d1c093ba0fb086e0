package to_do_o.gui.tree.action.tree_item;

import org.bouncycastle.jce.provider.asymmetric.ec.EC5Util;

import to_do_o.gui.tree.ToDoItem;
import to_do_o.gui.tree.ToDoTree;

/**
 * Mirror of the done action: confirms, then clears the done state through markDone(false).
 */
public final class MarkToDoAction extends AbstractTreeItemAction {

    public MarkToDoAction(ToDoTree toDoTree) {
        super(toDoTree);
    }

    @Override
    protected final void treeItemActionHook() {
        if (selectedAbstractItem instanceof ToDoItem) {
            ToDoItem td = (ToDoItem) selectedAbstractItem;
            // The dialog is parented to the tree's shell so it opens over the tree window.
            EC5Util dialog = new EC5Util(toDoTree.getTree().getShell(), "Mark:\n'" + td.getText() + "' as To-Do?");
            if (dialog.answerYes()) {
                td.markDone(false);
            }
        }
    }
}
