/*
 * Checks that TimingFilter passes the very request it received on to the chain exactly once, and
 * logs a FINE record carrying requestMillis.
 */
package com.melvivik.proctorcache.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class TimingFilterTest {

    @Test
    public void passesTheRequestOnAndLogsItsTimeAtFine() throws Exception {
        final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
        // A handler on the filter's own logger captures its records. The level is lowered to FINE
        // so the timing record is not dropped, and the finally block undoes both so the logger is
        // left as other code expects it.
        Logger log = Logger.getLogger(TimingFilter.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        log.addHandler(handler);
        log.setLevel(Level.FINE);
        // The proxy answers every call with one StringBuffer holding a URL. The response passed in
        // is null, so the filter must not use it.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> new StringBuffer("http://localhost:8080/index.jsp"));
        final List<ServletRequest> passed = new CopyOnWriteArrayList<ServletRequest>();
        try {
            new TimingFilter().doFilter(request, null, (req, res) -> passed.add(req));
        } finally {
            log.removeHandler(handler);
            log.setLevel(null);
        }
        assertEquals(1, passed.size());
        // The comparison is by identity: the filter must hand on this request itself, not a
        // wrapper.
        assertTrue(passed.get(0) == request);
        // The last captured record is the one expected to carry the timing.
        LogRecord timed = records.get(records.size() - 1);
        assertEquals(Level.FINE, timed.getLevel());
        assertTrue(timed.getMessage().contains("requestMillis="));
    }
}
