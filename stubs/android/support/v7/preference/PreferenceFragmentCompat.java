// Stand-in for the support library's PreferenceFragmentCompat over the framework
// PreferenceFragment; a() is its preference-creating hook, in the one-letter form the code
// overrides.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
