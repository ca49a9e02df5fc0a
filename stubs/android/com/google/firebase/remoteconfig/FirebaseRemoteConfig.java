// Stand-in for Firebase Remote Config (firebase-config; no registry serves it). There is no
// config server: the defaults come from the app's XML defaults resource, and the "server" values
// are those a test sets with setRemoteValue. As with the real service, a server value is seen only
// after fetchAndActivate.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final Pattern TRUE_VALUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> serverValues = new HashMap<>();
    private final Map<String, String> activeValues = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        final FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /**
     * The settings only throttle fetches from the server, which this stand-in has not.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Replaces the defaults with the entries of an XML resource:
     * {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}.
     */
    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        final Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("entry")) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("entry") && key != null) {
                        parsed.put(key, value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
        defaults.clear();
        defaults.putAll(parsed);
        return Tasks.forResult(null);
    }

    /**
     * Fetches the server values and activates them. The result is true when the activated values
     * differ from those active before.
     */
    public synchronized Task<Boolean> fetchAndActivate() {
        final boolean changed = !serverValues.equals(activeValues);
        activeValues.clear();
        activeValues.putAll(serverValues);
        return Tasks.forResult(changed);
    }

    /**
     * Test access: sets a value on the (absent) server; it is active after the next fetch.
     */
    public synchronized void setRemoteValue(String key, Object value) {
        serverValues.put(key, String.valueOf(value));
    }

    private synchronized String getValue(String key) {
        return activeValues.containsKey(key) ? activeValues.get(key) : defaults.get(key);
    }

    public String getString(String key) {
        final String value = getValue(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        return TRUE_VALUE.matcher(getString(key).trim()).matches();
    }
}
