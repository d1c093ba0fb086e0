/*
 * Tree item action that asks the user to confirm returning the selected to-do item to the not-done
 * state, then calls markDone(false) on a yes.
 */
package to_do_o.gui.tree.action.tree_item;

import to_do_o.gui.dialog.ConfirmDialog;
import to_do_o.gui.tree.ToDoItem;
import to_do_o.gui.tree.ToDoTree;

public final class MarkToDoAction extends AbstractTreeItemAction {

    public MarkToDoAction(ToDoTree toDoTree) {
        super(toDoTree);
    }

    @Override
    protected final void treeItemActionHook() {
        // A selection of any other item type is skipped without a prompt.
        if (selectedAbstractItem instanceof ToDoItem) {
            ToDoItem td = (ToDoItem) selectedAbstractItem;
            ConfirmDialog dialog = new ConfirmDialog(toDoTree.getTree().getShell(), "Mark:\n'" + td.getText() + "' as To-Do?");
            if (dialog.answerYes()) {
                td.markDone(false);
            }
        }
    }
}
