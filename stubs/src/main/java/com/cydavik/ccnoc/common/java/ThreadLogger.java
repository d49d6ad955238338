// Stand-in for the ThreadLogger of Polaris's maker, which cannot be had: each thread keeps a stack of
// prefixes, and every message is written through java.util.logging with the prefix on top of the stack.
package com.cydavik.ccnoc.common.java;

import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadLogger {

    private static final ThreadLocal<Deque<String>> s_prefixes = ThreadLocal.withInitial(ArrayDeque::new);

    private final Logger m_logger;
    private final String m_className;

    private ThreadLogger(Class<?> clazz) {
        m_className = clazz.getName();
        m_logger = Logger.getLogger(m_className);
    }

    public static void pushPrefix(String prefix) {
        s_prefixes.get().push(prefix);
    }

    public static void popPrefix() {
        s_prefixes.get().poll();
    }

    public static ThreadLogger getLogger(Class<?> clazz) {
        return new ThreadLogger(clazz);
    }

    public boolean isTraceEnabled() { return m_logger.isLoggable(Level.FINEST); }
    public boolean isDebugEnabled() { return m_logger.isLoggable(Level.FINE); }
    public boolean isInfoEnabled() { return m_logger.isLoggable(Level.INFO); }

    public void trace(String message) { log(Level.FINEST, message, null, null); }
    public void trace(String pattern, Object[] arguments) { log(Level.FINEST, pattern, arguments, null); }
    public void trace(String message, Throwable thrown) { log(Level.FINEST, message, null, thrown); }
    public void debug(String message) { log(Level.FINE, message, null, null); }
    public void debug(String pattern, Object[] arguments) { log(Level.FINE, pattern, arguments, null); }
    public void debug(String message, Throwable thrown) { log(Level.FINE, message, null, thrown); }
    public void info(String message) { log(Level.INFO, message, null, null); }
    public void info(String pattern, Object[] arguments) { log(Level.INFO, pattern, arguments, null); }
    public void info(String message, Throwable thrown) { log(Level.INFO, message, null, thrown); }
    public void warn(String message) { log(Level.WARNING, message, null, null); }
    public void warn(String pattern, Object[] arguments) { log(Level.WARNING, pattern, arguments, null); }
    public void warn(String message, Throwable thrown) { log(Level.WARNING, message, null, thrown); }
    public void error(String message) { log(Level.SEVERE, message, null, null); }
    public void error(String pattern, Object[] arguments) { log(Level.SEVERE, pattern, arguments, null); }
    public void error(String message, Throwable thrown) { log(Level.SEVERE, message, null, thrown); }
    public void fatal(String message) { log(Level.SEVERE, message, null, null); }

    private void log(Level level, String message, Object[] arguments, Throwable thrown) {
        if (!m_logger.isLoggable(level)) {
            return;
        }
        String text = arguments == null ? message : MessageFormat.format(message, arguments);
        String prefix = s_prefixes.get().peek();
        m_logger.logp(level, m_className, null, prefix == null ? text : "[" + prefix + "] " + text, thrown);
    }
}
