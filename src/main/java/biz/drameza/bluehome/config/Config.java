/*
 * Holds app-wide configuration as static state: a DOM document parsed from a private XML file,
 * plus SharedPreferences values for the gateway, device, mode and display options. checkLiteMode
 * picks config_lite.xml or config.xml from the unlocker package's presence and signature, then
 * clears the cached document. getConfigDocument then loads the chosen file lazily or falls back to
 * the bundled default resource. Callers edit that shared document in place and call saveConfig,
 * which stamps the version element before writing configFile. Export calls the saveNode methods of
 * the datapoint connector, Task and TaskAction, saves, copies the file and shares it through a
 * FileProvider URI.
 */
package biz.drameza.bluehome.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.Utils;
import biz.drameza.XMLUtils;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.Task;
import biz.drameza.bluehome.automaton.TaskAction;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.bluehome.db.DatapointDatabaseConnector;
import biz.drameza.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tuwien.auto.calimero.knxnetip.KNXnetIPConnection;

public class Config {
	// --- Globals ---
	private static boolean initialized = false;
	
	public static final String CONFIG_FILE = "config.xml";
	public static final String CONFIG_LITE_FILE = "config_lite.xml";
	public static final int MAX_LITE_SIZE = 3;

	/**
	 * Starts as the lite file and is switched only by checkLiteMode; every load, save and export
	 * uses whatever name it holds at that moment.
	 */
	public static String configFile = CONFIG_LITE_FILE;
	
	public static final String IMPORT_FILE = "import.xml";
	
	public static final String EXPORT_FILE = "bluehome_setup_export.bse";
	
	/**
	 * Cached parsed config shared by all callers; null means the next getConfigDocument parses
	 * configFile again.
	 */
	private static Document mDocument;

	private static final String TAG_VERSION = "version";
	/**
	 * saveConfig writes this into /bluehome/version; getConfigVersion reads 0 when the element is
	 * missing, which ConfigUpgrader treats as older than 2.
	 */
	private static final int CONFIG_VERSION = 2;
	
	// Editions of the app
	public static enum mode { LITE, FULL };
	
	private final static String LOGTAG = "config";
	
	// Sub categories within preference.
	private static final String PREFERENCE_PORT = "ipgateway.port";
	private static final String PREFERENCE_IP_ADDRESS = "ipgateway.ipaddress";
	private static final String PREFERENCE_OFFLINE = "ipgateway.demo";
	
	private static final String PREFERENCES_IP_GATEWAY = "ipgateway";
	private static final String PREFERENCES_IP_DEVICE = "ipdevice";

	private static final String PREFERENCES_VARIOUS = "various";
	private static final String PREFERENCES_SHOW_HIDE_FAVORITES = "various.showhidefavorites";
	// last stored version code
	private static final String PREFERENCES_PREVIOUS_VERSION = "various.previousversion";
	
	private static final String PREFERENCES_MODE = "mode";
	private static final String PREFERENCE_LAST_MODE = "mode.last";

	private static String versionName;
	/**
	 * Changes only in checkLiteMode.
	 */
	private static boolean inLiteMode = true;
	
	/**
	 * Later calls return at once until setInitialized(false) clears the flag.
	 */
	public static void init(){
		// --- should only be called once ---
		if(initialized) return;

		// Must run before the reload, because it sets the configFile that the reload reads.
		checkLiteMode();
		reloadConfigDocument();
		initialized = true;
		
		Log.e("CONFIG", "Initialization code called");
	}
	
	public static void setInitialized(boolean initialized){
		Config.initialized = initialized;
	}
	
	public static Document getConfigDocument(){
		// The cached document is returned without checking that it came from the current
		// configFile; checkLiteMode and reloadConfigDocument clear the cache to force a switch.
		if(mDocument != null) return mDocument;
		mDocument = XMLUtils.loadDocument(configFile);
		if(mDocument == null){
			// Used when the file is absent or unreadable; this default stays in memory until
			// saveConfig writes it to configFile, and it is null if parsing the resource fails.
			mDocument = getDefaultConfig();
			Log.i(LOGTAG, "Loaded default config file. Could not load: " + configFile);
		}else{
			Log.i(LOGTAG, "Loaded config file: " + configFile);
		}
		
		return mDocument;
	}
	
	public static int getConfigVersion(){
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xp = xpf.newXPath();
		try {
			Node node = (Node) xp.evaluate("/bluehome/version", getConfigDocument(), XPathConstants.NODE);
			// Reads the text child of the version element; a missing element, an empty element or
			// non-numeric text throws, and the method returns 0.
			return Integer.valueOf(node.getFirstChild().getNodeValue());
		} catch (Exception e) {
			return 0; //assume old version
		}
		
	}
	
	public static void reloadConfigDocument(){
		// Clearing first forces a fresh parse of configFile, which drops any unsaved in-memory
		// edits.
		mDocument = null;
		getConfigDocument();
	}
	
	public static boolean saveConfig(){
		Log.i(LOGTAG, "Saved config.");
		
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xp = xpf.newXPath();
		try {
			Node node = (Node) xp.evaluate("/bluehome/version", getConfigDocument(), XPathConstants.NODE);
			// Overwrites the existing version text with CONFIG_VERSION.
			node.getFirstChild().setNodeValue(Integer.toString(CONFIG_VERSION));
		} catch (Exception e) {
			//doesn't exist yet.
			Element elem = getConfigDocument().createElement(TAG_VERSION);
			elem.appendChild(
					getConfigDocument()
						.createTextNode(Integer.toString(CONFIG_VERSION)));
			getConfigDocument()
				.getDocumentElement()
					.insertBefore(elem, getConfigDocument().getDocumentElement().getFirstChild());
		}
		
		// mDocument is non-null here unless the default config also failed to parse, because the
		// getConfigDocument calls above load it.
		return XMLUtils.saveDocument(mDocument, configFile); //returns false if write fails
	}

	// in case the configuration file was copied from another device without lite mode, 
	// we cannot allow all the controls to be loaded.
	public static void sanitizeLiteConfig(){
		// With more than three loaded controls the lite file is deleted and the document reloaded;
		// when configFile is the lite file, that reload falls back to the bundled default.
		if (ControlCollection.getControlCount() > 3){
			Log.e(LOGTAG,"Config file contains to many devices for Lite mode! Deleting.");
			deleteLiteConfigFile();
			reloadConfigDocument();
		}
	}
	
	// Copies the lite config to the standard location.
	public static void copyLiteConfig(){
		boolean makeCopy = true;
		Context mContext = MyApplication.getAppContext();
		
		try {
			// This only probes whether config.xml exists; when it does, no copy is made, so an
			// existing full config is never overwritten.
			mContext.openFileInput(CONFIG_FILE);
			makeCopy = false;
		} catch (FileNotFoundException e) {
			// no existing configuration. that's ok
		}
		
		if (makeCopy) {
			Log.i(LOGTAG,"Copied lite config to final config file.");
			try {
				// The lite input is opened before the output, so a missing lite file throws before
				// config.xml is created and is only logged.
				Utils.copyStream(
						mContext.openFileInput(CONFIG_LITE_FILE), mContext.openFileOutput(CONFIG_FILE, Context.MODE_PRIVATE));
			} catch (FileNotFoundException e) {
				Log.i(LOGTAG,"No lite config file to copy...");
			}
			// Reloads so the cache reflects the current contents of configFile.
			reloadConfigDocument();
		}
	}

	private static void deleteLiteConfigFile(){
		MyApplication.getAppContext().deleteFile(CONFIG_LITE_FILE);
	}
	
	public static void cleanDatapoints(){
		int remove_cnt = 0;
		// A datapoint is kept only if some control in ControlCollection still uses its uid.
		List<String> allUsedDatapointUIDs = ControlCollection.getUsedDatapointUIDs();
		try {
			// The parent node is fetched so that unused datapoint elements can be removed from it.
			Node datapoints = (Node) XPathFactory.newInstance().newXPath().evaluate("/bluehome/datapoints", Config.getConfigDocument(), XPathConstants.NODE);
			NodeList datapointNodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate("/bluehome/datapoints/datapoint", Config.getConfigDocument(), XPathConstants.NODESET);
			for(int i=0;i<datapointNodes.getLength();i++){
				Node datapoint = datapointNodes.item(i);
				// Every datapoint element must carry a uid attribute, because getNamedItem returns
				// null when it is absent.
				String uid = datapoint.getAttributes().getNamedItem("uid").getNodeValue();
				if(!allUsedDatapointUIDs.contains(uid)){
					datapoints.removeChild(datapoint);
					Log.i(LOGTAG, "removed datapoint: " + uid);
					remove_cnt++;
				}
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		// Saves only when something was removed, so an unchanged document is not rewritten.
		if(remove_cnt > 0) saveConfig();
	}
	
	public static void upgradeConfig(){
		// doUpgrade edits the shared document in place and reports whether anything changed;
		// saving then also stamps version 2, so the next check skips the upgrade.
		if(ConfigUpgrader.doUpgrade()){
			saveConfig();
		}
	}
	
	private static Uri prepareExport(){
		DatapointDatabaseConnector ddb = new DatapointDatabaseConnector();
		// The three saveNode calls run before saveConfig, which then writes the document to
		// configFile.
		ddb.saveNode();
		
		Task.saveNode();
		TaskAction.saveNode();
		
		//make sure the file is stored on the filesystem
		saveConfig();
		
		Context mContext = MyApplication.getAppContext();
		FileOutputStream foutstream;
		File outfile = null;
		try {
			// Written under EXPORT_FILE in the app's files directory, replacing any earlier
			// export.
			outfile = new File(mContext.getFilesDir(), EXPORT_FILE);
			foutstream = new FileOutputStream(outfile);
		} catch (FileNotFoundException e) {
			return null;
		}
		try {
			FileInputStream instream = mContext.openFileInput(configFile);
			
			// now copy contents to outputstream...
			if(Utils.copyStream(instream, foutstream)){
				foutstream.close();
				outfile.setReadable(true, false);
				
				// The authority must match the FileProvider authority the app declares; the
				// content URI it returns is what the receiving app reads.
				Uri file = FileProvider.getUriForFile(
						MyApplication.getAppContext(),
		                "biz.drameza.bluehome.fileprovider",
		                outfile);
				
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return null;
	}
	
	/**
	 * Uses intent to send the configuration file.
	 */
	public static void shareConfig(Activity mActivity){
		//is it supported?
		if(Config.inLiteMode()){
			// In lite mode only a toast is shown and no export file is written.
			Toast.makeText(MyApplication.getAppContext(), R.string.export_not_supported, Toast.LENGTH_SHORT).show();
		}else{
			Intent emailIntent = new Intent();
			emailIntent.setAction(Intent.ACTION_SEND);
			Uri uri = prepareExport();
			// Null covers a failed open, copy or write in prepareExport.
			if(uri == null){
				Toast.makeText(MyApplication.getAppContext(), R.string.could_not_store_temporary_configuration_file, Toast.LENGTH_SHORT).show();
			}else{
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				emailIntent.putExtra(Intent.EXTRA_TEXT,
						MyApplication.getAppContext().getString(R.string.bluehome_export_mail_body));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
						MyApplication.getAppContext().getString(R.string.bluehome_export_mail_subject));
				// Receiving apps are matched on this custom MIME type.
				emailIntent.setType("application/bse");
				
		        try {
		            // importantly it is ACTION_SEND (singular) rather than the ACTION_SEND_MULTIPLE
		            mActivity.startActivity(emailIntent);
		        } catch (Exception ex){
		        	// startActivity throws when no installed app handles the intent, and this is
		        	// turned into a toast.
		        	ex.printStackTrace();
		        	Toast.makeText(MyApplication.getAppContext(), R.string.no_app_installed_that_can_send_messages, Toast.LENGTH_SHORT).show();
		        }
			}
		}	
    }
	
	public static void echoDoc(){
        Log.i(LOGTAG, XMLUtils.getStringFromDocument(mDocument));
	}
	
	public static String getConfigString(){
		// Both this and echoDoc read mDocument directly without loading it, so they see null
		// before the first getConfigDocument call.
		return XMLUtils.getStringFromDocument(mDocument);
	}
	
	/**
	 * Parses the raw default_config resource; any parser, parse or read error is printed and null
	 * is returned.
	 */
	private static Document getDefaultConfig(){
		InputStream is = 
				MyApplication.getAppContext().getResources().openRawResource(R.raw.default_config);
	    
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		
		try {
	        DocumentBuilder builder;
	        builder = domFactory.newDocumentBuilder();
	        return builder.parse(is);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	    return null;
	}
	// --------------------------------------------------------------------------------------------
	// --- IP Gateway Properties ---
	// --------------------------------------------------------------------------------------------
	public static String getIPGatewayAddress() {
		return MyApplication.getAppContext().getSharedPreferences(PREFERENCES_IP_GATEWAY, Context.MODE_PRIVATE).getString(PREFERENCE_IP_ADDRESS, new String(""));
	}
	
	public static void setIPGatewayAddress(String address) {
		// commit writes synchronously and returns only once the value is stored.
		MyApplication.getAppContext().getSharedPreferences(PREFERENCES_IP_GATEWAY, Context.MODE_PRIVATE).edit().putString(PREFERENCE_IP_ADDRESS, address).commit();
	}
	
	// --------------------------------------------------------------------------------------------
	public static int getIPGatewayPort() {
		// The KNXnet/IP default port is used when none has been stored.
		return MyApplication.getAppContext().getSharedPreferences(PREFERENCES_IP_GATEWAY, Context.MODE_PRIVATE).getInt(PREFERENCE_PORT, KNXnetIPConnection.DEFAULT_PORT);
	}

	public static void setIPGatewayPort(int port) {
		MyApplication.getAppContext().getSharedPreferences(PREFERENCES_IP_GATEWAY, Context.MODE_PRIVATE).edit().putInt(PREFERENCE_PORT, port).commit();
	}
	
	/**
	 * Bluehome device address.
	 */
	// --------------------------------------------------------------------------------------------
	public static String getDeviceAddress() {
		// Uses the same key name as the gateway address but a separate preferences file, ipdevice,
		// so the two addresses stay apart.
		return MyApplication.getAppContext().getSharedPreferences(PREFERENCES_IP_DEVICE, Context.MODE_PRIVATE).getString(PREFERENCE_IP_ADDRESS, new String(""));
	}
	
	public static void setDeviceAddress(String address) {
		MyApplication.getAppContext().getSharedPreferences(PREFERENCES_IP_DEVICE, Context.MODE_PRIVATE).edit().putString(PREFERENCE_IP_ADDRESS, address).commit();
	}
	// --------------------------------------------------------------------------------------------
	public static mode getLastMode() {
		// Defaults to LITE's ordinal, 0; the stored int indexes mode.values(), so only 0 or 1, as
		// written by setLastMode, are valid.
		int ordinal = MyApplication.getAppContext().getSharedPreferences(PREFERENCES_MODE, Context.MODE_PRIVATE).getInt(PREFERENCE_LAST_MODE, mode.LITE.ordinal());
		return mode.values()[ordinal];
	}

	public static void setLastMode(){
		// Records the mode found by the most recent checkLiteMode call.
		int ordinal =  inLiteMode()?mode.LITE.ordinal():mode.FULL.ordinal();
		MyApplication.getAppContext().getSharedPreferences(PREFERENCES_MODE, Context.MODE_PRIVATE).edit().putInt(PREFERENCE_LAST_MODE, ordinal).commit();
	}
	
	public static boolean checkIPGatewayInOfflineMode(){
		return MyApplication.getAppContext().getSharedPreferences(PREFERENCE_IP_ADDRESS, Context.MODE_PRIVATE).getBoolean(PREFERENCE_OFFLINE, false);
	}
	
	public static void setIPGatewayInOfflineMode(boolean flag){
		MyApplication.getAppContext().getSharedPreferences(PREFERENCE_IP_ADDRESS, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_OFFLINE, flag).commit();
	}
	
	// --------------------------------------------------------------------------------------------
	public static boolean getShowHideFavorites() {
		return MyApplication.getAppContext().getSharedPreferences(
				PREFERENCES_VARIOUS, Context.MODE_PRIVATE).getBoolean(
				PREFERENCES_SHOW_HIDE_FAVORITES, false);
	}

	public static void setShowHideFavorites(boolean r) {
		MyApplication.getAppContext().getSharedPreferences(PREFERENCES_VARIOUS, Context.MODE_PRIVATE).edit()
				.putBoolean(PREFERENCES_SHOW_HIDE_FAVORITES, r).commit();
	}

	public static void toggleShowHideFavorites() {
		// Reads, inverts and writes back the flag, so false becomes true.
		setShowHideFavorites(!getShowHideFavorites());
	}

	// --------------------------------------------------------------------------------------------
	public static void updatePreviousVersionCode() {
		MyApplication.getAppContext().getSharedPreferences(PREFERENCES_VARIOUS, Context.MODE_PRIVATE).edit()
			.putInt(PREFERENCES_PREVIOUS_VERSION, Config.getVersionCode()).commit();
	}

	public static int getPreviousVersionCode() {
		return MyApplication.getAppContext().getSharedPreferences(PREFERENCES_VARIOUS,
				Context.MODE_PRIVATE).getInt(PREFERENCES_PREVIOUS_VERSION, 0);
	}
	
	public static boolean checkLiteMode(){	
		// Lite mode holds unless the unlocker package is installed and also has a signature
		// matching this app; failing either check keeps lite mode.
		if(MyApplication.getAppContext().getPackageManager().checkSignatures(
				MyApplication.getAppContext().getPackageName(), 
				"biz.drameza.bluehome.unlocker") != PackageManager.SIGNATURE_MATCH 
				|| !Utils.isAppInstalled(MyApplication.getAppContext(), "biz.drameza.bluehome.unlocker"))
		{
			inLiteMode = true;
		}else{
			inLiteMode = false;
		}
		
		if(inLiteMode){
			configFile = CONFIG_LITE_FILE;
		}else{
			configFile = CONFIG_FILE;
		}
		
		// The next getConfigDocument loads from the newly chosen file.
		mDocument = null; // trigger re-generation of the document
		
		return inLiteMode;
	}
	
	public static boolean inLiteMode(){
		return inLiteMode;
	}
	
	public static String getVersionName() {
		// Computed once and cached, so the suffix reflects inLiteMode at the first call; a
		// versionName X becomes "X Lite" or "X Full", and a later checkLiteMode does not change
		// it.
		if (versionName == null) {
			try {
				PackageInfo pInfo = MyApplication.getAppContext().getPackageManager().getPackageInfo(
						MyApplication.getAppContext().getPackageName(), 0);
				versionName = pInfo.versionName;
				if (inLiteMode) {
					versionName += " Lite";
				} else {
					versionName += " Full";
				}
			} catch (PackageManager.NameNotFoundException e) {
				versionName = "?";
			}
		}
		return versionName;
	}

	public static int getVersionCode() {
		// -1 is returned when the package lookup fails.
		int result = -1;
		try {
			PackageInfo pInfo = MyApplication.getAppContext().getPackageManager()
					.getPackageInfo(MyApplication.getAppContext().getPackageName(), 0);
			result = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// nothing to do here...
		}
		return result;
	}
}
