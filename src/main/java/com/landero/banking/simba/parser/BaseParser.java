package com.landero.banking.simba.parser;

import com.landero.banking.simba.activity.hid.helper.HidLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Shared stream-reading and null-tolerant JSON helpers for the parsers.
 */
public class BaseParser {
    /** Log tag */
    private static String TAG = BaseParser.class.getName();

    /**
     * Reads given stream to the string.
     *
     * @param input
     * @return string representation of given stream
     */
    protected String readStreamToString(InputStream input) {
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    input, "utf-8"));
            String line = null;
            // readLine drops line breaks, so lines are joined with nothing between them. For JSON
            // this only removes whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
            // A read error is only logged, and the text read so far is returned. The stream is
            // left open for the caller.
            HidLog.e(TAG,"Error parsing stream to string" + e.getMessage());
        }
        return builder.toString();
    }

    protected String getStringOrNull(JSONObject json, String key) throws Exception{
        // isNull covers both a missing key and an explicit JSON null. For example, {} and
        // {"a":null} both give null for "a".
        return json.isNull(key) ? null : json.getString(key);

    }

    protected Double getDoubleOrNull(JSONObject json, String key) throws Exception{
        return json.isNull(key) ? null : json.getDouble(key);

    }

    protected Integer getIntegerOrNull(JSONObject json, String key) throws Exception{
        return json.isNull(key) ? null : json.getInt(key);

    }

    /**
     * Checks if json object contains a non-null value for the key and casts it to boolean.
     * If json object does not have the key or its value is null, defValue is returned.
     *
     * @param json
     * @param key
     * @param defValue - return value in case where json object does not have a value for the key
     * @return the boolean value of the key or defValue
     * @throws Exception
     */
    protected boolean getBooleanOrNullDefValue(JSONObject json, String key, boolean defValue) throws Exception{
        // Any other value that cannot be read as a boolean still throws.
        return json.isNull(key) ? defValue : json.getBoolean(key);

    }
}
