/*
 * Simulates drag and drop inside the to-do tree by calling the tree's registered drag source and
 * drop target listeners with hand-made events. The dragged data passes through the custom
 * transfer's native conversion and back. Results are checked in the tree and in the XML saved to
 * the default file. A further test drives the line-fitting paint listener on a tree and a table
 * directly, then checks that the to-do tree registers it only when the setting asks for it.
 */
package to_do_o.gui.dnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.Before;
import org.junit.Test;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import to_do_o.GuiTestSupport;
import to_do_o.core.Constants;
import to_do_o.core.config.SWTConstants;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.listener.FitItemTextListenerLinux;
import to_do_o.gui.tree.AbstractItem;
import to_do_o.gui.tree.SWTToDoTree;

/**
 * Drag and drop through the transfer and SWTToDoTree's own listeners, and the line breaks.
 */
public class DragAndDropTest extends GuiTestSupport {

	/**
	 * Two top-level items share the text Shop, so a drop refused below item 1's own child can be
	 * told apart from a drop of item 3 below that same child.
	 */
	private static final String XML = "<?xml version='1.0' encoding='utf8' ?><root max_id=\"5\">"
			+ "<to-do id=\"1\">Shop<to-do id=\"2\">Milk</to-do></to-do><to-do id=\"3\">Shop<to-do id=\"4\">Bread</to-do>"
			+ "</to-do><to-do id=\"5\">Call Bob</to-do></root>";

	private SWTToDoTree toDoTree;

	@Before
	public void loadTree() throws IOException {
		writeDefaultXml(XML);
		toDoTree = new SWTToDoTree(new Shell(display));
		toDoTree.loadTreeFromXMLFile(SWTConstants.DEFAULT_XML_FILE);
	}

	/**
	 * Serialises one element to UTF-8 text so that two elements can be compared by their XML.
	 */
	private static String xml(Element element) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KXmlSerializer serializer = new KXmlSerializer();
		serializer.setOutput(out, "utf8");
		element.write(serializer);
		serializer.flush();
		return out.toString("UTF-8");
	}

	/**
	 * Converts data to the transfer's first supported native type and back, as a real drop would
	 * receive it.
	 */
	private static Object roundTrip(Object data) {
		ToDoOTransfer transfer = ToDoOTransfer.getInstance();
		TransferData transferData = transfer.getSupportedTypes()[0];
		transfer.javaToNative(data, transferData);
		return transfer.nativeToJava(transferData);
	}

	/** Makes an event of the drag and drop kind that SWT hands its listeners. */
	private static <T> T event(Class<T> type, Widget widget) throws Exception {
		// DNDEvent has no public constructor, so it is opened through reflection, and the public
		// event class is then built around it through its one-argument constructor.
		Class<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> constructor = dndEvent.getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		event.widget = widget;
		event.display = display;
		return type.getConstructor(dndEvent).newInstance(event);
	}

	/** Drags the item onto the target (null: empty space) as the platform would; returns the drop detail. */
	private int drag(AbstractItem item, TreeItem target) throws Exception {
		Tree tree = toDoTree.getTree();
		// The listeners get no item in the event, so the dragged item is made the tree's selection
		// first.
		tree.setSelection(item.getTreeItem());
		// SWT keeps a control's DragSource and DropTarget under these data keys, which is how the
		// listeners SWTToDoTree added are reached.
		DragSource source = (DragSource) tree.getData(DND.DRAG_SOURCE_KEY);
		DragSourceEvent dragEvent = event(DragSourceEvent.class, source);
		for (DragSourceListener listener : source.getDragListeners()) {
			listener.dragStart(dragEvent);
			listener.dragSetData(dragEvent);
		}
		DropTarget dropTarget = (DropTarget) tree.getData(DND.DROP_TARGET_KEY);
		DropTargetEvent dropEvent = event(DropTargetEvent.class, dropTarget);
		// The drop sees the data only after the round trip, so it depends on the transfer keeping
		// the element intact.
		dropEvent.data = roundTrip(dragEvent.data);
		dropEvent.item = target;
		// A move is offered, and a listener can set detail to DROP_NONE to refuse it. That outcome
		// is copied to the drag event, so the source learns in dragFinished whether the drop
		// happened.
		dropEvent.detail = DND.DROP_MOVE;
		for (DropTargetListener listener : dropTarget.getDropListeners())
			listener.drop(dropEvent);
		dragEvent.detail = dropEvent.detail;
		for (DragSourceListener listener : source.getDragListeners())
			listener.dragFinished(dragEvent);
		return dropEvent.detail;
	}

	/**
	 * Walks child indexes from the root, which is the null parent: for example, item(0, 0) is Milk
	 * under the first Shop.
	 */
	private AbstractItem item(int... path) {
		AbstractItem item = null;
		for (int index : path)
			item = toDoTree.getChildItems(item)[index];
		return item;
	}

	private String saved() throws IOException {
		toDoTree.saveTreeToRecordStore();
		return read(SWTConstants.DEFAULT_XML_FILE);
	}

	@Test
	public void transferCarriesAnEqualElement() throws IOException {
		// The round trip starts from an item but returns an Element, whose XML must equal the
		// item's own element.
		Object element = roundTrip(item(0));
		assertEquals(xml(item(0).getElement()), xml((Element) element));
	}

	@Test
	public void dropOnAnItemPutsItRightAfterIt() throws Exception {
		drag(item(2), item(0).getTreeItem());
		assertEquals("Call Bob", item(1).getText());
		String xml = saved();
		assertTrue(xml.contains("<to-do id=\"1\">Shop<to-do id=\"2\">Milk</to-do></to-do><to-do id=\"5\">Call Bob</to-do><to-do id=\"3\">"));
		// Splitting on a text that occurs once gives two parts, so a count of one shows the
		// original was removed after the copy was inserted.
		assertEquals(1, xml.split("Call Bob").length - 1);
	}

	@Test
	public void dropOnEmptySpacePutsItFirst() throws Exception {
		// A child dropped on empty space becomes the first top-level item, and its old parent
		// keeps no children.
		drag(item(0, 0), null);
		assertEquals("Milk", item(0).getText());
		assertTrue(saved().contains("<root max_id=\"5\"><to-do id=\"2\">Milk</to-do><to-do id=\"1\">Shop</to-do>"));
	}

	@Test
	public void dropBelowItsOwnChildIsRefusedButBelowALookAlikeIsNot() throws Exception {
		// Dropping the first Shop below its own child would put it inside itself. DROP_NONE, plus
		// a saved file equal to the input, shows the drop was refused.
		assertEquals(DND.DROP_NONE, drag(item(0), item(0, 0).getTreeItem()));
		assertEquals(XML, saved());

		// The second Shop has the same text but is a different element, so it is nested after Milk
		// with its own child.
		drag(item(1), item(0, 0).getTreeItem());
		assertTrue(saved().contains("<to-do id=\"1\">Shop<to-do id=\"2\">Milk</to-do><to-do id=\"3\">Shop<to-do id=\"4\">"
				+ "Bread</to-do></to-do></to-do><to-do id=\"5\">"));
	}

	@Test
	public void longTextsAreBrokenToFitTheWidth() {
		Tree tree = new Tree(new Shell(display), SWT.NONE);
		tree.setSize(100, 100);
		Element element = new Document().createElement("", "to-do");
		String text = "Buy milk and bread and call Bob after work";
		element.addChild(Node.TEXT, text);
		TreeItem treeItem = AbstractItem.newInstance(element, tree, 0).getTreeItem();
		GC gc = new GC(tree);
		Event event = new Event();
		event.item = treeItem;
		event.widget = tree;
		event.gc = gc;
		event.x = 10;
		new FitItemTextListenerLinux().handleEvent(event);
		// The expected breaks use the room left, 100 minus x 10 = 90 pixels. For an average char
		// width of 6: (int)(1.5 * 6) = 9, times 42 characters = 378, divided by 90 gives 4 breaks
		// and 5 lines.
		int breaks = (int) (1.5 * gc.getFontMetrics().getAverageCharWidth()) * text.length() / 90;

		// in the widget's table only the paint of the text column sets the text
		Table table = new Table(tree.getShell(), SWT.NONE);
		table.setSize(100, 100);
		new TableColumn(table, SWT.NONE);
		new TableColumn(table, SWT.NONE);
		TableItem row = AbstractItem.newInstance(element, table, SWT.NONE).getTableItem();
		event.item = row;
		event.widget = table;
		event.index = 0;
		new FitItemTextListenerLinux().handleEvent(event);
		// Painting column 0 leaves the text column empty.
		assertEquals("", row.getText(1));
		event.index = 1;
		new FitItemTextListenerLinux().handleEvent(event);
		// Painting column 1 gives the row the same broken text the tree item got.
		assertEquals(treeItem.getText(), row.getText(1));

		String[] lines = treeItem.getText().split(Constants.LINE_SEPARATOR);
		assertEquals(breaks + 1, lines.length);
		// Lines are cut evenly by integer division, so in the example above the first line holds
		// 42 / 5 = 8 characters.
		assertEquals(text.length() / (breaks + 1), lines[0].length());
		assertEquals(text, String.join("", lines));

		// an item that starts at the right edge has no room: its text stays whole
		event.item = treeItem;
		event.widget = tree;
		event.x = 100;
		new FitItemTextListenerLinux().handleEvent(event);
		assertEquals(text, treeItem.getText());
		gc.dispose();

		// The PaintItem listener is added only with AutoBreakLines on, and the setting takes
		// effect at the next load.
		assertEquals(0, toDoTree.getTree().getListeners(SWT.PaintItem).length);
		SettingsStoreSingleton.getInstance().set("AutoBreakLines", "true");
		toDoTree.loadTreeFromXMLFile(SWTConstants.DEFAULT_XML_FILE);
		assertEquals(1, toDoTree.getTree().getListeners(SWT.PaintItem).length);
	}
}
