/*
 * Keeps a set of SSID strings in a private shared-preferences file, stored as one comma-joined
 * string. The constructor splits that string back into a HashSet, and each add rewrites the whole
 * string.
 */
package com.dortalor.easyaccess.core.tcp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dortalor.easyaccess.app.App;

import java.util.Arrays;
import java.util.HashSet;

public final class SsidStore {
    private static final String prefName = "NetPrefs";
    private static final String key = "NetsList";
    private final HashSet<String> ssids;
    public SsidStore(){
        final SharedPreferences prefs = App.getAppContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if(prefs.contains(key)){
            final String raw = prefs.getString(key, "");
            // A stored value of "home,office" loads as {home, office}. The -1 limit keeps the
            // empty entries produced by trailing commas.
            this.ssids = new HashSet<String>(Arrays.asList(raw.split(",", -1)));
        }
        else{
            this.ssids = new HashSet<String>();
        }
    }

    private void save(){
        final SharedPreferences prefs = App.getAppContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        final String list = TextUtils.join(",", ssids);
        prefs.edit().putString(key, list).apply();
    }

    public void add(final String ssid){
        ssids.add(ssid);
        save();
    }


    /**
     * Returns the live set, so changes made through it are saved only by the next call to add.
     */
    public HashSet<String> getSsids() {
        return ssids;
    }
}
