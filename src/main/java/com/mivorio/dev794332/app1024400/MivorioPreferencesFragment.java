/*
 * Preference screen fragment whose final onCreatePreferences has an empty body, so subclasses
 * cannot override that step.
 */
package com.mivorio.dev794332.app1024400;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey)
    {
    }
}
