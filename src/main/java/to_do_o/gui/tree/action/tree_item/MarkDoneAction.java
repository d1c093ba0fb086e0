/*
 * Tree item action that asks the user, in a confirmation dialog over the tree's shell, whether to
 * mark the selected to-do item done, and does so on a yes.
 */
package to_do_o.gui.tree.action.tree_item;

import to_do_o.gui.dialog.ConfirmDialog;
import to_do_o.gui.tree.ToDoItem;
import to_do_o.gui.tree.ToDoTree;

public final class MarkDoneAction extends AbstractTreeItemAction {

    public MarkDoneAction(ToDoTree toDoTree) {
        super(toDoTree);
    }

    @Override
    protected final void treeItemActionHook() {
        if (selectedAbstractItem instanceof ToDoItem) {
            ToDoItem td = (ToDoItem) selectedAbstractItem;
            ConfirmDialog dialog = new ConfirmDialog(toDoTree.getTree().getShell(), "Mark:\n'" + td.getText() + "' as done?");
            if (dialog.answerYes()) {
                td.markDone(true);
            }
        }
    }
}
