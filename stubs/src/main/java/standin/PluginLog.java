// Stand-in of the server API for running and testing the plugin: loggers that print one line a record.
package standin;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class PluginLog {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private PluginLog() { }

    /** A fresh logger printing "[time LEVEL]: [prefix] message" to standard output (no prefix when null). */
    public static Logger create(String prefix) {
        Logger l = Logger.getAnonymousLogger();
        // Bukkit's PluginLogger passes records on to the server's logger; this one has no parent
        // handlers and prints straight to standard output.
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String msg = r.getParameters() == null ? r.getMessage() : java.text.MessageFormat.format(r.getMessage(), r.getParameters());
                System.out.println("[" + LocalTime.now().format(TIME) + " " + r.getLevel() + "]: " + (prefix == null ? "" : "[" + prefix + "] ") + msg);
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
            }

            @Override public void flush() { System.out.flush(); }

            @Override public void close() { }
        });
        return l;
    }
}
