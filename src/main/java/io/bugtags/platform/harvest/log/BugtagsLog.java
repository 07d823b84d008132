/*
 * Collects free-form text lines for the log. `add` stamps a line, stores it in a bounded queue
 * under this object's lock, and passes the stamped line to the optional dispatcher. `get` joins
 * the stored lines, and `clear` empties them.
 */
package io.bugtags.platform.harvest.log;

import io.bugtags.boost.CircularQueue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lines go into a queue created with capacity 1000, each stamped with the time it was added.
 */
public class BugtagsLog implements ILogCollector {

    private CircularQueue<String> lines;
    /**
     * `SimpleDateFormat` is not thread-safe. It is only used by `formatLine`, which only
     * synchronized `add` calls, so every use runs under this object's lock.
     */
    final private SimpleDateFormat dateFormatter;

    private ILogDispatcher logDispatcher;


    public BugtagsLog() {
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        lines = new CircularQueue<String>(1000);
    }

    public void setLogDispatcher(ILogDispatcher logDispatcher) {
        this.logDispatcher = logDispatcher;
    }

    public synchronized void add(String log) {
        // A null line is dropped before stamping, so it is neither stored nor dispatched.
        if (log == null) return;

        String line = formatLine(log);
        this.lines.add(line);

        // The dispatcher is called while this object's lock is still held.
        if (this.logDispatcher != null) {
            this.logDispatcher.onLogDispatch(this, line);
        }
    }

    @Override
    public int type() {
        return BTGLogTypeBugtagsLog;
    }

    @Override
    public synchronized void clear() {
        this.lines.clear();
    }

    @Override
    public synchronized String get() {
        StringBuilder builder = new StringBuilder();
        int size = this.lines.size();
        int i = 0;
        for (String line : this.lines) {
            builder.append(line);
            // The newline goes only between lines, so "a" and "b" give "a\nb" with no trailing
            // newline, and an empty queue gives "".
            if (i < size - 1) builder.append("\n");
            i++;
        }
        return builder.toString();
    }

    @Override
    public void dispatchAll() {

    }

    /**
     * Stamps the current time; add() calls it, so each line keeps the time it was logged.
     */
    private String formatLine(String log) {
        return dateFormatter.format(new Date()) + ": " + log;
    }
}
