/*
 * A settings screen whose only work is loading its preference layout once the base activity is set
 * up.
 */
package au.zenlalio.ntfsmount;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings in res/xml/mainpreferences.xml, stored in the default shared preferences.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, which prepares the preference manager this call inflates
		// into.
		addPreferencesFromResource(R.xml.mainpreferences);
	}

}
