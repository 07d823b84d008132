package io.bugtags.boost;

import org.junit.Test;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The JSON rules every issue, response and cache entry rests on. */
public class JsonDataTest {

    @Test
    public void lookupsNeverGiveNullAndChain() {
        JsonData data = JsonData.create("{\"a\":{\"b\":[1,{\"c\":\"x\"}]},\"s\":\"text\",\"n\":null}");
        assertEquals("x", data.optJson("a").optJson("b").optJson(1).optString("c"));
        assertEquals("", data.optJson("missing").optJson(3).optJson("deeper").optString("c"));
        assertEquals(0, data.optJson("s").length());
        assertEquals(0, data.optJson("a").optJson("b").optJson(0).length());
        assertEquals("", data.optString("n"));
        assertEquals(0, data.optJson("missing").optInt("x"));
        for (String bad : new String[]{null, "", "{\"a\":", "{} trailing", "\"top-level string\"", "12"}) {
            JsonData empty = JsonData.create(bad);
            assertEquals("{}", empty.put("k", 1).toString().replace("\"k\":1", ""));
        }
    }

    @Test
    public void viewsAreLiveAndKeysRemoveWritesThrough() {
        JsonData parent = JsonData.create("{\"child\":{\"a\":1,\"b\":2},\"list\":[{}]}");
        parent.optJson("child").put("c", "added");
        parent.optJson("list").optJson(0).put("d", true);
        parent.optJson("missing").put("lost", 1);
        Iterator<String> keys = parent.optJson("child").keys();
        keys.next();
        keys.remove();
        assertEquals("{\"child\":{\"b\":2,\"c\":\"added\"},\"list\":[{\"d\":true}]}", parent.toString());
    }

    @Test
    public void integralNumbersKeepIntegerFormAndTextRoundTrips() {
        JsonData data = JsonData.create("{\"id\":123,\"big\":12345678901,\"neg\":-7,\"d\":1.50,\"e\":2e3,\"flag\":\"true\"}");
        assertEquals("123", data.optString("id"));
        assertEquals("12345678901", data.optString("big"));
        assertEquals(12345678901L, data.optLong("big"));
        assertEquals("1.5", data.optString("d"));
        assertEquals("2000", data.optString("e"));
        assertEquals(123, data.optJson("x").put("id", data.optString("id")).optInt("id"));
        assertEquals(true, data.optBoolean("flag"));
        String text = "{\"s\":\"q\\\"b\\\\n\\nt\\t\\u0001\\u2028\\u00e9\",\"a\":[1,-2.5,true,false,null,{},[]],\"o\":{\"id\":123}}";
        JsonData parsed = JsonData.create(text);
        assertEquals("q\"b\\n\nt\t\u0001\u2028\u00e9", parsed.optString("s"));
        assertEquals(parsed.toString(), JsonData.create(parsed.toString()).toString());
        assertEquals("{\"id\":123}", parsed.optString("o"));
    }

    @Test
    public void writerEscapesPlacesCommasAndWritesNanAsNull() throws IOException {
        StringWriter out = new StringWriter();
        JsonStream stream = new JsonStream(out);
        stream.beginArray().value("a\"\\\n\u0001").value(Double.NaN).value(Double.POSITIVE_INFINITY);
        stream.value(Float.valueOf(Float.NaN));
        stream.beginObject();
        stream.name("x").value(1L);
        stream.name("o").value(new JsonStream.Streamable() {
            @Override
            public void toStream(JsonStream inner) throws IOException {
                inner.beginObject();
                inner.name("in").value((Boolean) null);
                inner.endObject();
            }
        });
        stream.name("e").beginArray().endArray().endObject().value(2.5).endArray();
        stream.close();
        assertEquals("[\"a\\\"\\\\\\n\\u0001\",null,null,null,{\"x\":1,\"o\":{\"in\":null},\"e\":[]},2.5]", out.toString());
        assertEquals(6, JsonData.create(out.toString()).length());
        assertEquals("a\"\\\n\u0001", JsonData.create(out.toString()).optString(0));

        JsonWriter bad = new JsonWriter(new StringWriter());
        bad.beginObject();
        try {
            bad.value(1L);
            throw new AssertionError("a value without a name");
        } catch (IllegalStateException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
