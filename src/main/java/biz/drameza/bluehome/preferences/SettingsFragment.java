/*
 * Builds the settings screen in code: a Network category with a gateway dialog entry and two
 * boolean toggles, a Devices subscreen filled by every control type plus a spacer, and an entry
 * that shares the configuration. onCreate sets the screen once, and onResume and onPause read it
 * to attach or detach this fragment as a change listener. While attached, only a change to the NAT
 * toggle acts, by making ConnectorProvider refresh its connector.
 */
package biz.drameza.bluehome.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.Spacer;
import biz.drameza.bluehome.fragments.IPGatewaySettingsDialogFragment;
import biz.drameza.bluehome.network.ConnectorProvider;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Settings keys
    public static final String DEBUG_LOGGING_KEY = "debug_logging";
    public static final String USE_NAT_KEY = "use_nat";
    /**
     * Defaults to true; unlike USE_NAT_KEY, a change to this key causes no action in
     * onSharedPreferenceChanged.
     */
    public static final String AUTO_RECONNECT = "auto_reconnect";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onResume, which dereferences getPreferenceScreen() to reach the shared
        // preferences.
        setPreferenceScreen(createPreferenceHierarchy(getPreferenceManager(),getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so NAT changes refresh the connector only while
        // this screen is resumed.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    private PreferenceScreen createPreferenceHierarchy(PreferenceManager manager, Context context) {
        PreferenceScreen root = manager.createPreferenceScreen(context);

        PreferenceCategory netCat = new PreferenceCategory(context);
        netCat.setTitle("Network");
        root.addPreference(netCat);

        Preference ipGatewayPrefs;
        ipGatewayPrefs = new Preference(context);
        // Both action entries use this key; the key matches neither constant checked in
        // onSharedPreferenceChanged, so clicking them triggers no refresh.
        ipGatewayPrefs.setKey("not_used");
        ipGatewayPrefs.setTitle(R.string.ipgateway_prefs);
        ipGatewayPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled.
                new IPGatewaySettingsDialogFragment().show(getFragmentManager(),"dialog");
                return true;
            }
        });
        netCat.addPreference(ipGatewayPrefs);


        // Switches above ICE_CREAM_SANDWICH, checkboxes otherwise; both write a boolean under the
        // same key, so code reading the value sees no difference.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SwitchPreference natCBox = new SwitchPreference(context);
            natCBox.setKey(USE_NAT_KEY);
            natCBox.setTitle("Enable NAT support");
            natCBox.setSummary("Disable if you have LAN connection problems. Required for remote connection through NAT.");
            // Off until the user enables it, so a fresh install starts without NAT support.
            natCBox.setDefaultValue(false);
            netCat.addPreference(natCBox);
        }
        else {
            CheckBoxPreference natCBox = new CheckBoxPreference(context);
            natCBox.setKey(USE_NAT_KEY);
            natCBox.setTitle("Enable NAT support");
            natCBox.setSummary("Disable if you have LAN connection problems. Required for remote connection through NAT.");
            natCBox.setDefaultValue(false);
            netCat.addPreference(natCBox);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SwitchPreference autoReconnect = new SwitchPreference(context);
            autoReconnect.setKey(AUTO_RECONNECT);
            autoReconnect.setTitle("Auto-Reconnect");
            autoReconnect.setSummary("Disable auto-reconnect if you have problems running BlueHome simultaneously on multiple devices.");
            autoReconnect.setDefaultValue(true);
            netCat.addPreference(autoReconnect);
        }
        else {
            CheckBoxPreference autoReconnect = new CheckBoxPreference(context);
            autoReconnect.setKey(AUTO_RECONNECT);
            autoReconnect.setTitle("Auto-Reconnect");
            autoReconnect.setSummary("Disable auto-reconnect if you have problems running BlueHome simultaneously on multiple devices.");
            autoReconnect.setDefaultValue(true);
            netCat.addPreference(autoReconnect);
        }


        PreferenceCategory ctrlCat = new PreferenceCategory(context);
        ctrlCat.setTitle("Devices");
        root.addPreference(ctrlCat);

        // A nested PreferenceScreen opens as its own page, holding the device preferences added
        // below.
        PreferenceScreen ctrlPref = manager.createPreferenceScreen(context);
        ctrlPref.setKey("control_preferences");
        ctrlPref.setTitle("Device settings");
        ctrlPref.setSummary("Manage device specific settings");
        ctrlCat.addPreference(ctrlPref);

        // Each control type appends its own preferences to the subscreen, in the order getTypeList
        // returns them, and the spacer's preferences follow last.
        for(Control ctrl:Control.getTypeList()) {
            ctrl.addPreferences(ctrlPref,context);
        }

        Spacer spacer = new Spacer();
        spacer.addPreferences(ctrlPref,context);

        PreferenceCategory exportCat = new PreferenceCategory(context);
        exportCat.setTitle("Share/Export configuration");
        root.addPreference(exportCat);

        Preference shareConfig;
        shareConfig = new Preference(context);
        shareConfig.setKey("not_used");
        shareConfig.setTitle(R.string.share_config);
        shareConfig.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // getActivity() is read when clicked, not when the screen is built.
                Config.shareConfig(getActivity());
                return true;
            }
        });
        exportCat.addPreference(shareConfig);

        return root;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Calling equals on the constant keeps a null key from throwing; any other key, including
        // AUTO_RECONNECT, is ignored.
        if ( USE_NAT_KEY.equals(key) )
            ConnectorProvider.refreshConnector();
    }

}
