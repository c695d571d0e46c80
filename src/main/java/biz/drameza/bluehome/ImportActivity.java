/*
 * Lets the user check and confirm a configuration file opened through an incoming data URI before
 * it replaces the current one. On creation the URI's content is copied into the private temporary
 * file Config.IMPORT_FILE, parsed, and, if its root element is bluehome, the numbers of rooms,
 * pages, devices and datapoints are shown. Confirming copies that same temporary file over
 * Config.CONFIG_FILE and reloads the shared collections; cancelling leaves the configuration
 * untouched. Either button ends this activity and starts another one with FLAG_ACTIVITY_CLEAR_TOP.
 */
package biz.drameza.bluehome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.Utils;
import biz.drameza.XMLUtils;
import biz.drameza.bluehome.automaton.Task;
import biz.drameza.bluehome.automaton.TaskAction;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.datapoint.DatapointCollection;
import biz.drameza.bluehome.db.DatapointDatabaseConnector;
import biz.drameza.bluehome.model.RoomCollection;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Displays number of objects found in new configuration file, allows
 * user to confirm or cancel import.
 * 
 *
 */
public class ImportActivity extends Activity {
	/**
	 * Counters for the four object kinds; they are set only when checkData finds a valid bluehome
	 * document, otherwise they keep the text from the layout.
	 */
	private TextView tvRooms;
	private TextView tvPages;
	private TextView tvDevices;
	private TextView tvDatapoints;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		Config.checkLiteMode();
		
  		// Large screens get sensor landscape, all others sensor portrait, the same choice
  		// SplashActivity makes.
  		if (getResources().getBoolean(R.bool.large_screen)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	    
	    setContentView(R.layout.activity_import);
	    
	    tvRooms = (TextView) findViewById(R.id.txtRooms);
	    tvPages = (TextView) findViewById(R.id.txtPages);
	    tvDevices = (TextView) findViewById(R.id.txtDevices);
	    tvDatapoints = (TextView) findViewById(R.id.txtDatapoints);
	    Button btnCancel = (Button) findViewById(R.id.btn_cancel);
	    // Cancel returns to BlueHomeActivity; FLAG_ACTIVITY_CLEAR_TOP clears activities above an
	    // existing instance of it in the task, and the temporary file is left as it is.
	    btnCancel.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            Intent myIntent = new Intent(ImportActivity.this, BlueHomeActivity.class);
	    	    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            ImportActivity.this.startActivity(myIntent);
	            finish(); 
	        }
	    });  
	    
	    Button btnImport = (Button) findViewById(R.id.btn_replace);
	    // In lite mode the copy is skipped and only a toast is shown, but both paths restart at
	    // SplashActivity, so startup runs again on whatever configuration is now stored.
	    btnImport.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if (!Config.inLiteMode()) {
	        		importData(getIntent().getData());
	        	} else {
	        		Toast.makeText(ImportActivity.this, R.string.import_not_supported, 
	        				Toast.LENGTH_LONG).show();
	        					
	        	}
	            Intent myIntent = new Intent(ImportActivity.this, SplashActivity.class);
	    	    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            ImportActivity.this.startActivity(myIntent);
	            finish(); 
	        }
	    }); 

	    // Without a data URI nothing is checked, the counters keep their layout values and there
	    // is nothing to import.
	    Uri uri = getIntent().getData();
	    if (uri != null) {
	    	try {
	    		checkData(uri);
	    	} catch(Exception e){
	    		e.printStackTrace();
	    		finish();
	    		return;
	    	}
	    } else {
	    	btnImport.setEnabled(false);
	    }
	    
	}

	/**
	 * Copies the URI content to the temporary file, loads it as a DOM document and fills the
	 * counters; if the content resolver returns no stream the method returns without changing
	 * anything.
	 */
	private void checkData(Uri uri) {
		uri.getScheme();
		try {
			InputStream inputStream = getContentResolver().openInputStream(uri);
			if (inputStream == null)
				return;
			Context context = MyApplication.getAppContext();
			try {
				// write input stream to temp file
				FileOutputStream outputStream = context.openFileOutput(Config.IMPORT_FILE, Context.MODE_PRIVATE);
				// The copy comes first because XMLUtils loads the document by file name, and
				// importData later reads this same file, so the counts shown match the bytes
				// imported.
				Utils.copyStream(inputStream, outputStream );

				Document tempDocument = XMLUtils.loadDocument(Config.IMPORT_FILE);
				// The null check runs first, so isBlueHomeConfig never gets a null document; a
				// rejected file disables the import button and leaves the counters unchanged.
				if (tempDocument == null || !isBlueHomeConfig(tempDocument)) {
					((Button) findViewById(R.id.btn_replace)).setEnabled(false);
					Toast.makeText(MyApplication.getAppContext(), 
							R.string.not_a_valid_bluehome_configuration_file, Toast.LENGTH_SHORT).show();
				} else {
					tvRooms.setText("" + nrRooms(tempDocument));
					tvPages.setText("" + nrPages(tempDocument));
					tvDevices.setText("" + nrDevices(tempDocument));
					tvDatapoints.setText("" + nrDatapoints(tempDocument));
				}
			} catch (FileNotFoundException e) {
				// Only a failure to create the temporary file ends up here; the counters keep
				// their layout values.
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Any other failure, including an XPath error from the counts or a URI that cannot be
			// opened, closes the activity without importing.
			e.printStackTrace();
			finish();
			return;
		}
	}

	/**
	 * Overwrites Config.CONFIG_FILE with the temporary file and then refreshes the config
	 * document, rooms, datapoints, the datapoint database, tasks and task actions, all after the
	 * copy is done; if the temporary file is missing, nothing is copied or reloaded.
	 */
	private void importData(Uri uri) {
		Context mContext = MyApplication.getAppContext();

		try {
			FileInputStream inputStream = mContext.openFileInput(Config.IMPORT_FILE);
			FileOutputStream outputStream = mContext.openFileOutput(Config.CONFIG_FILE, Context.MODE_PRIVATE);
			Utils.copyStream(inputStream, outputStream );

			
			// refresh data
			Config.reloadConfigDocument();
			RoomCollection.getCollection().clear();
			DatapointCollection.reloadCollection();
			DatapointDatabaseConnector connector = new DatapointDatabaseConnector();
			connector.load();
			Task.importFromConfig();
			TaskAction.importFromConfig();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * XML parsing
	 */

	private boolean isBlueHomeConfig(Document document) throws XPathExpressionException {
        // Returns true only when the root element is named bluehome: a file starting with
        // <bluehome> yields one node and passes, while one starting with <config> yields none and
        // fails.
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        NodeList rootNodes = (NodeList) xpath.evaluate("/bluehome", document, XPathConstants.NODESET);
        if (rootNodes.getLength() > 0)
        	return true;
        return false;
	}

	/**
	 * Each count uses an absolute path, so only direct children are counted; two <room> elements
	 * under /bluehome/rooms give 2, and rooms placed anywhere else give 0.
	 */
	private int nrRooms(Document document) throws XPathExpressionException {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        return ((NodeList) xpath.evaluate("/bluehome/rooms/room", document, 
                XPathConstants.NODESET)).getLength();
	}

	private int nrPages(Document document) throws XPathExpressionException {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        return ((NodeList) xpath.evaluate("/bluehome/pages/page", document, 
                XPathConstants.NODESET)).getLength();
	}
	
	/**
	 * Devices are counted as control elements under /bluehome/controls.
	 */
	private int nrDevices(Document document) throws XPathExpressionException {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        return ((NodeList) xpath.evaluate("/bluehome/controls/control", document, 
                XPathConstants.NODESET)).getLength();
	}

	private int nrDatapoints(Document document) throws XPathExpressionException {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        return ((NodeList) xpath.evaluate("/bluehome/datapoints/datapoint", document, 
                XPathConstants.NODESET)).getLength();
	}

}
