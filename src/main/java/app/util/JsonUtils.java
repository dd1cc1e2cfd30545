/*
 * Converts JSON text from streams or strings into nested HashMap and ArrayList trees whose leaves
 * are strings, and edits JSONArrays of objects. parseStream, parseData and parseXmlResult read the
 * whole stream with readAll, parseMap builds a JSONObject and optionally picks one top-level key,
 * and convertValue walks the value recursively. parseXmlResult then re-parses a nested "value"
 * string as XML through XmlMapUtil. Failures are logged and returned as null, and the raw text or
 * exception message goes into the shared static lastError, which each new failure overwrites.
 */
package app.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {
    public static String format = "json";

    /**
     * Keeps only elements that are JSONObjects and skips strings, numbers, nulls and nested
     * arrays, so the list can be shorter than the array and positions shift: [{a}, 5, {b}] gives
     * [{a}, {b}].
     */
    public static List toObjectList(JSONArray array) {
        List result = new ArrayList(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null)
                continue;
            result.add(item);
        }

        return result;
    }

    private static HashMap parseDataMap(String resultString) {
        return parseMap(resultString, "data");
    }

    /**
     * Returns null if the text is not valid JSON, if the key is absent (get throws JSONException),
     * or if the chosen value is not an object, because the cast to HashMap then throws
     * ClassCastException, which the second catch takes. A JSON null under the key becomes "" and
     * fails the cast the same way.
     */
    @SuppressWarnings("unchecked")
    private static HashMap parseMap(String resultString, String key) {
        HashMap result = null;
        try {
            JSONObject json = new JSONObject(resultString);
            // A null key converts the whole top-level object.
            if (key != null) {
                result = (HashMap) convertValue(json.get(key));
            } else {
                result = (HashMap) convertValue(json);
            }
        } catch (JSONException ex) {
            LogUtil2.logException(ex);
        } catch (Exception ex) {
            LogUtil2.logException(ex);
        }
        return result;
    }

    /**
     * JSON null becomes "", so callers cannot tell null from an empty string. Numbers and booleans
     * become their toString text: 3 gives "3" and true gives "true".
     */
    private static Object convertValue(Object obj) throws JSONException {
        if (obj == JSONObject.NULL) {
            return "";
        }

        if (obj instanceof JSONObject) {
            return toMap((JSONObject) obj);
        } else if (obj instanceof JSONArray) {
            return toArrayList((JSONArray) obj);
        }

        return obj.toString();
    }

    private static ArrayList toArrayList(JSONArray array) throws JSONException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(convertValue(array.get(i)));
        }

        return list;
    }

    /**
     * Each value is converted recursively, so nested objects and arrays become HashMaps and
     * ArrayLists with string leaves.
     */
    @SuppressWarnings("unchecked")
    public static HashMap toMap(JSONObject object) throws JSONException {
        HashMap map = new HashMap();
        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);
            map.put(key, convertValue(value));
        }
        return map;
    }

    /**
     * Expects a body shaped like {"data":{"result":{"value":"<item>...</item>"}}}. Returns null
     * for a null body, a failed read or a failed encoding, and also when the JSON cannot be
     * parsed, in which case the raw text is kept as the last error. Any other shape is returned as
     * parsed, without the XML step.
     */
    public static HashMap parseXmlResult(InputStream body, boolean unescape) {
        if (null == body)
            return null;

        HashMap result = new HashMap();
        String resultString = readAll(XmlMapUtil.unescapeStream(body, unescape));
        if (resultString == null) {
            return null;
        }

        result = parseDataMap(resultString);
        if (result != null) {
            Object value = result.get("result");
            if (value instanceof HashMap) {
                HashMap resultHash = (HashMap) value;
                Object contentObj = resultHash.get("value");
                if (contentObj instanceof String) {
                    String contents = (String) contentObj;
                    // An empty value string is left as it is and never goes to the XML parser.
                    if (contents.length() > 0) {
                        // Wrapping in one <value> root lets several sibling item elements parse as
                        // a single XML document.
                        contents = "<value>" + contents + "</value>";
                        try {
                            HashMap parsed = XmlMapUtil.parseXmlToMap(
                                    new ByteArrayInputStream(contents.getBytes("utf-8")),
                                    new String[]{"item"});
                            if (parsed.isEmpty()) {
                                // no items parsed, keep the original string
                                resultHash.put("value", contentObj);
                            } else {
                                resultHash.put("value", parsed);
                            }
                        } catch (UnsupportedEncodingException ex) {
                            LogUtil2.logException(ex);
                            return null;
                        }
                        result.put("result", resultHash);
                    }
                }
            }
        } else {
            setLastError(resultString);
        }

        return result;
    }

    public static HashMap parseData(InputStream body) {
        return parseStream(body, "data");
    }

    public static HashMap parseStream(InputStream body, String key) {
        if (null == body)
            return null;

        HashMap result = new HashMap();
        String resultString = readAll(body);
        if (resultString == null) {
            return null;
        }
        result = parseMap(resultString, key);
        if (result == null) {
            setLastError(resultString);
        }
        return result;
    }

    /**
     * Unlike parseStream, an empty or null string returns null without touching lastError.
     */
    public static HashMap parseOrNull(String resultString, String key) {
        if ((resultString == null) || (resultString.length() == 0)) {
            return null;
        }
        return parseMap(resultString, key);
    }

    /**
     * Decodes as UTF-8 and appends lines without their separators, so "a\nb" becomes "ab".
     * Whitespace between JSON tokens does not matter, but line breaks inside string values are
     * lost. Returns null and records the error if reading fails.
     */
    public static String readAll(InputStream data) {
        StringBuffer buff = new StringBuffer();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                buff.append(line);
            }
        } catch (UnsupportedEncodingException ex) {
            LogUtil2.logException(ex);
            setLastError(ex.toString());
            return null;
        } catch (IOException ex) {
            LogUtil2.logException(ex);
            setLastError(ex.toString());
            return null;
        }

        return buff.toString();
    }

    /**
     * Works on the filtered list from toObjectList, so non-object elements are dropped from the
     * result and the index counts objects only: removeAt(1, [{a}, 1, {b}]) removes {b} and returns
     * [{a}]. An index at or past the object count returns the same array unchanged; a negative
     * index makes list.remove throw IndexOutOfBoundsException.
     */
    public static JSONArray removeAt(int index, JSONArray sr) {
        if (null == sr) {
            return sr;
        }

        List list = toObjectList(sr);
        if (list.size() <= index) {
            return sr;
        }
        list.remove(index);
        JSONArray adjusted = new JSONArray();
        Iterator<JSONObject> items = list.iterator();
        while (items.hasNext()) {
            adjusted.put(items.next());
        }
        return adjusted;
    }

    public static void setLastError(String error) {
        JsonUtils.lastError = error;
    }

    /**
     * Holds only the most recent failure text, shared by every caller in the process.
     */
    private static String lastError;
}
