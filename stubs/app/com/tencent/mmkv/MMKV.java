// Stand-in for Tencent's MMKV (served, but its core is native code that cannot load on the JVM):
// a key-value store of strings kept as JSON in a file under the app's files, initialised once.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only strings are stored and read in this stub; MMKV also encodes numbers, booleans and bytes.
 */
public class MMKV {
    private static File rootDir;
    private static MMKV defaultInstance;

    private final File file;
    private final JSONObject values;

    private MMKV(File file) {
        this.file = file;
        JSONObject stored = new JSONObject();
        try {
            if (file.exists()) {
                stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("unreadable MMKV file " + file, e);
        }
        values = stored;
    }

    public static synchronized String initialize(Context context) {
        if (rootDir == null) {
            rootDir = new File(context.getFilesDir(), "mmkv");
            rootDir.mkdirs();
        }
        return rootDir.getAbsolutePath();
    }

    public static synchronized MMKV defaultMMKV() {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        if (defaultInstance == null) {
            defaultInstance = new MMKV(new File(rootDir, "mmkv.default"));
        }
        return defaultInstance;
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return values.optString(key, defaultValue);
    }

    public synchronized boolean encode(String key, String value) {
        try {
            values.put(key, value);
            Files.write(file.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
