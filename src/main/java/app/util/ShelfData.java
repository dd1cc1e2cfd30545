package app.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The value of one cloud data key (shelf, bookmarks, markers) as the store keeps it: XML of
 * sections (itemOrder, settings, dateEntries, labels, items, options), each a list of
 * {@code <item>}s whose fields are {@code <c0>}, {@code <c1>} ... The store returns the text, and
 * JsonUtils.parseXmlResult turns it into maps (XmlMapUtil, with "item" as the collection
 * element) before parse(HashMap) reads it.
 */
public class ShelfData {
    private static final String[] SECTIONS = {"itemOrder", "settings", "dateEntries", "labels", "items", "options"};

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

    private ArrayList section(int i) {
        switch (i) {
            case 0: return itemOrder;
            case 1: return settings;
            case 2: return dateEntries;
            case 3: return labels;
            case 4: return items;
            default: return options;
        }
    }

    private void setSection(int i, ArrayList list) {
        switch (i) {
            case 0: itemOrder = list; break;
            case 1: settings = list; break;
            case 2: dateEntries = list; break;
            case 3: labels = list; break;
            case 4: items = list; break;
            default: options = list; break;
        }
    }

    /** The XML text of this data (the value stored under the cloud key). */
    public String serialize(String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SECTIONS.length; i++) {
            sb.append('<').append(SECTIONS[i]).append('>');
            List list = section(i);
            if (list != null) {
                for (Object o : list) {
                    sb.append("<item>");
                    String[] fields = o instanceof String[] ? (String[]) o : new String[]{o == null ? "" : String.valueOf(o)};
                    for (int f = 0; f < fields.length; f++) {
                        sb.append("<c").append(f).append('>').append(escape(fields[f])).append("</c").append(f).append('>');
                    }
                    sb.append("</item>");
                }
            }
            sb.append("</").append(SECTIONS[i]).append('>');
        }
        return sb.toString();
    }

    /** Reads the value as XML text (used when it held no item to be parsed into maps). */
    public void parse(String value, String key) {
        if (value == null || value.isEmpty()) {
            return;
        }
        HashMap map = XmlMapUtil.parseXmlToMap(
                new ByteArrayInputStream(("<value>" + value + "</value>").getBytes(StandardCharsets.UTF_8)),
                new String[]{"item"});
        if (map != null) {
            parse(map, key);
        }
    }

    /** Reads the value already parsed into maps: section → list of items (field name → text). */
    public void parse(HashMap value, String key) {
        for (int i = 0; i < SECTIONS.length; i++) {
            setSection(i, fromSection(value.get(SECTIONS[i])));
        }
    }

    private static ArrayList fromSection(Object section) {
        ArrayList result = new ArrayList();
        if (section instanceof List) {
            for (Object item : (List) section) {
                if (item instanceof Map) {
                    TreeMap<Integer, String> fields = new TreeMap<>();
                    for (Object e : ((Map) item).entrySet()) {
                        Map.Entry entry = (Map.Entry) e;
                        String name = String.valueOf(entry.getKey());
                        if (name.startsWith("c")) {
                            try {
                                fields.put(Integer.parseInt(name.substring(1)),
                                        entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
                            } catch (NumberFormatException ignore) {
                                // not a field element
                            }
                        }
                    }
                    String[] row = new String[fields.isEmpty() ? 0 : fields.lastKey() + 1];
                    for (int f = 0; f < row.length; f++) {
                        row[f] = fields.containsKey(f) ? fields.get(f) : "";
                    }
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
