// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: there is no Remote Config server
// here, so a file in the app's files directory plays the server; see README.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * A small working Remote Config, kept in memory:
 * <ul>
 * <li>setDefaults reads the app's defaults XML
 * ({@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>});</li>
 * <li>fetch plays the server: it reads key=value lines from {@code remote_config.properties} in
 * the app's files directory and holds them as fetched values; with no such file the returned task
 * fails, as a fetch does offline. The task is complete when fetch returns;</li>
 * <li>activateFetched makes the fetched values current;</li>
 * <li>the getters answer current values, then defaults, then false, 0 or "".</li>
 * </ul>
 * The app's context comes from the current Application, so the app's own classes pass none.
 */
public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";

    /** The file, in the app's files directory, whose key=value lines a fetch "receives". */
    static final String SERVER_FILE_NAME = "remote_config.properties";

    private static FirebaseRemoteConfig instance;

    private final Application application;
    private FirebaseRemoteConfigSettings settings =
            new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    /** Values from the last successful file read that are not yet activated; null when none. */
    private Map<String, String> fetched;
    /** SystemClock.elapsedRealtime() of the last successful file read; -1 before any. */
    private long lastFetchMillis = -1;

    private FirebaseRemoteConfig(Application application) {
        this.application = application;
    }

    /**
     * The instance for the current Application. A new Application (a new process, or a new
     * Robolectric test) gets a fresh instance with nothing set or fetched.
     *
     * @throws IllegalStateException when there is no current Application
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        // This stub ties the instance to the current Application; Firebase ties it to the default
        // FirebaseApp.
        Application current = currentApplication();
        if (current == null) {
            throw new IllegalStateException("FirebaseRemoteConfig needs a running Application");
        }
        if (instance == null || instance.application != current) {
            instance = new FirebaseRemoteConfig(current);
        }
        return instance;
    }

    /** ActivityThread.currentApplication(): hidden from the SDK, so reached by reflection. */
    private static Application currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
            return (Application) app;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "no current Application", e);
            return null;
        }
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // The settings are stored but never read, so they change nothing here; in Firebase,
        // developer mode in these settings changes how fetches are throttled.
        this.settings = settings;
    }

    /**
     * Replaces the defaults with the entries of the given XML resource. An empty value element
     * ({@code <value></value>}) gives ""; an entry without a key or value element is skipped. If
     * the resource is missing or malformed, the error is logged and the defaults hold the entries
     * read before it.
     */
    public synchronized void setDefaults(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        XmlResourceParser parser = null;
        try {
            parser = application.getResources().getXml(resourceId);
            readDefaults(parser, parsed);
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
            Log.e(TAG, "cannot read the defaults resource " + resourceId, e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        defaults = parsed;
    }

    private static void readDefaults(XmlPullParser parser, Map<String, String> into)
            throws XmlPullParserException, IOException {
        String tag = null;
        String key = null;
        String value = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if ("entry".equals(tag)) {
                    key = null;
                    value = null;
                } else if ("key".equals(tag)) {
                    key = "";
                } else if ("value".equals(tag)) {
                    value = "";
                }
            } else if (event == XmlPullParser.TEXT) {
                // Text may come in pieces; they are joined.
                if ("key".equals(tag)) {
                    key += parser.getText();
                } else if ("value".equals(tag)) {
                    value += parser.getText();
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("entry".equals(parser.getName()) && key != null && value != null) {
                    into.put(key.trim(), value);
                }
                tag = null;
            }
        }
    }

    /**
     * Stands in for a fetch from the server. Values read less than cacheExpirationSeconds ago are
     * reused without reading the file again (the task succeeds). Otherwise the file
     * {@code files/remote_config.properties} is read: its key=value pairs become the fetched
     * values and the task succeeds; when it is absent or unreadable the task fails with an
     * IOException and the values held before stay as they were. The returned task is already
     * complete.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        // In Firebase, the task completes later, after a network request, and its listeners run
        // then. Here it is already complete when returned, so listeners added afterwards run at
        // once.
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        long now = SystemClock.elapsedRealtime();
        if (lastFetchMillis >= 0 && now - lastFetchMillis < cacheExpirationSeconds * 1000L) {
            result.setResult(null);
            return result.getTask();
        }
        File file = new File(application.getFilesDir(), SERVER_FILE_NAME);
        try {
            fetched = readServerFile(file);
            lastFetchMillis = now;
            result.setResult(null);
        } catch (IOException e) {
            Log.w(TAG, "fetch failed: " + e.getMessage());
            // The task fails with the file's IOException; Firebase fails a fetch with a
            // FirebaseRemoteConfigFetchException.
            result.setException(e);
        }
        return result.getTask();
    }

    private static Map<String, String> readServerFile(File file) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException("no " + file + ": the fetch fails, as offline");
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IllegalArgumentException e) {
            // Properties.load throws this on a malformed unicode escape.
            throw new IOException("cannot read " + file, e);
        }
        Map<String, String> values = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
        return values;
    }

    /**
     * Makes the fetched values current, replacing the current ones. Returns true when there were
     * fetched values not yet activated, false otherwise (nothing changes then).
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /** "true", "1", "yes", "y", "t" and "on" (any case) are true; anything else is false. */
    public synchronized boolean getBoolean(String key) {
        String value = lookUp(key);
        if (value == null) {
            return false;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true":
            case "1":
            case "yes":
            case "y":
            case "t":
            case "on":
                return true;
            default:
                return false;
        }
    }

    /** The value as a long; 0 when there is none or it is not a whole number. */
    public synchronized long getLong(String key) {
        String value = lookUp(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The value; "" when there is none. */
    public synchronized String getString(String key) {
        String value = lookUp(key);
        return value == null ? "" : value;
    }

    /** The current value, else the default, else null. */
    private String lookUp(String key) {
        String value = active.get(key);
        return value != null ? value : defaults.get(key);
    }
}
