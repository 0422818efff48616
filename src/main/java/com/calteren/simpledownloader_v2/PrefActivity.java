package com.calteren.simpledownloader_v2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; its "Path" setting is the download folder that DownloadService reads.
 */
public class PrefActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
