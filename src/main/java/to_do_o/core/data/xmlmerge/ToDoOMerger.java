package to_do_o.core.data.xmlmerge;

import ch.elca.el4j.services.xmlmerge.AbstractXmlMergeException;
import ch.elca.el4j.services.xmlmerge.ConfigurationException;
import ch.elca.el4j.services.xmlmerge.XmlMerge;
import ch.elca.el4j.services.xmlmerge.config.ConfigurableXmlMerge;
import ch.elca.el4j.services.xmlmerge.config.PropertyXPathConfigurer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import to_do_o.core.config.SWTConstants;
import to_do_o.core.io.StreamUtil;

/**
 * This class calls the functionalities of the XmlMerger library and creates a configuration file to instruct
 * the library to use the own custom ToDoOMergeAction. The merge methods needs 2 normal InputStreams and
 * returns a ByteArrayInputStream. The final merged XML will be written to a file.
 * 
 */
public final class ToDoOMerger {

	/**
	 * Calls the XmlMerger library and merges 2 XML files together. The final merged XML will be written to
	 * the given output file.
	 * 
	 * @param first
	 *            The path to the first to-merge XML file.
	 * @param second
	 *            The path to the second to-merge XML file.
	 * @param outputFile
	 *            The path of the resultant XML file.
	 * @throws AbstractXmlMergeException
	 *             The library threw an exception with additional information
	 * @throws IOException
	 *             Raised while opening the XML files, writing to them or while creating the files.
	 */
	public static void merge(String first, String second, String outputFile) throws AbstractXmlMergeException,
		IOException {
		InputStream file1 = new FileInputStream(first);
		InputStream file2 = new FileInputStream(second);

		// definition for properties
		String properties = "xpath.path1=//*\n";
		properties += "matcher.path1=to_do_o.core.data.xmlmerge.ElementIdMatcher\n";
		properties += "action.path1=to_do_o.core.data.xmlmerge.ToDoOMergeAction\n";

		XmlMerge toDoOXmlMerge = null;
		ByteArrayInputStream mergedInputStream = null;
		try {
			PropertyXPathConfigurer pxc = new PropertyXPathConfigurer(properties);
			toDoOXmlMerge = new ConfigurableXmlMerge(pxc);
			// The cast requires ConfigurableXmlMerge to return a ByteArrayInputStream. The merge
			// order follows the array: first, then second.
			mergedInputStream = (ByteArrayInputStream) toDoOXmlMerge.merge(new InputStream[] {file1,
				file2 });

		} catch (ConfigurationException e) {
			e.printStackTrace();
		} finally {
			file1.close();
			file2.close();
		}
		// On a ByteArrayInputStream, available() is the full remaining length, so one read fills
		// the buffer.
		byte[] buffer = new byte[mergedInputStream.available()];
		mergedInputStream.read(buffer);

		// The text is decoded here and re-encoded below with the platform default charset. The
		// replacements below strip the breaks and indentation around tags, e.g. ">" + separator +
		// "  <b>" becomes "><b>". LINE_SEPARATOR is used as a regex pattern.
		String mergedFile = new String(buffer);
		// remove the line break between > and <
		mergedFile = mergedFile.replaceAll(">" + SWTConstants.LINE_SEPARATOR + "<", "><");
		// remove the line with white spaces till the symbol <
		mergedFile = mergedFile.replaceAll("" + SWTConstants.LINE_SEPARATOR + " *<", "<");
		// remove the line break and white spaces after >
		mergedFile = mergedFile.replaceAll(">" + SWTConstants.LINE_SEPARATOR + " *", ">");

		InputStream editedMergedInputStream = new ByteArrayInputStream(mergedFile.getBytes());
		StreamUtil.writeInputStreamToFile(editedMergedInputStream, outputFile);
	}
}
