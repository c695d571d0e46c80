/*
 * Loads and stores DOM documents as UTF-8 XML files in the app's private storage, reached through
 * MyApplication's static context, so the application must have been created first. Saving
 * serializes through toXml before touching the file. getStringFromDocument and NodeToString share
 * toXml and differ only in whether the XML declaration is written. Every failure is logged and
 * reported as null or false.
 */
package biz.drameza;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import biz.drameza.log.Log;

/**
 * Reads and writes XML documents in the app's private files.
 */
public final class XMLUtils {

	private static final String LOGTAG = "XMLUtils";

	private XMLUtils() {
	}

	/**
	 * Parses a file from the app's private files.
	 * @return the document, or null when the file is missing or cannot be parsed
	 */
	public static Document loadDocument(String fileName) {
		// try-with-resources closes the stream whether parsing succeeds or fails.
		try (InputStream in = MyApplication.getAppContext().openFileInput(fileName)) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			Log.e(LOGTAG, "Could not load " + fileName + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the document to a file in the app's private files.
	 * @return false if the document could not be written
	 */
	public static boolean saveDocument(Document doc, String fileName) {
		// Serializing before the file is opened matters because openFileOutput in MODE_PRIVATE
		// replaces the existing content, so a document that cannot be serialized leaves the old
		// file intact.
		String xml = getStringFromDocument(doc);
		if (xml == null) return false;
		try (FileOutputStream out = MyApplication.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
			// The bytes are encoded as UTF-8 to match the encoding that toXml names in the
			// declaration.
			out.write(xml.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			Log.e(LOGTAG, "Could not save " + fileName + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * @return the document as XML text with its declaration, or null if it cannot be serialized
	 */
	public static String getStringFromDocument(Document doc) {
		return toXml(doc, false);
	}

	/**
	 * @return the node as XML text without declaration, or null if it cannot be serialized
	 */
	public static String NodeToString(Node node) {
		return toXml(node, true);
	}

	private static String toXml(Node node, boolean omitDeclaration) {
		try {
			// A transformer built without a stylesheet copies the node unchanged, so only the
			// output properties shape the text.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
			StringWriter writer = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			Log.e(LOGTAG, "Could not serialize XML: " + e.getMessage());
			return null;
		}
	}
}
