package to_do_o.gui.tree.action.tree_item;

import org.eclipse.swt.SWT;

import to_do_o.gui.dialog.TextInputDialog;
import to_do_o.gui.tree.ToDoTree;

/**
 * Asks for a new text for the selected item and sets it in tree and XML; cancel keeps the text.
 */
public final class EditItemAction extends AbstractTreeItemAction {

    public EditItemAction(ToDoTree toDoTree) {
        super(toDoTree);
    }

    @Override
    protected final void treeItemActionHook() {
        // When run on the whole tree nothing is selected, and there is no single text to edit.
        if (selectedAbstractItem == null) {
            return;
        }
        TextInputDialog dialog = new TextInputDialog(toDoTree.getTree().getShell(), "Edit");
        dialog.setText(selectedAbstractItem.getText());
        String text = dialog.open();
        if (text != null) {
            selectedAbstractItem.setText(text);
            // The Modify notification goes to the item's own Tree, so tree listeners see the edit.
            selectedAbstractItem.getTreeItem().getParent().notifyListeners(SWT.Modify, null);
        }
    }
}
