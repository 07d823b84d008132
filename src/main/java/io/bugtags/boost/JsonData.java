package io.bugtags.boost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mutable JSON tree. A node holds a LinkedHashMap (an object, keys in their order) or an
 * ArrayList (an array); the values in them are String, Integer/Long (integral numbers), Double,
 * Boolean, null, and nested maps and lists.
 * optJson returns a live view on the nested container, so a put through it changes the parent;
 * a missing or non-container value gives a new empty object that is attached to nothing.
 * The opt* readers never throw and never return null.
 */
public class JsonData {

    private final Object data;

    private JsonData(Object data) {
        this.data = data;
    }

    /**
     * Parses JSON text. Empty, null or malformed text, or text whose top level is not an object
     * or an array, gives an empty object.
     */
    public static JsonData create(String json) {
        if (json != null) {
            try {
                Object value = toTree(new JSONTokener(json).nextValue());
                if (value instanceof Map || value instanceof List) {
                    return new JsonData(value);
                }
            } catch (JSONException e) {
                // malformed: an empty object below
            }
        }
        return newMap();
    }

    /**
     * An object holding a copy of the map's entries.
     */
    public static JsonData create(Map<String, String> map) {
        return new JsonData(new LinkedHashMap<String, Object>(map));
    }

    public static JsonData newMap() {
        return new JsonData(new LinkedHashMap<String, Object>());
    }

    public JsonData optJson(String key) {
        return wrap(get(key));
    }

    public JsonData optJson(int index) {
        return wrap(get(index));
    }

    /**
     * "" when missing or null; numbers in plain form ("123", "1.5").
     */
    public String optString(String key) {
        return asString(get(key));
    }

    public String optString(int index) {
        return asString(get(index));
    }

    public int optInt(String key) {
        return (int) asLong(get(key));
    }

    public long optLong(String key) {
        return asLong(get(key));
    }

    public double optDouble(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * true for true, "true" (any case) and non-zero numbers or numeric strings.
     */
    public boolean optBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true")) {
                return true;
            }
            try {
                return Double.parseDouble(text) != 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public boolean has(String key) {
        return data instanceof Map && ((Map<?, ?>) data).containsKey(key);
    }

    /**
     * The number of entries of an object or of elements of an array.
     */
    public int length() {
        if (data instanceof Map) {
            return ((Map<?, ?>) data).size();
        }
        return ((List<?>) data).size();
    }

    /**
     * Sets a value of an object (an array is left as it is). A JsonData value is stored as its
     * own map or list, shared, so later changes through either show in both.
     */
    @SuppressWarnings("unchecked")
    public JsonData put(String key, Object value) {
        if (data instanceof Map) {
            if (value instanceof JsonData) {
                value = ((JsonData) value).data;
            }
            ((Map<String, Object>) data).put(key, value);
        }
        return this;
    }

    /**
     * The keys of an object in their order; the iterator's remove() removes the entry from this
     * object. An array has no keys.
     */
    @SuppressWarnings("unchecked")
    public Iterator<String> keys() {
        if (data instanceof Map) {
            return ((Map<String, Object>) data).keySet().iterator();
        }
        return Collections.<String>emptyList().iterator();
    }

    /**
     * The underlying LinkedHashMap or ArrayList itself, not a copy.
     */
    public Object getRawData() {
        return data;
    }

    /**
     * The JSON text, which create(String) reads back.
     */
    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        try {
            write(new JsonWriter(sw), data);
        } catch (IOException e) {
            // a StringWriter does not throw
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    private Object get(String key) {
        if (data instanceof Map) {
            return ((Map<?, ?>) data).get(key);
        }
        return null;
    }

    private Object get(int index) {
        if (data instanceof List) {
            List<?> list = (List<?>) data;
            if (index >= 0 && index < list.size()) {
                return list.get(index);
            }
        }
        return null;
    }

    private static JsonData wrap(Object value) {
        if (value instanceof Map || value instanceof List) {
            return new JsonData(value);
        }
        return newMap();
    }

    private static String asString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return String.valueOf(d);
            }
            if (d == 0) {
                return "0";
            }
            return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Map || value instanceof List) {
            return new JsonData(value).toString();
        }
        return value.toString();
    }

    private static long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(text);
                } catch (NumberFormatException e2) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static void write(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof Map) {
            writer.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writer.name(String.valueOf(entry.getKey()));
                write(writer, entry.getValue());
            }
            writer.endObject();
        } else if (value instanceof List) {
            writer.beginArray();
            for (Object element : (List<?>) value) {
                write(writer, element);
            }
            writer.endArray();
        } else if (value instanceof Boolean) {
            writer.value(((Boolean) value).booleanValue());
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else {
            writer.value(value.toString());
        }
    }

    /**
     * Turns what the platform's JSON reader gives into the maps, lists and plain values held here.
     */
    private static Object toTree(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toTree(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toTree(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
