/*
 * Stream and file helpers that copy through fixed 4096-unit buffers; the file methods open their
 * own streams and close them in finally through closeQuietly, while copy and convertStreamToString
 * leave the caller's streams open.
 */
package io.bugtags.boost;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Small stream and file helpers. Text files are read and written as UTF-8.
 */
public class IoUtils {

    /**
     * Charset name passed to every reader, writer and byte-to-text conversion here.
     */
    private static final String UTF_8 = "UTF-8";
    private static final int BUFFER_SIZE = 4096;

    /**
     * Closes the argument, if not null, and ignores an IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Copies all characters; neither side is closed.
     */
    public static void copy(Reader input, Writer output) throws IOException {
        char[] buffer = new char[BUFFER_SIZE];
        int n;
        // Only the n chars read this round are written, so a short last read does not copy stale
        // buffer contents.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
    }

    public static String readFile(String path) throws IOException {
        // Null until the stream opens, so if the FileInputStream constructor throws, closeQuietly
        // gets null and does nothing.
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(path), UTF_8);
            StringWriter writer = new StringWriter();
            copy(reader, writer);
            return writer.toString();
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Replaces the file's content with the given text.
     */
    public static void writeFile(String content, String path) throws IOException {
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(path), UTF_8);
            writer.write(content);
            // Flushing before close lets an error writing the buffered text surface as an
            // exception instead of being swallowed by closeQuietly.
            writer.flush();
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Copies raw bytes, overwriting dest; both files are closed even when the copy fails.
     */
    public static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
        } finally {
            // Input is closed first; closeQuietly ignores its errors, so output is still closed.
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text. The stream is left open.
     */
    public static String convertStreamToString(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        // Decoding once at the end, not per buffer, keeps a multi-byte UTF-8 character split
        // across two reads intact.
        return bytes.toString(UTF_8);
    }
}
