/*
 * Preference fragment whose onCreatePreferences adds nothing, so its screen holds no preferences;
 * final stops subclasses from filling it.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
