/*
 * Logs each HTTP request's URL and how long the rest of the filter chain took to handle it, both
 * at FINE level. Clock reads and message building happen only when FINE logging is enabled.
 */
package com.melvivik.proctorcache.servlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class TimingFilter implements Filter {
    private static Logger log =
        Logger.getLogger(TimingFilter.class.getName());

    public void destroy() {
    }

    public void doFilter(
        ServletRequest servletRequest,
        ServletResponse servletResponse,
        FilterChain filterChain
    )
        throws IOException, ServletException
    {
        if (servletRequest instanceof HttpServletRequest) {
            HttpServletRequest httpServletRequest = ((HttpServletRequest) servletRequest);
            long startTime = 0;
            long nanos = 0;
            // Checking the level first skips string building and the clock read when FINE is off.
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "requestURI=" + httpServletRequest.getRequestURL());
                startTime = System.nanoTime();
            }
        
            filterChain.doFilter(servletRequest, servletResponse);
	
            if (log.isLoggable(Level.FINE)) {
                nanos = System.nanoTime() - startTime;
                // Rounds to whole microseconds, then divides down to milliseconds with three
                // decimals. For example, 1,234,567 ns becomes 1234.567, which rounds to 1235 and
                // gives 1.235 ms.
                log.log(Level.FINE, "requestURI=" + httpServletRequest.getRequestURL() +
                    ", requestMillis=" + (Math.round((nanos)/1000.0) / 1000.0));
            }
        }
    }

    public void init(FilterConfig filterConfig)
        throws ServletException
    {
        // do nothing
    }
}
