package com.vallenex.android.dataobjects;

import com.vallenex.android.utils.ItvLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONObject and reads values from its nested levels.
 * Each key is given as a string. If there are deeper levels, they are given in other strings, each one related to its parent level;
 * the last string names the value to read.
 * Use the {@link #getString(String...)} method to read a string value.
 */

public class ItvObject {

    private static final String TAG = ItvObject.class.getSimpleName();

    private JSONObject mJSON;//current level of ItvObject

    /**
     * Creates an empty instance of ItvObject.
     */
    public ItvObject() {
        this.mJSON = new JSONObject();
    }

    /**
     * Creates an ItvObject wrapping an existing JSONObject.
     *
     * @param jsonObject the JSONObject used to create the ItvObject
     */
    public ItvObject(JSONObject jsonObject) {
        // The given JSONObject is held as is, so putString and mergeWith change the caller's
        // object too.
        this.mJSON = jsonObject;
    }

    /**
     * Creates an ItvObject from a String representing a simple JSONObject.
     * An unparsable string gives an empty object.
     *
     * @param content the String used to create the ItvObject
     */
    public ItvObject(String content) {
        try {
            mJSON = new JSONObject(content);
        } catch (JSONException je) {
            ItvLog.w(TAG, "Unable to create ItvObject, returning empty");
            // An unparsable string leaves an empty object, never a null one.
            mJSON = new JSONObject();
        }
    }

    /**
     * Replaces the wrapped JSONObject.
     *
     * @param jsonObject the new JSON object to place in the current level
     */
    public void setJSON(JSONObject jsonObject) {
        this.mJSON = jsonObject;
    }

    /**
     * Returns the JSONObject for the current level.
     *
     * @return the current JSONObject representing the ItvObject's current level.
     */
    public JSONObject getJSON() {
        return this.mJSON;
    }

    /**
     * Seeks through the object's hierarchical levels, according to the key array, and returns the string value of the last key.
     * To read a value from the first level, write only its key.
     * To read from a deeper level, add the level keys in the order they appear. The final key names the value.
     *
     * @param jsonKeys string keys for the desired level, divided and sorted by level
     * @return the string value at the given keys, or an empty string if it is missing.
     */
    public String getString(String... jsonKeys) {
        JSONObject childObj;
        String nextKey;

        childObj = this.mJSON;

        try {
            // Every key but the last names a nested level; the last key names the value.
            for (int i = 0; i < jsonKeys.length - 1; i++) { //explores higher levels of the ItvObject
                if (childObj != null && childObj.has(jsonKeys[i])) { //while the object is the previous array level and the given key exists
                    nextKey = jsonKeys[i];
                    // optJSONObject gives null when the value is not an object, and the null check
                    // on the next step then returns "".
                    childObj = childObj.optJSONObject(nextKey); //search for the next key
                } else {
                    return "";
                }
            }
            if (childObj != null && childObj.has(jsonKeys[jsonKeys.length - 1])) { //if the last key exists within the determined object level
                // JSONObject.getString turns non-string values into text, so a number comes back
                // as its digits.
                return childObj.getString(jsonKeys[jsonKeys.length - 1]); //get values from the lowest level
            }
        } catch (JSONException je) {
            ItvLog.w(TAG, je.toString());
        }

        return "";
    }


    /**
     * Works similarly to {@link #getString(String...) getString}, but returns null instead of an empty string
     * when a key is missing.
     *
     * @param jsonKeys The json levels and the key that have to be looked for
     *                 @return only values of keys that exist, or null
     */
    public String optString(String... jsonKeys) {
        JSONObject childObj;
        String nextKey;
        childObj = this.mJSON;
        try {
            for (int i = 0; i < jsonKeys.length - 1; i++) { //explores higher levels of the ItvObject
                if (childObj != null && childObj.has(jsonKeys[i])) { //while the object is the previous array level and the given key exists
                    nextKey = jsonKeys[i];
                    childObj = childObj.optJSONObject(nextKey); //search for the next key
                } else {
                    // The same walk as getString, but a missing level or key gives null.
                    return null;
                }
            }

            if (childObj != null && childObj.has(jsonKeys[jsonKeys.length - 1])) { //if the last key exists within the determined object level
                return childObj.getString(jsonKeys[jsonKeys.length - 1]); //get values from the lowest level
            }
        } catch (JSONException je) {
            ItvLog.w(TAG, je.toString());
        }
        return null;
    }

    /**
     * Returns an integer value in the current level of the JSON object.
     * Searches through the levels defined by the keys, and returns -1 if there's nothing in the lowest level.
     *
     * @param jsonKeys string keys for the desired level, divided and sorted by level
     * @return An integer found in the given object level, as defined by the keys, or -1 in case of a JSON Exception.
     */
    public int getInt(String... jsonKeys) {
        JSONObject childObj;
        String nextKey;
        childObj = this.mJSON;

        try {
            for (int i = 0; i < jsonKeys.length - 1; i++) { //explores higher levels of the ItvObject
                if (childObj.has(jsonKeys[i])) { //while the object is the previous array level and the given key exists
                    nextKey = jsonKeys[i];
                    // getJSONObject throws when a level is not an object; the catch then returns
                    // -1. A stored -1 therefore cannot be told apart from a missing value.
                    childObj = childObj.getJSONObject(nextKey); //search for the next key
                } else {
                    return -1;
                }
            }

            if (childObj.has(jsonKeys[jsonKeys.length - 1])) { //if the last key exists within the determined object level
                // A value that cannot be read as an int also ends in -1.
                return childObj.getInt(jsonKeys[jsonKeys.length - 1]); //get values from the lowest level
            }
        } catch (JSONException je) {
            ItvLog.w(TAG, je.toString());
        }

        return -1;
    }

    /**
     * Returns a long integer value in the current level of the JSON object.
     * Searches through the levels defined by the keys, and returns -1 if there's nothing in the lowest level.
     *
     * @param jsonKeys string keys for the desired level, divided and sorted by level
     * @return A long integer found in the given object level, as defined by the keys, or -1 in case of a JSON Exception
     * or in case no long was found
     */
    public long getLong(String... jsonKeys) {

        JSONObject childObj;
        String nextKey;
        childObj = this.mJSON;

        try {
            for (int i = 0; i < jsonKeys.length - 1; i++) { //explores higher levels of the ItvObject
                if (childObj.has(jsonKeys[i])) { //while the object is the previous array level and the given key exists
                    nextKey = jsonKeys[i];
                    childObj = childObj.getJSONObject(nextKey); //search for the next key
                } else {
                    return -1;
                }
            }

            if (childObj.has(jsonKeys[jsonKeys.length - 1])) { //if the last key exists within the determined object level
                // A missing or unreadable value gives -1, the same as a stored -1.
                return childObj.getLong(jsonKeys[jsonKeys.length - 1]); //get values from the lowest level
            }
        } catch (JSONException je) {
            ItvLog.w(TAG, je.toString());
        }

        return -1;
    }

    /**
     * Returns a boolean value in the current level of the JSON object.
     * Searches through the levels defined by the keys, and returns "false" if there's nothing in the lowest level.
     *
     * @param jsonKeys string keys for the desired level, divided and sorted by level
     * @return the boolean found in the given object level, as defined by the keys, or "false" in case of a JSON Exception
     */
    public boolean getBoolean(String... jsonKeys) {
        return getBoolean(false, jsonKeys);
    }

    /**
     * defaultResult is returned for missing levels, missing keys and values that cannot be read as
     * a boolean.
     */
    public boolean getBoolean(boolean defaultResult, String... jsonKeys) {
        JSONObject childObj;
        String nextKey;
        childObj = this.mJSON;

        try {
            for (int i = 0; i < jsonKeys.length - 1; i++) { //explores higher levels of the ItvObject
                if (childObj.has(jsonKeys[i])) { //while the object is the previous array level and the given key exists
                    nextKey = jsonKeys[i];
                    childObj = childObj.getJSONObject(nextKey); //search for the next key
                } else {
                    return defaultResult;
                }
            }

            if (childObj.has(jsonKeys[jsonKeys.length - 1])) { //if the last key exists within the determined object level
                return childObj.getBoolean(jsonKeys[jsonKeys.length - 1]); //get values from the lowest level
            }
        } catch (JSONException je) {
            ItvLog.w(TAG, je.toString());
        }

        return defaultResult;
    }

    /**
     * Returns a double value in the current level of the JSON object.
     * Searches through the levels defined by the keys, and returns 0 if there's nothing in the lowest level.
     *
     * @param jsonKeys string keys for the desired level, divided and sorted by level
     * @return the double found in the given object level, as defined by the keys, or 0.0 in case of a JSON Exception
     */
    public Double getDouble(String... jsonKeys) {
        JSONObject childObj;
        String nextKey;
        childObj = this.mJSON;

        try {
            for (int i = 0; i < jsonKeys.length - 1; i++) { //explores higher levels of the ItvObject
                if (childObj.has(jsonKeys[i])) { //while the object is the previous array level and the given key exists
                    nextKey = jsonKeys[i];
                    childObj = childObj.getJSONObject(nextKey); //search for the next key
                } else {
                    return 0.0;
                }
            }
            if (childObj.has(jsonKeys[jsonKeys.length - 1])) { //if the last key exists within the determined object level
                // The result is boxed into a Double; missing or unreadable values give 0.0.
                return childObj.getDouble(jsonKeys[jsonKeys.length - 1]); //get values from the lowest level
            }
        } catch (JSONException je) {
            ItvLog.w(TAG, je.toString());
        }

        return 0.0;
    }

    /**
     * Allows any ItvObject to set a new string value in its JSONObject.
     * If the value exists, it is overwritten.
     *
     * @param key   key for the new string
     * @param value value to be stored in the new string
     */
    public void putString(String key, String value) {
        try {
            // putOpt does nothing when the value is null, so a null value leaves any existing
            // entry in place.
            this.mJSON.putOpt(key, value);
        } catch (JSONException je) {
            ItvLog.e(TAG, je.toString());
        }
    }

    /**
     * Returns a {@link ItvArray} containing all values of a JSON array in the current level of the JSON object.
     * Searches through the levels defined by the keys, and returns an empty array if there's nothing in the lowest level.
     *
     * @param jsonKeys string keys for the desired level, divided and sorted by level
     * @return the array found in the given object level, as defined by the keys, or one parsed from the string value in case of a JSON Exception
     */
    public ItvArray getItvArray(String... jsonKeys) {
        JSONObject childObj;
        String nextKey = "";
        childObj = this.mJSON;

        try {
            for (int i = 0; i < jsonKeys.length - 1; i++) { //explores higher levels of the ItvObject
                nextKey = jsonKeys[i];
                if (childObj != null && childObj.has(nextKey)) { //while the object is the previous array level and the given key exists
                    childObj = childObj.optJSONObject(jsonKeys[i]); //search for the next key
                } else {
                    return new ItvArray();
                }
            }

            // nextKey is assigned here so the catch reads the same final key.
            if (childObj != null && childObj.has(nextKey = jsonKeys[jsonKeys.length - 1])) { //if the last key exists within the determined object level
                return new ItvArray(childObj.getJSONArray(nextKey));
            } else {
                return new ItvArray();
            }
        } catch (JSONException je) {//the scrambled array (String) is parsed into ItvArray
            // When the value is not a JSON array, its string form is handed to ItvArray; the key
            // used is the last one assigned to nextKey.
            return new ItvArray(childObj.optString(nextKey));
        }
    }

    /**
     * Overwrites the value of each key of this ItvObject with the string value
     * the given ItvObject has for that key (an empty string if it has none).
     *
     * @param object2 - the ItvObject to merge with
     */
    public void mergeWith(ItvObject object2) {
        // Only keys already present here are updated; keys found only in object2 are not added. A
        // key object2 lacks becomes "", and every merged value is stored as a string.
        Iterator<?> keys2 = mJSON.keys();
        while (keys2.hasNext()) {
            String key = (String) keys2.next();
            String value = object2.getString(key);
            try {
                mJSON.putOpt(key, value);
            } catch (JSONException je) {
                ItvLog.w(TAG, je.toString());
            }
        }
    }

    /**
     * Overload for equals(ItvObject, String[]). Passes the shallowest "uri" value for testing.
     *
     * @param object the object to compare to
     * @return the value returned from {@link #equals(ItvObject, String...) }
     */
    public boolean equals(ItvObject object) {
        return this.equals(object, "uri");
    }

    /**
     * Used for comparing objects, by comparing their values on a level defined by the given keys
     *
     * @param object  the given object
     * @param jsonKey the keys of the level to compare the objects on
     * @return <br><i>true</i> if the value of this object is not empty and both have the same value at the keys
     * <br><i>false</i> if not
     */
    public boolean equals(ItvObject object, String... jsonKey) {
        // An empty value on this side is never equal, even when both sides are empty.
        return !(getString(jsonKey).equals("")) && this.getString(jsonKey).equals(object.getString(jsonKey));
    }

    /**
     * Returns the JSON text of the object.
     */
    @Override
    public String toString() {
        return this.mJSON.toString();
    }

    /**
     * Allows to check for key existence in at least 1 level of an ItvObject
     *
     * @param jsonKeys The levels and key to search for. The last string in the array represents the key.
     *                 @return true if the key exists in the deepest level of the current object, or false if not.
     */
    public boolean has(String... jsonKeys) {
        JSONObject childObj = mJSON;
        try {
            for (int i = 0; i < jsonKeys.length - 1; i++) { //explores higher levels of the ItvObject
                if (childObj.has(jsonKeys[i])) { //while the object is the previous array level and the given key exists
                    childObj = childObj.getJSONObject(jsonKeys[i]); //search for the next key
                } else {
                    return false;
                }
            }
            // A level that exists but is not an object makes getJSONObject throw, which gives
            // false.
            return childObj.has(jsonKeys[jsonKeys.length - 1]);
        } catch (JSONException je) {
            return false;
        }
    }
}
