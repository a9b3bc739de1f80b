/*
 * Copies React Native ReadableMap and ReadableArray trees into org.json objects. Each key or index
 * is dispatched on its ReadableType, and maps and arrays recurse into each other, so nested
 * structures are copied at every depth. A JSONException from org.json propagates to the caller,
 * which in start turns it into an invalid-credentials result.
 */
package mtxc.outline;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadableMapToJSONObjectHelpers {
    /**
     * Keys are added in iterator order; a null value becomes JSONObject.NULL, so the key is still
     * present in the result, and an empty map yields an empty JSONObject.
     */
    public static JSONObject convertReadableMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);

            switch (type) {
                case Null:
                    jsonObject.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    jsonObject.put(key, readableMap.getBoolean(key));
                    break;
                // Integers are also put as doubles, so 8080 is stored as 8080.0; JSONObject.put
                // throws JSONException for NaN or infinite values.
                case Number:
                    // JavaScript numbers are read as doubles
                    jsonObject.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    jsonObject.put(key, readableMap.getString(key));
                    break;
                case Map:
                    // Nested ReadableMap - recursive conversion
                    jsonObject.put(key, convertReadableMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    // Nested ReadableArray - convert array elements
                    JSONArray jsonArray = convertReadableArrayToJsonArray(readableMap.getArray(key));
                    jsonObject.put(key, jsonArray);
                    break;
            }
        }
        return jsonObject;
    }

    /**
     * Elements keep their index order; an empty array yields an empty JSONArray, and null elements
     * become JSONObject.NULL placeholders so that later indices do not shift.
     */
    public static JSONArray convertReadableArrayToJsonArray(ReadableArray readableArray) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);
            switch (type) {
                case Null:
                    jsonArray.put(JSONObject.NULL);
                    break;
                case Boolean:
                    jsonArray.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    jsonArray.put(readableArray.getDouble(i));
                    break;
                case String:
                    jsonArray.put(readableArray.getString(i));
                    break;
                case Map:
                    jsonArray.put(convertReadableMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    jsonArray.put(convertReadableArrayToJsonArray(readableArray.getArray(i)));
                    break;
            }
        }
        return jsonArray;
    }
}
