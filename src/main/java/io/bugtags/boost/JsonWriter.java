/*
 * Writes JSON text token by token, keeping a stack of scope states that decides where commas and
 * colons go and rejects calls that break the nesting. Each begin call pushes a state and its end
 * call pops it; every value first goes through beforeValue, which advances the top state or writes
 * the separating comma. The bottom entry tracks the document itself, so a second top-level value
 * throws.
 */
package io.bugtags.boost;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;

/**
 * Streaming JSON writer. Every call writes its text straight to the Writer, with no buffering
 * of its own, so a StringWriter holds the text at once. It places commas and colons itself and
 * throws IllegalStateException when the calls do not nest (a name outside an object, a second
 * top-level value). A double that is NaN or infinite is written as null, so the text stays JSON.
 */
public class JsonWriter implements Closeable, Flushable {

    /**
     * Scope states kept on the stack; the EMPTY and NONEMPTY variants tell whether a comma is
     * needed before the next element.
     */
    private static final int EMPTY_DOCUMENT = 0;
    private static final int NONEMPTY_DOCUMENT = 1;
    private static final int EMPTY_ARRAY = 2;
    private static final int NONEMPTY_ARRAY = 3;
    private static final int EMPTY_OBJECT = 4;
    /** An object whose last name has no value yet. */
    private static final int DANGLING_NAME = 5;
    private static final int NONEMPTY_OBJECT = 6;

    private final Writer out;

    /**
     * Starts with room for 32 levels and doubles in push when full, so nesting depth has no fixed
     * limit.
     */
    private int[] stack = new int[32];
    private int stackSize = 0;

    public JsonWriter(Writer out) {
        this.out = out;
        push(EMPTY_DOCUMENT);
    }

    public JsonWriter beginObject() throws IOException {
        // The object is itself a value in its enclosing scope, so the comma or state change
        // happens before the new scope is pushed.
        beforeValue();
        push(EMPTY_OBJECT);
        out.write('{');
        return this;
    }

    public JsonWriter endObject() throws IOException {
        return endScope(EMPTY_OBJECT, NONEMPTY_OBJECT, '}');
    }

    public JsonWriter beginArray() throws IOException {
        beforeValue();
        push(EMPTY_ARRAY);
        out.write('[');
        return this;
    }

    public JsonWriter endArray() throws IOException {
        return endScope(EMPTY_ARRAY, NONEMPTY_ARRAY, ']');
    }

    public JsonWriter name(String name) throws IOException {
        int context = peek();
        // A name after an earlier entry gets a comma; in an array, after a dangling name or at
        // document level it throws.
        if (context == NONEMPTY_OBJECT) {
            out.write(',');
        } else if (context != EMPTY_OBJECT) {
            throw new IllegalStateException("Nesting problem.");
        }
        // Marking the name dangling makes the next value switch the state to NONEMPTY_OBJECT, and
        // makes a second name in a row throw.
        stack[stackSize - 1] = DANGLING_NAME;
        string(name);
        out.write(':');
        return this;
    }

    /**
     * A null string is written as JSON null.
     */
    public JsonWriter value(String value) throws IOException {
        if (value == null) {
            return nullValue();
        }
        beforeValue();
        string(value);
        return this;
    }

    public JsonWriter value(boolean value) throws IOException {
        beforeValue();
        out.write(value ? "true" : "false");
        return this;
    }

    public JsonWriter value(long value) throws IOException {
        beforeValue();
        out.write(Long.toString(value));
        return this;
    }

    /**
     * NaN and the infinities are written as null.
     */
    public JsonWriter value(double value) throws IOException {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return nullValue();
        }
        beforeValue();
        out.write(Double.toString(value));
        return this;
    }

    /**
     * A null number, NaN and the infinities are written as null.
     */
    public JsonWriter value(Number value) throws IOException {
        if (value == null) {
            return nullValue();
        }
        // The text of the number is written as is, e.g. a BigDecimal of 1.50 gives 1.50; the
        // string checks catch Double and Float NaN and infinities.
        String text = value.toString();
        if (text.equals("NaN") || text.equals("Infinity") || text.equals("-Infinity")) {
            return nullValue();
        }
        beforeValue();
        out.write(text);
        return this;
    }

    public JsonWriter nullValue() throws IOException {
        beforeValue();
        out.write("null");
        return this;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Emptying the stack makes any later call throw at peek with the closed message.
        out.close();
        stackSize = 0;
    }

    private void push(int context) {
        if (stackSize == stack.length) {
            // For example, the 33rd push finds 32 entries and grows the array to 64.
            int[] bigger = new int[stackSize * 2];
            System.arraycopy(stack, 0, bigger, 0, stackSize);
            stack = bigger;
        }
        stack[stackSize++] = context;
    }

    private int peek() {
        if (stackSize == 0) {
            throw new IllegalStateException("JsonWriter is closed.");
        }
        return stack[stackSize - 1];
    }

    private JsonWriter endScope(int empty, int nonempty, char bracket) throws IOException {
        int context = peek();
        // endObject inside an array or with a name still dangling throws here; ending at document
        // level also throws, since the document states never match.
        if (context != empty && context != nonempty) {
            throw new IllegalStateException("Nesting problem.");
        }
        stackSize--;
        out.write(bracket);
        return this;
    }

    /**
     * Writes the comma or updates the state that a value at this position needs.
     */
    private void beforeValue() throws IOException {
        switch (peek()) {
            // The first top-level value only marks the document as nonempty; no comma is written.
            case EMPTY_DOCUMENT:
                stack[stackSize - 1] = NONEMPTY_DOCUMENT;
                break;
            case EMPTY_ARRAY:
                stack[stackSize - 1] = NONEMPTY_ARRAY;
                break;
            case NONEMPTY_ARRAY:
                out.write(',');
                break;
            case DANGLING_NAME:
                stack[stackSize - 1] = NONEMPTY_OBJECT;
                break;
            case NONEMPTY_DOCUMENT:
                throw new IllegalStateException("JSON must have only one top-level value.");
            // EMPTY_OBJECT and NONEMPTY_OBJECT land here, because a value in an object needs
            // name() first.
            default:
                throw new IllegalStateException("Nesting problem.");
        }
    }

    private void string(String value) throws IOException {
        out.write('"');
        // last marks the start of the current run of unescaped chars, which is written in one call
        // before each escape, so plain text needs a single write.
        int last = 0;
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            String replacement;
            if (c == '"') {
                replacement = "\\\"";
            } else if (c == '\\') {
                replacement = "\\\\";
            } else if (c == '\n') {
                replacement = "\\n";
            } else if (c == '\r') {
                replacement = "\\r";
            } else if (c == '\t') {
                replacement = "\\t";
            } else if (c == '\b') {
                replacement = "\\b";
            } else if (c == '\f') {
                replacement = "\\f";
            } else if (c < 0x20) {
                replacement = String.format("\\u%04x", (int) c);
            } else {
                continue;
            }
            if (last < i) {
                out.write(value, last, i - last);
            }
            out.write(replacement);
            last = i + 1;
        }
        // The tail after the last escape, or the whole string when nothing was escaped.
        if (last < length) {
            out.write(value, last, length - last);
        }
        out.write('"');
    }
}
