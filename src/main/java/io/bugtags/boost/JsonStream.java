/*
 * JSON writer with extra value overloads for nullable Booleans, self-serializing objects, string
 * maps, string collections and raw file contents. It keeps its own reference to the underlying
 * Writer so file contents can be copied into it directly. The nested interfaces describe how model
 * objects write themselves, parse from JsonData and track changes.
 */
package io.bugtags.boost;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public class JsonStream extends JsonWriter {
    private Writer out;

    public JsonStream(Writer out) {
        super(out);
        this.out = out;
    }

    @Override
    public JsonStream name(String name) throws IOException {
        super.name(name);
        return this;
    }

    public void value(Boolean value) throws IOException {
        if (value == null) {
            // A null Boolean is written as JSON null, not as false.
            nullValue();
        } else {
            super.value(value.booleanValue());
        }
    }

    public interface Streamable {
        void toStream(JsonStream stream) throws IOException;
    }

    public void value(Streamable streamable) throws IOException {
        // Delegates to the object, which writes its own names and values into this stream.
        streamable.toStream(this);
    }

    public void value(File file) throws IOException {
        // Flushes pending JSON text first so it reaches the writer ahead of the file contents. The
        // file is then copied verbatim into the writer, bypassing this writer's own tracking, so
        // the file must already hold a valid JSON value for this position.
        super.flush();

        FileReader input = null;
        try {
            input = new FileReader(file);
            IoUtils.copy(input, out);
        } finally {
            IoUtils.closeQuietly(input);
        }
        out.flush();
    }

    public void value(Map<String, String> map) throws IOException {
        beginObject();
        // Each entry becomes one string-valued member, written in the map's own iteration order.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            name(entry.getKey()).value(entry.getValue());
        }
        endObject();
    }

    public void value(Collection<String> collection) throws IOException {
        beginArray();
        for(String str : collection) {
            value(str);
        }
        endArray();
    }

    public interface Deserializable {
        void parse(JsonData data);
    }

    public interface StateStream {
        void append(JsonStream stream) throws IOException;
    }

    public interface Modifiable {
        boolean isDirty();
        void markDirty(boolean dirty);
    }
}
