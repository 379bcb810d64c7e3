package layout;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.norvinex.snapshot.R;

/**
 * The preferences of SettingsActivity: offline copies, Wi-Fi only downloads (both read by
 * DisplayThreeActivity) and an entry that opens MoreSettingsActivity.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
