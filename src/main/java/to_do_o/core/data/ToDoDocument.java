package to_do_o.core.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import to_do_o.core.io.FileNotFoundException;

/**
 * This class provides additional features
 * used to load and store an XML file to/from a file system or a record store.
 * It is designed as an extension to {@link org.kxml2.kdom.Document}.
 * The tree structure is stored using XML.
 * It uses {@link org.kxml2} together with the Java ME file connection and record store APIs.
 * @see org.kxml2.kdom.Document
 */
public class ToDoDocument extends Document {
	/**
	 * The root element of the document
	 */
	protected Element root;
	
	public ToDoDocument(){
		super();
		// The same encoding name is used for both parsing and serializing.
		this.setEncoding("utf8");
	}
	
	/**
	 * @return Returns the root element's number of child nodes.
	 */
	public final int getEntryCount() {
		// A null root before anything is loaded makes getRootElement attach a fresh empty root.
		if (root == null)
			this.getRootElement();
		return root.getChildCount();
	}
	
	/**
	 * Returns the root element of this document.
	 * If the document has no children, creates a root element with max_id 0 and attaches it to this document.
	 * @return the root element
	 */
	public Element getRootElement(){
		// This returns the cached field, which stays null if the document has children but was
		// never loaded through loadFromInputStream.
		if(getChildCount() > 0){
			return root;
		} else {
			this.root = createElement("", "root");
			this.root.setAttribute("", "max_id", "0");
			this.addChild(Node.ELEMENT, root);
			return root;
		}
	}
	
	/**
	 * Returns the highest element identifier, stored in the root's max_id attribute.
	 * @return the largest identifier known in the document or -1 if the root has no max_id attribute
	 */
	public final int getMaxId(){
		// A non-numeric max_id makes parseInt throw NumberFormatException.
		String val = this.root.getAttributeValue("","max_id");
		if(val != null)
			return Integer.parseInt(val);
		else 
			return -1;
	}

	/**
	 * Returns max_id as string
	 * @return max_id
	 */
	public final String getMaxIdString(){
		return String.valueOf(getMaxId());
	}
	
	/**
	 * Assures last generated ID is not reassigned by incrementing the
	 * counter.
	 */
	public final void incrementMaxId() {
		// A missing attribute restarts the counter at 1, so the first id assigned is 1.
		int maxId = 1;
		String val = this.root.getAttributeValue("","max_id");
		if(val != null)
			maxId = Integer.parseInt(val) + 1;
		
		root.setAttribute("", "max_id", String.valueOf(maxId));
		
	}
	
	/**
	 * Attempts to load the document from an XML file.
	 * Complete path has to be specified as input parameter.
	 * @param filePath the file connection URL of the file
	 * @throws FileNotFoundException is thrown if the file does not exist
	 */
	public void loadFromFile(String filePath) throws FileNotFoundException{
		
		try{
			FileConnection fconn = (FileConnection) Connector.open(filePath, Connector.READ);
			if (fconn.exists()) {
				InputStream in = fconn.openInputStream();
				loadFromInputStream(in);
				in.close();
				fconn.close();
				
				// We were not able to get max Id
				if (this.getMaxId() < 0) {
					this.recursivelyCreateIds(root);
					this.saveToFile(filePath);
				}
			} else {
				fconn.close();
				throw new FileNotFoundException("File " + filePath + " not found!");
			}
		} catch (IOException e) {
			// Java ME's FileNotFoundException type is unrelated to this one, so only project
			// exceptions are rethrown here.
			if(e instanceof FileNotFoundException)
				throw new FileNotFoundException(e.getMessage());
			else e.printStackTrace();
		}
	}
	
	/**
	 * Parse errors are only printed; root is still taken from whatever the parser built.
	 */
	protected final void loadFromInputStream(InputStream in) throws IOException {
		XmlPullParser parser = new KXmlParser();
		try {
			parser.setInput(in, "utf8");
			this.parse(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		this.root = super.getRootElement();
	}
	
	/**
	 * Attempts to load the document from the device record store.
	 */
	public void loadFromRecordStore(){
		try {
			// Only the first record is read; the store is created if it does not exist.
			RecordStore rs = RecordStore.openRecordStore("To-Do_XML", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				byte [] raw = re.nextRecord();
				ByteArrayInputStream in = new ByteArrayInputStream(raw);
				org.xmlpull.v1.XmlPullParser parser = new org.kxml2.io.KXmlParser();
				try {
					parser.setInput(in, "utf8");
					this.parse(parser);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				this.root = super.getRootElement();
				in.close();
			}
			re.destroy();
			rs.closeRecordStore();
			
			// We were not able to get max Id
			if (this.getMaxId() < 0) {
				this.recursivelyCreateIds(root);
				this.saveToRecordStore();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Parents are numbered before their children, and max_id ends at the number of elements
	 * assigned.
	 */
	protected final void recursivelyCreateIds(Element element) {
		
		for (int i = 0; i < element.getChildCount(); i++) {
			Object node = element.getChild(i);
			
			if (node instanceof Element) {
				Element el = (Element)node;
				
				incrementMaxId();
				el.setAttribute("", "id", String.valueOf(this.getMaxId()));
				
				this.recursivelyCreateIds(el);
			}
		}
	
	}
	
	/**
	 * Attempts to save the document to an XML file.
	 * Complete path has to be specified as input parameter.
	 * @param filePath the file connection URL of the file
	 * @throws IOException is thrown if an error appeared at file saving
	 */
	public void saveToFile(String filePath) throws IOException{
		// An existing file is truncated to zero length first, so a shorter document leaves no old
		// bytes at the end.
		FileConnection fconn = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
		if (!fconn.exists()) 
			fconn.create();  
		else 
			fconn.truncate(0);
		OutputStream out = fconn.openOutputStream();
		this.saveToOutputStream(out);
		out.close();
		fconn.close();
	}
	
	protected final void saveToOutputStream(OutputStream out) throws IOException {
		org.xmlpull.v1.XmlSerializer serializer = new org.kxml2.io.KXmlSerializer();
		serializer.setOutput(out, "utf8");
		this.write(serializer);
		serializer.flush();
		out.flush();
	}
	
	public void saveToRecordStore(){
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		org.xmlpull.v1.XmlSerializer serializer = new org.kxml2.io.KXmlSerializer();
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("To-Do_XML", true);
			
			serializer.setOutput(byteOut, "utf8");
			this.write(serializer);
			serializer.flush();
			// Only one record is deleted before adding, which keeps the store at a single record
			// when it started with one or none.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if(re.hasNextElement()){
				rs.deleteRecord(re.nextRecordId());
			}
			re.destroy();
			
			// Closing the store after adding is needed for the write to be committed.
			rs.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
			rs.closeRecordStore();
			byteOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
