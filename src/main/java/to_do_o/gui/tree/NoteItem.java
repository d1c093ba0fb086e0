package to_do_o.gui.tree;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Widget;
import org.kxml2.kdom.Element;

import to_do_o.gui.IconProvider;

/**
 * Illustrates <code>note</code> elements for <code>ToDoTree</code>: a plain text without done
 * state, date or color.
 */
public final class NoteItem extends AbstractItem {

    protected NoteItem(Element element, Widget widget, int index) {
        super(element, widget, index);
    }

    /**
     * A note always has this one icon, because it carries no done state or color to show.
     */
    @Override
    protected final Image iconImageHook() {
        return IconProvider.getIconImage("/icons/note.png");
    }
}
