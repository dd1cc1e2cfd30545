package app.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The value of one cloud data key (shelf, bookmarks, markers) as the store keeps it: a JSON object
 * with the item order, the settings, the dated entries, the labels, the items and the options.
 * Entries that are String[] travel as JSON arrays of strings.
 */
public class ShelfData {
    private ArrayList itemOrder = new ArrayList();
    private ArrayList settings = new ArrayList();
    private ArrayList dateEntries = new ArrayList();
    private ArrayList labels = new ArrayList();
    private ArrayList items = new ArrayList();
    private ArrayList options = new ArrayList();

    public ArrayList getItemOrder() {
        return itemOrder;
    }

    public void setItemOrder(ArrayList itemOrder) {
        this.itemOrder = itemOrder;
    }

    public ArrayList getSettings() {
        return settings;
    }

    public void setSettings(ArrayList settings) {
        this.settings = settings;
    }

    public ArrayList getDateEntries() {
        return dateEntries;
    }

    public void setDateEntries(ArrayList dateEntries) {
        this.dateEntries = dateEntries;
    }

    public ArrayList getLabels() {
        return labels;
    }

    public void setLabels(ArrayList labels) {
        this.labels = labels;
    }

    public ArrayList getItems() {
        return items;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public ArrayList getOptions() {
        return options;
    }

    public void setOptions(ArrayList options) {
        this.options = options;
    }

    /** The JSON text of this data (the value of the cloud key). */
    public String serialize(String key) {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("item_order", toJson(itemOrder));
            json.put("settings", toJson(settings));
            json.put("date_entries", toJson(dateEntries));
            json.put("labels", toJson(labels));
            json.put("items", toJson(items));
            json.put("options", toJson(options));
        } catch (JSONException e) {
            LogUtil2.logExceptionDetail(e);
        }
        return json.toString();
    }

    /** Reads the value as JSON text. A text that is not JSON leaves the data empty. */
    public void parse(String value, String key) {
        try {
            parse(JsonUtils.toMap(new JSONObject(value)), key);
        } catch (JSONException e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /** Reads the value already parsed into maps and lists. */
    public void parse(HashMap value, String key) {
        itemOrder = fromList(value.get("item_order"));
        settings = fromList(value.get("settings"));
        dateEntries = fromList(value.get("date_entries"));
        labels = fromList(value.get("labels"));
        items = fromList(value.get("items"));
        options = fromList(value.get("options"));
    }

    private static JSONArray toJson(List list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String[]) {
                    JSONArray entry = new JSONArray();
                    for (String part : (String[]) o) {
                        entry.put(part);
                    }
                    array.put(entry);
                } else {
                    array.put(o == null ? JSONObject.NULL : String.valueOf(o));
                }
            }
        }
        return array;
    }

    private static ArrayList fromList(Object value) {
        ArrayList result = new ArrayList();
        if (value instanceof List) {
            for (Object o : (List) value) {
                if (o instanceof List) {
                    List parts = (List) o;
                    String[] entry = new String[parts.size()];
                    for (int i = 0; i < entry.length; i++) {
                        entry[i] = parts.get(i) == null ? null : String.valueOf(parts.get(i));
                    }
                    result.add(entry);
                } else {
                    result.add(o == null || o == JSONObject.NULL ? null : String.valueOf(o));
                }
            }
        }
        return result;
    }
}
