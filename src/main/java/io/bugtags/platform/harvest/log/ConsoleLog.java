package io.bugtags.platform.harvest.log;

import io.bugtags.boost.CircularQueue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The system log of this process, read on demand with logcat. At most the last 1000 lines are
 * kept, and clear() hides every line read so far.
 */
public class ConsoleLog implements ILogCollector {
    private static final int MAX_LINES = 1000;

    /**
     * The last line when clear() ran; get() returns only the lines after it. Null returns all.
     */
    private String lastClearedLine;

    public ConsoleLog() {
    }

    @Override
    public int type() {
        return BTGLogTypeConsoleLog;
    }

    @Override
    public synchronized void clear() {
        List<String> lines = readLines();
        if (!lines.isEmpty()) {
            lastClearedLine = lines.get(lines.size() - 1);
        }
    }

    /**
     * Lines are joined with "\n", with none after the last. If the marked line is no longer in the
     * log, every line is newer and all are returned. "" when logcat cannot run.
     */
    @Override
    public synchronized String get() {
        List<String> lines = readLines();
        int from = lastClearedLine == null ? 0 : lines.lastIndexOf(lastClearedLine) + 1;
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < lines.size(); i++) {
            if (i > from) builder.append("\n");
            builder.append(lines.get(i));
        }
        return builder.toString();
    }

    @Override
    public void dispatchAll() {

    }

    /**
     * Dumps this process's log (logcat -d) and keeps the last MAX_LINES lines, without logcat's
     * "--------- beginning of" buffer headers.
     */
    private List<String> readLines() {
        CircularQueue<String> lines = new CircularQueue<String>(MAX_LINES);
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time",
              "--pid=" + android.os.Process.myPid()});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("--------- beginning of")) continue;
                    lines.add(line);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return new ArrayList<String>();
        } finally {
            if (process != null) process.destroy();
        }
        return new ArrayList<String>(lines);
    }
}
