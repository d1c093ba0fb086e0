package to_do_o.core.data.xmlmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

/**
 * Tests the merge of two to-do files through the XmlMerge configuration of ToDoOMerger.
 */
public class ToDoOMergerTest {

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mergesSharedItemsAndKeepsTheOthers() throws Exception {
		File first = write("first.xml", "<?xml version='1.0' encoding='utf8' ?><root max_id=\"6\"><to-do id=\"1\" color=\"red\" done=\"no\">Buy milk"
			+ "<note id=\"2\">fresh</note></to-do><to-do id=\"3\">Call Bob</to-do></root>");
		// Same id 1 as the first file but with another color, text and note, plus id 5 of its own.
		File second = write("second.xml", "<?xml version='1.0' encoding='utf8' ?><root max_id=\"5\"><to-do id=\"1\" color=\"green\">Buy oat milk"
			+ "<note id=\"4\">cold</note></to-do><to-do id=\"5\">Pay rent</to-do></root>");
		File output = new File(folder.getRoot(), "merged.xml");

		ToDoOMerger.merge(first.getPath(), second.getPath(), output.getPath());

		String merged = new String(Files.readAllBytes(output.toPath()), "UTF-8");
		// compact: no line break before the end of the document
		assertFalse(merged, merged.trim().contains("\n"));
		Element root = parse(output);
		// The inputs hold 6 and 5, and 6 is expected.
		assertEquals("6", root.getAttributeValue(null, "max_id"));
		// Three top-level items: the shared id 1, then id 3 from the first file and id 5 from the
		// second.
		assertEquals(3, root.getChildCount());

		Element shared = root.getElement(0);
		assertEquals("1", shared.getAttributeValue(null, "id"));
		assertEquals("green", shared.getAttributeValue(null, "color"));
		// Only the first file has done, so it stays even though the second file's color and text
		// win.
		assertEquals("no", shared.getAttributeValue(null, "done"));
		assertEquals("Buy oat milk", shared.getText(0));
		// Child 0 is the text node and children 1 and 2 are the notes, which is why getElement
		// starts at 1.
		assertEquals(3, shared.getChildCount());
		assertEquals("fresh", shared.getElement(1).getText(0));
		assertEquals("cold", shared.getElement(2).getText(0));

		assertEquals("Call Bob", root.getElement(1).getText(0));
		assertEquals("5", root.getElement(2).getAttributeValue(null, "id"));
		assertEquals("Pay rent", root.getElement(2).getText(0));
	}

	private File write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	private static Element parse(File file) throws Exception {
		KXmlParser parser = new KXmlParser();
		Document document = new Document();
		try (InputStream in = new FileInputStream(file)) {
			parser.setInput(in, "UTF-8");
			document.parse(parser);
		}
		return document.getRootElement();
	}
}
