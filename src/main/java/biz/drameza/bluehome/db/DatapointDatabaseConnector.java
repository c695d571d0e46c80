/*
 * Stores per-address datapoint settings (a DPT id and a sending flag) in the datapoints table, and
 * mirrors them to and from the app's XML config document. load reads every item under
 * /bluehome/addressinfo and upserts it into the table. saveNode builds a new addressinfo element
 * from all rows, puts it in place of the old one and saves the config. Unlike the other
 * connectors, it opens the shared helper's writable database directly and never goes through the
 * content provider, so no change notifications are sent.
 */
package biz.drameza.bluehome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biz.drameza.bluehome.config.Config;
import biz.drameza.log.Log;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatapointDatabaseConnector {

    /**
     * Fetched once in the constructor. Passing a null context makes DatabaseHelper use the
     * application context.
     */
    private SQLiteDatabase db;
    private static String LOGTAG = DatapointDatabaseConnector.class.getSimpleName();

    /**
     * The XML layout is bluehome > addressinfo > item elements, each with ga, dpt and sending
     * attributes.
     */
    public static final String TAG = "item";
    public static final String TAG_ALL = "addressinfo";

    private static final String ATTR_ADDRESS = "ga";
    private static final String ATTR_DPT = "dpt";
    private static final String ATTR_SENDING = "sending";




    public DatapointDatabaseConnector() {

        super();
        db = DatabaseHelper.getInstance(null).getWritableDatabase();

    }

    /**
     * replace is an INSERT OR REPLACE. Because address is the primary key, calling it twice for
     * "1/2/3" leaves one row holding the second call's values.
     */
    public void replaceAddress(String address, String DPTId, int sending) {
        Log.i(LOGTAG, "Inserting item: |"+address+"|"+DPTId+"|"+sending+"|");
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.colAddress, address);
        values.put(DatabaseHelper.colDPT, DPTId);
        values.put(DatabaseHelper.colSending, sending);
        db.replace(DatabaseHelper.datapointsTable, null, values);
    }

    public AddressInfo getAddressInfo(String address) {
        String[] columns = DatabaseHelper.getDatapointColumns();
        // The address is bound as a parameter. At most one row can match because address is the
        // primary key.
        Cursor cursor = db.query(DatabaseHelper.datapointsTable, columns, DatabaseHelper.colAddress+"=?", new String[] {address}, null, null, null);

        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            String DPTId = cursor.getString(cursor.getColumnIndex(DatabaseHelper.colDPT));
            int sending = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.colSending));
            cursor.close();
            return new AddressInfo(DPTId,sending);
        } else {
            cursor.close();
            // null means the address has no stored settings.
            return null;
        }
    }


    public boolean removeItem(String address) {
        // Delete old item
        Log.i(LOGTAG, "Item removed from database: "+address);
        // Returns true only when a row existed for the address, though the log line above is
        // written either way.
        return db.delete(DatabaseHelper.datapointsTable, DatabaseHelper.colAddress+"=?", new String[] {address}) > 0;


    }


    public void saveNode() {
        // Elements are created from the config document itself so that they can later be inserted
        // into it.
        Element addressinfoTag = Config.getConfigDocument().createElement(TAG_ALL);

        String[] columns = DatabaseHelper.getDatapointColumns();
        Cursor cursor = db.query(DatabaseHelper.datapointsTable, columns, null, null, null, null, null);

        while (cursor.moveToNext()) {
            String address = cursor.getString(cursor.getColumnIndex(DatabaseHelper.colAddress));
            String DPTId = cursor.getString(cursor.getColumnIndex(DatabaseHelper.colDPT));
            // The flag is written as a decimal string, e.g. 1 becomes "1", which load reads back
            // with Integer.decode.
            String sending = "" + cursor.getInt(cursor.getColumnIndex(DatabaseHelper.colSending));
            Element item = Config.getConfigDocument().createElement(TAG);
            item.setAttribute(ATTR_ADDRESS, address);
            item.setAttribute(ATTR_DPT, DPTId);
            item.setAttribute(ATTR_SENDING, sending);
            addressinfoTag.appendChild(item);
        }

        cursor.close();

        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            // Returns the first addressinfo element in document order, or null if there is none.
            // Replacing it whole means that rows no longer in the table also disappear from the
            // XML.
            Node lastNode = (Node) xpath.evaluate("/bluehome/" + TAG_ALL, Config.getConfigDocument(),
                    XPathConstants.NODE);

            // The document's root element is expected to be named bluehome. The new addressinfo
            // element is appended there when none exists yet.
            Node root = (Node) xpath.evaluate("/bluehome", Config.getConfigDocument(),
                    XPathConstants.NODE);

            if (lastNode != null) {
                root.replaceChild(addressinfoTag, lastNode);
            } else {
                root.appendChild(addressinfoTag);
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        // Writes the modified document out, so the XML holds exactly the table contents at this
        // moment.
        Config.saveConfig();
    }

    /**
     * Existing rows are not cleared first, so addresses present in the table but absent from the
     * XML are kept after loading.
     */
    public void load() {
        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            NodeList tempNodes = (NodeList) xpath.evaluate("/bluehome/"+TAG_ALL+"/"+TAG, Config.getConfigDocument(),
                    XPathConstants.NODESET);

            // Only one set of addressinfo will be configured so far
            for (int i = 0; i < tempNodes.getLength(); i++) {
                Node itemNode = tempNodes.item(i);


                String address = itemNode.getAttributes().getNamedItem(ATTR_ADDRESS).getNodeValue();
                String dpt = itemNode.getAttributes().getNamedItem(ATTR_DPT).getNodeValue();

                // sending stays 0 when the attribute is missing or Integer.decode rejects the
                // text. decode also accepts hex forms such as "0x1" and "#1".
                int sending = 0;
                Node sendingNode = itemNode.getAttributes().getNamedItem(ATTR_SENDING);
                try {
                    if (sendingNode != null) sending = Integer.decode(sendingNode.getNodeValue());
                } catch (NumberFormatException e) {

                }

                // Each item goes through replaceAddress, so a duplicate ga in the XML ends with
                // the last item's values.
                replaceAddress(address,dpt,sending);
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

    }

    /**
     * Read-only result of getAddressInfo, holding the DPT id and the sending flag of one address.
     */
    public static class AddressInfo {
        String mDptId;
        int mSending;

        public AddressInfo(String dptId, int sending) {
            mDptId = dptId;
            mSending = sending;
        }

        public String getDptId() {
            return mDptId;
        }

        public int getSending() {
            return mSending;
        }
    }

}
