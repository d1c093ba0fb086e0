package to_do_o.gui.tree;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Widget;
import org.kxml2.kdom.Element;

import to_do_o.core.settings.SettingsStore;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.IconProvider;

/**
 * Illustrates <code>ToDoElements</code> for <code>ToDoTree</code>.
 * 
 *
 */
public final class ToDoItem extends AbstractItem {

    /**
     * The date.
     */
    private Date    date;

    /**
     * The icon color of this <code>ToDoItem</code>.
     */
    private String  todoIconColor;
    
    /**
     * Indicates if this <code>ToDoItem</code> is done.
     */
    private boolean isDone = false;

    /**
     * The <code>ToDoItem</code> which is called with the abstract methode <code>newInstance(Element, Widget, int)</code>
     * of <code>AbstractItem</code>. Analyzes <code>element</code> for attribute stuff
     * like date, icon-color or the isDone attribute.
     * 
     * @param element the element as data
     * @param widget the widget where the item should be appended to
     * @param index the index where the item should be appended to
     */
    protected ToDoItem(Element element, Widget widget, int index) {
        super(element, widget, index);

        // Attributes are read with an empty namespace; a missing attribute yields null.
        this.todoIconColor = element.getAttributeValue("", "color");
        String value = element.getAttributeValue("", "done");
        // Any casing of "true" marks the item done; any other value or no attribute means not
        // done.
        this.isDone = (value != null && value.equalsIgnoreCase("true")) ? true : false;

        value = element.getAttributeValue("", "date");

        if (value != null) {
            // The date attribute holds epoch milliseconds; a non-numeric value throws
            // NumberFormatException here.
            this.date = new Date(Long.parseLong(value));
        }

        // Repeats the base update now that done, color and date are known, so the icon and date
        // prefix are right.
        update();
    }

    /**
     * The icon color of this <code>ToDoItem</code>.
     * 
     * @return icon color
     */
    public final String getIconColor() {
        if (todoIconColor != null && todoIconColor.length() > 0) {
            return todoIconColor;
        }

        // A null or empty color falls back to blue.
        return "blue";
    }

    /**
     * Called by update() to get the icon image for this <code>ToDoItem</code>.
     * The return is placed as icon image for the underlying item.
     * The path is <b>/icons/to-do(_done)_color.png</b>.
     * 
     * @return item icon
     *
     * @see to_do_o.gui.tree.AbstractItem#iconImageHook()
     */
    @Override
    protected final Image iconImageHook() {
        // For a done red item this builds "/icons/to-do_done_red.png"; no color or an empty one
        // gives blue, as getIconColor does.
        return IconProvider.getIconImage("/icons/"
                                         + "to-do"
                                         + (isDone ? "_done" : "")
                                         + "_"
                                         + getIconColor()
                                         + ".png");
    }

    /**
     * The isDone state.
     *
     * @return <code>true</code> if done else <code>false</code>
     */
    public final boolean isDone() {
        return isDone;
    }

    /**
     * Marks whether this <code>ToDoItem</code> is done or not in the underlying xml
     * and calls update() and notifyTree().
     * 
     * @param done whether this item is done or not
     */
    public final void markDone(boolean done) {
        this.isDone = done;
        element.setAttribute("", "done", String.valueOf(isDone));
        update();
        notifyTree();
    }

    /**
     * Deletes the date in the underlying xml and calls update() and notifyTree().
     */
    public final void deleteDate() {
        date = null;
        // A null value here is meant to clear the date attribute.
        element.setAttribute("", "date", null);
        update();
        notifyTree();
    }

    /**
     * Sets the date in the underlying xml and calls update() and notifyTree().
     * 
     * @param date the new date
     */
    public final void setDate(Date date) {
        this.date = date;
        // Stored as epoch milliseconds, the same form the constructor parses; a null date throws
        // NullPointerException.
        element.setAttribute("", "date", String.valueOf(this.date.getTime()));
        update();
        notifyTree();
    }

    /**
     * Sets the icon color of this <code>ToDoItem</code> in the underlying xml and
     * calls update() and notifyTree().
     * 
     * @param todoIconColor the color to set as string
     */
    public final void setIconColor(String todoIconColor) {
        this.todoIconColor = todoIconColor;
        element.setAttribute("", "color", this.todoIconColor);
        update();
        notifyTree();
    }

    /**
     * The text of this item.
     * 
     * @return text
     * 
     * @see to_do_o.gui.tree.AbstractItem#toString()
     */
    @Override
    @SuppressWarnings("boxing")
    public final String toString() {
        SettingsStore ss = SettingsStoreSingleton.getInstance();
        
        String dateString = "";

        // The date prefix appears only when a date is set and the DrawDates setting is on.
        if (this.date != null && ss.getBoolean("DrawDates")) {
            // create a date string
            StringBuilder sb = new StringBuilder();

            java.util.Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar.MONTH is zero-based, so it is shifted to one-based: March is shown as 03.
            int month = cal.get(Calendar.MONTH) + 1;
            
            int day = cal.get(Calendar.DATE);
            // Month and day are zero-padded to two digits, for example 2024-03-07.
            sb.append(cal.get(Calendar.YEAR) + "-" + (month > 9 ? "" : "0") + month + "-"
                      + (day > 9 ? "" : "0") + day);
            sb.append(" ");

            dateString = sb.toString();
        }

        return dateString + super.toString();
    }

    /**
     * The date of this <code>ToDoItem</code>.
     * 
     * @return date
     */
    public final Date getDate() {
        return date;
    }
}
