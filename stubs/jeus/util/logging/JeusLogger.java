// Stand-in for JEUS: its logger, a java.util.logging.Logger that also takes two message parameters.
package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class JeusLogger extends Logger {

    protected JeusLogger(String name) {
        super(name, null);
    }

    public static synchronized Logger getLogger(String name) {
        LogManager manager = LogManager.getLogManager();
        Logger logger = manager.getLogger(name);
        if (logger == null) {
            logger = new JeusLogger(name);
            manager.addLogger(logger);
        }
        return logger;
    }

    public void log(Level level, String msg, Object param1, Object param2) {
        log(level, msg, new Object[] {param1, param2});
    }
}
