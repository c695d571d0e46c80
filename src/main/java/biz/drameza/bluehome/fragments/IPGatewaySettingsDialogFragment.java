/*
 * A dialog that edits the KNXnet/IP gateway address, port and offline flag, then saves them to
 * Config and refreshes the connector. The scan button starts a ScanNetworkTask in the background.
 * It tries each candidate address from DeviceIPManager with a Calimero Discoverer and stops at the
 * first one that gets a search response. When the task ends or is cancelled, onScanFinished
 * dismisses the spinner and copies the found address and port into the fields. The destroyed flag,
 * set in onDestroy, keeps a scan that ends late from writing into a dialog that is gone.
 */
package biz.drameza.bluehome.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.network.ConnectorProvider;
import biz.drameza.bluehome.network.DeviceIPManager;
import biz.drameza.log.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.InetAddressValidator;

import tuwien.auto.calimero.exception.KNXException;
import tuwien.auto.calimero.knxnetip.Discoverer;
import tuwien.auto.calimero.knxnetip.servicetype.SearchResponse;
import tuwien.auto.calimero.knxnetip.util.HPAI;

public class IPGatewaySettingsDialogFragment extends DialogFragment {

    private EditText etAddress;
    private EditText etPort;
    private CheckBox cbOffline;
    private ProgressDialog mProgressDialog;
    /**
     * Set in onDestroy and read by onScanFinished, which may run after the dialog is torn down.
     */
    private boolean destroyed = false;
    /**
     * The latest scan; onScanFinished reads its result and onDestroy cancels it.
     */
    private ScanNetworkTask mScanNetworkTask;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.dialog_ipgateway_prefs, container);

        etAddress = (EditText) vw.findViewById(R.id.ip_address);
        etPort = (EditText) vw.findViewById(R.id.port);
        cbOffline = (CheckBox) vw.findViewById(R.id.chkbox_offline);

        Button btn = (Button) vw.findViewById(R.id.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn = (Button) vw.findViewById(R.id.btn_create);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves only after checkInput has parsed the port, so parseInt here does not
                // throw. The connector is refreshed so the new settings take effect.
                if (checkInput()) {
                    Config.setIPGatewayAddress(etAddress.getText().toString());
                    Config.setIPGatewayPort(Integer.parseInt(etPort.getText().toString()));
                    Config.setIPGatewayInOfflineMode(cbOffline.isChecked());
                    ConnectorProvider.refreshConnector();
                    dismiss();
                }
            }
        });

        Button scan_btn = (Button) vw.findViewById(R.id.btn_scan);
		scan_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNetworkScan();
			}
		});
        
        String ipgateway = Config.getIPGatewayAddress();
        if (ipgateway.equalsIgnoreCase("")) {
        	WifiManager wm = (WifiManager) getActivity().getSystemService(Activity.WIFI_SERVICE);
        	String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        	ip = ip.substring(0, ip.lastIndexOf(".")+1);
        	ipgateway = ip;
        }
        
        etPort.setText("" + Config.getIPGatewayPort());
        etAddress.setText(ipgateway);
        etAddress.setSelection(ipgateway.length()); // set cursor at end of string.
        cbOffline.setChecked(Config.checkIPGatewayInOfflineMode());
        return vw;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setAddress(String address) {
    	etAddress.setText(address);
    }

    public void setPort(int port) {
    	etPort.setText("" + port);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	destroyed = true;
    	if (mScanNetworkTask != null) {
    		mScanNetworkTask.cancel(true);
    	}
    }
    
    private boolean checkInput() {
    	// check validity of port
    	try {
    		Integer.parseInt(etPort.getText().toString());
    	} catch (NumberFormatException e) {
    		Toast.makeText(MyApplication.getAppContext(), R.string.port_should_be_a_number, Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	
    	if (cbOffline.isChecked()) {
    		return true;
    	}
    	// check validity of KNX IP Gateway address.
    	// can be either hostname or IP address.
    	InetAddressValidator ipValidator = InetAddressValidator.getInstance();
    	boolean addressValid = ipValidator.isValid(etAddress.getText().toString());
    	DomainValidator domainValidator = DomainValidator.getInstance();
    	boolean domainValid = domainValidator.isValid(etAddress.getText().toString());
    	if (!addressValid && !domainValid) {
    		Toast.makeText(MyApplication.getAppContext(), R.string.malformed_ip_address, Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	return true;
    }

    /**
     * Each call shows a new spinner and starts a new task, which replaces the field's reference to
     * any earlier task.
     */
    void startNetworkScan() {
    	createProgressDialog();
    	mScanNetworkTask = new ScanNetworkTask(this);
    	mScanNetworkTask.execute();
    }
    
    private void createProgressDialog() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(MyApplication.getAppContext().getText(R.string.settings_server_scan_progress));
		mProgressDialog.show();
    }

    /**
     * Called on the UI thread from onPostExecute or onCancelled. It only fills the fields if the
     * fragment still exists.
     */
    private void onScanFinished() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (!destroyed) {
			if (mScanNetworkTask.getGatewayHPAI() != null && mScanNetworkTask.getGatewayHPAI().getAddress() != null) {
				this.setAddress(mScanNetworkTask.getGatewayHPAI().getAddress().toString().substring(1));
				this.setPort(mScanNetworkTask.getGatewayHPAI().getPort());
			} else {
				Toast.makeText(getActivity(), R.string.no_knx_ip_gateway_detected, Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.e("Destroyed before scan was finished.");
		}
    }
    
	/**
	 * Static, so it holds the fragment only through mDialog, which it uses to report when it is
	 * done.
	 */
	static class ScanNetworkTask extends AsyncTask<Void, Integer, Void> {
		private final IPGatewaySettingsDialogFragment mDialog;
		/**
		 * Replaced for each candidate address; getGatewayHPAI reads whichever ran last.
		 */
		private Discoverer discoverer;

		ScanNetworkTask(IPGatewaySettingsDialogFragment dialog) {
			mDialog = dialog;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				DeviceIPManager networkManager = DeviceIPManager.getInstance();
				List<String> ipArray = networkManager.getCandidatesAsList();
				for (String host : ipArray) {
					InetAddress localHost;
					localHost = InetAddress.getByName(host);
					// search for a KNXnet/IP gateway from the candidate address
					discoverer = new Discoverer(localHost, 0,	false, false);
					// Searches for three seconds and, with wait set, blocks this background thread
					// until the search ends.
					discoverer.startSearch(3, true);
					// Stops at the first candidate whose search got a response; later candidates
					// are not tried.
					if (getGatewayHPAI() != null) {
						return null;
					}
				}
			} catch (KNXException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.i("Scanning complete");
			return null;
		}

		public HPAI getGatewayHPAI() {
			// Null when no search ran or none got a response; otherwise it returns the control
			// endpoint of the first response.
			if (discoverer == null || discoverer.getSearchResponses().length <= 0) {
				return null;
			}
			SearchResponse searchResponse = discoverer.getSearchResponses()[0];
			return searchResponse.getControlEndpoint();			
		}
		
		/**
		 * A cancelled scan still reaches onScanFinished, so the spinner is dismissed.
		 */
		@Override
		protected void onCancelled(Void result) {
			mDialog.onScanFinished();
			
		}

		@Override
		protected void onPostExecute(Void result) {
			mDialog.onScanFinished();
		}
	}

}
