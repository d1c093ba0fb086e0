package to_do_o.gui.tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import to_do_o.gui.IconProvider;

/**
 * Abstract item for <code>ToDoTree</code>.
 * 
 *
 */
public abstract class AbstractItem {
    
    /**
     * The text.
     */
    private String        text;

    /**
     * <code>TreeItem</code> or <code>TableItem</code>.
     */
    private Item          item;

    /**
     * The element, either <code>to-do</code> or <code>note</code>.
     */
    protected Element     element;

    /**
     * Creates a new instance of <code>AbstractItem</code> to append at <code>index</code> to <code>widget</code>
     * with <code>element</code> as data.
     * If <code>element</code> has child elements, a placeholder item is added below
     * {@link to_do_o.gui.tree.AbstractItem#getTreeItem}.
     * 
     * @param element the element as data
     * @param widget the widget where the item should be appended to
     * @param index the index where the item should be appended to
     * 
     * @return a <code>ToDoItem</code> if <code>element</code> is of type <code>to-do</code>,
     * otherwise a <code>NoteItem</code>
     */
    public static AbstractItem newInstance(Element element, Widget widget, int index) {
        AbstractItem item;
        // Only to-do elements get a placeholder child, and only when shown in a tree; a table item
        // has no children to expand.
        if (element.getName().equals("to-do")) {
            item = new ToDoItem(element, widget, index);
            // Child 0 is the element's own text node, so more than one child means it has nested
            // elements to show.
            if (element.getChildCount() > 1 && item.getTreeItem() != null) {
                TreeItem i = new TreeItem(item.getTreeItem(), SWT.NONE);
                // The placeholder carries null data, which sets it apart from real items whose
                // data is their AbstractItem.
                i.setData(null);
            }
        } else {
            item = new NoteItem(element, widget, index);
        }

        return item;
    }

    /**
     * <code>AbstractItem</code> constructor which should be only called from
     * <code>newInstance</code>. Appends the <code>AbstractItem</code> to <code>widget</code>
     * for <code>index</code> and sets <code>element</code> as data.
     * 
     * @param element the element as data
     * @param widget the widget where the item should be appended to
     * @param index the index where the item should be appended to
     */
    protected AbstractItem(Element element, Widget widget, int index) {
        this.element = element;
        // The item text is read from child 0; setText relies on the same position.
        this.text = element.getText(0);

        if (widget instanceof TreeItem) {
            this.item = new TreeItem((TreeItem) widget, SWT.NONE, index);
        } else if (widget instanceof Tree) {
            this.item = new TreeItem((Tree) widget, SWT.NONE, index);
        } else if (widget instanceof Table) {
            // A table item is always appended at the end; index is ignored here.
            this.item = new TableItem((Table) widget, SWT.NONE);
        } else {
            // Any other widget type is rejected before item is assigned, so item is never null
            // after construction.
            throw new IllegalArgumentException(
                              "Parameter w must be of class Tree or TreeItem! Was: "
                              + widget.getClass().getName());
        }

        // Storing this as widget data lets listeners map a clicked item back to its AbstractItem.
        item.setData(this);
        update();
    }

    /**
     * Deletes this element from its parents child list, calls notifyListeners(...)
     * for the {@link to_do_o.gui.tree.ToDoTree} and disposes this <code>AbstractItem</code>.
     */
    public final void delete() {
        Node parent = element.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Children are matched by hash code rather than identity, and only the first match is
            // removed.
            if (parent.getChild(i).hashCode() == element.hashCode()) {
                parent.removeChild(i);
                break;
            }
        }

        // Only tree items notify listeners; deleting a table item raises no Modify event.
        if (item instanceof TreeItem) {
            ((TreeItem) item).getParent().notifyListeners(SWT.Modify, null);
        }

        // Disposing the widget also disposes any child tree items below it.
        item.dispose();
    }

    /**
     * Returns the element of this <code>AbstractItem</code>.
     * 
     * @return item element
     */
    public final Element getElement() {
        return this.element;
    }

    /**
     * Returns this table item or <code>null</code> if underlying item is not a
     * table item.
     * 
     * @return table item
     */
    public final TableItem getTableItem() {
        if (item instanceof TableItem) {
            return (TableItem) item;
        }

        return null;
    }

    /**
     * The text of this item.
     * 
     * @return text
     */
    public final String getText() {
        return this.text;
    }

    /**
     * Return this tree item or <code>null</code> if underlying item is not a
     * tree item.
     * 
     * @return tree item
     */
    public final TreeItem getTreeItem() {
        if (item instanceof TreeItem) {
            return (TreeItem) item;
        }

        return null;
    }

    /**
     * Called by update() to get the icon image for this <code>AbstractItem</code>.
     * The return is placed as icon image for the underlying item.
     * 
     * @return item icon
     */
    protected Image iconImageHook() {
        return IconProvider.getIconImage("/icons/to-do_blue.png.png");
    }
    
    /**
     * Sets the text in underlying XML.
     * 
     * @param text the new text
     */
    public final void setText(String text) {
        this.text = text;
        // The old text node at index 0 is replaced in place so the text stays the first child.
        element.removeChild(0);
        element.addChild(0, Node.TEXT, this.text);
        update();
    }

    /**
     * The text of this item.
     * 
     * @return text
     */
    @Override
    public String toString() {
        return this.text;
    }

    /**
     * Updates the underlying item after internal data changed.
     */
    protected final void update() {
        // Table items get no icon, only text.
        if (!(item instanceof TableItem)) {
            item.setImage(iconImageHook());
        }
        item.setText(toString());
    }

    /**
     * Notifies the tree about changes in this item by calling notifyListeners(...) on
     * the event with a type of {@link org.eclipse.swt.SWT#Modify}. 
     */
    protected final void notifyTree() {
        if (item instanceof TreeItem) {
            ((TreeItem) item).getParent().notifyListeners(SWT.Modify, null);
        }
    }
}
