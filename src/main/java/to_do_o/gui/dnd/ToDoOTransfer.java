package to_do_o.gui.dnd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import to_do_o.core.data.XMLCloneUtil;
import to_do_o.gui.tree.AbstractItem;

/**
 * Carries a tree item's XML element between drag source and drop target as UTF-8 XML bytes under
 * one registered native type name.
 */
public final class ToDoOTransfer extends ByteArrayTransfer {
	/* identifier for dnd operation type */
	private static final int TO_DO_O_TYPE_ID = registerType("ToDoOTransfer");

	private static ToDoOTransfer instance;

	/* private constructor for singleton pattern */
	private ToDoOTransfer() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static ToDoOTransfer getInstance() {
		if (instance == null) {
			instance = new ToDoOTransfer();
		}
		return instance;
	}

	protected final int[] getTypeIds() {
		return new int[] { TO_DO_O_TYPE_ID };
	}

	protected final String[] getTypeNames() {
		return new String[] { "ToDoOTransfer" };
	}

	/**
	 * On any failure this returns a plain new Object, never null, so drop code must check for an
	 * Element before using the result.
	 */
	@Override
	protected final Object nativeToJava(TransferData transferData) {
		if (transferData == null) {
			return new Object();
		}

		if (!isSupportedType(transferData)) {
			return new Object();
		}
		/*
		 * fetch data: in this method only the data without proper type is
		 * fetched
		 */
		byte[] rawData = (byte[]) super.nativeToJava(transferData);

		if ((rawData == null) || (rawData.length <= 0)) {
			return new Object();
		}
		/*
		 * processing: parsing of fetched data as xml to make the element out of
		 * it. Then return the element
		 */
		ByteArrayInputStream byteArrayInputStream;
		KXmlParser kXmlParser;
		Object transferedElement;
		Document sourceDocument;

		kXmlParser = new KXmlParser();

		byteArrayInputStream = new ByteArrayInputStream(rawData);

		/* skip the first byte */
		byteArrayInputStream.read();

		try {
			kXmlParser.setInput(byteArrayInputStream, "utf8");
			sourceDocument = new Document();
			sourceDocument.setEncoding("utf8");

			sourceDocument.parse(kXmlParser);

			/*
			 * the transferred element is the child at index 1 of the parsed
			 * document
			 */
			transferedElement = sourceDocument.getChild(1);

		} catch (Exception e) {
			// Malformed or truncated XML ends here and yields the placeholder object.
			e.printStackTrace();
			return new Object();
		}
		return transferedElement;
	}

	@Override
	protected final void javaToNative(Object object,
			TransferData transferData) {

		/*
		 * if object isn't an AbstractItem, there is nothing to transfer.
		 */
		if (!(object instanceof AbstractItem)) {
			return;
		}

		if (!isSupportedType(transferData)) {
			return;
		}

		AbstractItem abstractItem = (AbstractItem) object;

		/*
		 * Serialize a copy of the AbstractItems element as xml.
		 */

		Element elementToTransfer;

		KXmlSerializer kXmlSerializer;
		Document targetDocument;
		ByteArrayOutputStream byteArrayOutputStream;
		byte[] bytesToTransfer;

		elementToTransfer = abstractItem.getElement();

		targetDocument = new Document();
		// A clone is added so the item's own element keeps its parent in the source tree.
		targetDocument
				.addChild(Node.ELEMENT, XMLCloneUtil.cloneElement(elementToTransfer,
						targetDocument));

		targetDocument.setEncoding("utf8");

		kXmlSerializer = new KXmlSerializer();
		byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			kXmlSerializer.setOutput(byteArrayOutputStream, "utf8");

			targetDocument.write(kXmlSerializer);
			kXmlSerializer.flush();

			// Taken after the serializer flush so that buffered output is included.
			bytesToTransfer = byteArrayOutputStream.toByteArray();

			byteArrayOutputStream.flush();
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		/* pass data to superclass */
		super.javaToNative(bytesToTransfer, transferData);
	}

}
