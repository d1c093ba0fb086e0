package to_do_o.gui.tree.action;

/**
 * An action on the to-do tree, run by ToDoTree on the selected item or on the whole tree.
 */
public interface Action {

    /**
     * Called once per visited item, and once with nothing selected when run on the whole tree.
     */
    void execute();
}
