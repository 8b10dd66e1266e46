package com.melvivik.proctorcache;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.rules.ExternalResource;

/**
 * Starts the real cache on settings in the test's working directory, with one HTTP server of the JDK
 * on localhost standing as its proxy and as the origin of the content. As a rule, it starts each test
 * with no metadata and no logs, and shuts the cache down after it.
 */
public class CacheTestSupport extends ExternalResource {
    /** "METHOD uri" of each request the server received, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<String>();
    /** The Log field of each form posted to /Logs. */
    public static final List<String> logs = new CopyOnWriteArrayList<String>();

    /**
     * Keyed by path alone, so a proxied request with an absolute URI finds the same body. These
     * maps are static and never cleared, so a path served once stays served for the rest of the
     * run.
     */
    private static final Map<String, byte[]> bodies = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private static final Map<String, String> md5Headers = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * One server per JVM, made on first use. Its port is known only after it binds, so every URL
     * and the proxyPort setting must come from server().
     */
    private static HttpServer server;

    private static synchronized HttpServer server() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", CacheTestSupport::handle);
            server.start();
        }
        return server;
    }

    /** Serves body at path, with an x-amz-meta-content-md5 header unless md5Header is null. */
    public static String serve(String path, String body, String md5Header) throws IOException {
        // Stored as UTF-8 bytes; the Content-Length sent below counts these bytes, not characters.
        bodies.put(path, body.getBytes("UTF-8"));
        // A null is stored too, so serving the same path again with a null header drops the
        // earlier header.
        md5Headers.put(path, md5Header);
        return url(path);
    }

    /** The Base64 MD5 of body, as a content header carries it. */
    public static String md5(String body) {
        return Base64.encodeBase64String(DigestUtils.md5(body));
    }

    public static String url(String path) throws IOException {
        return "http://localhost:" + server().getAddress().getPort() + path;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(exchange.getRequestMethod() + " " + uri);
        if (uri.getPath().equals("/Logs")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            for (String field : form.split("&")) {
                // Only the Log field is kept. URLDecoder also turns each '+' into a space.
                if (field.startsWith("Log=")) {
                    logs.add(URLDecoder.decode(field.substring(4), "UTF-8"));
                }
            }
        }
        byte[] body = bodies.get(uri.getPath());
        // PURGE, POST and any other method get 200 with no body (-1), whether or not the path is
        // served.
        if (!exchange.getRequestMethod().equals("GET")) {
            exchange.sendResponseHeaders(200, -1);
        } else if (body == null) {
            // A GET of a path never passed to serve gets 404; the loader records it as "Failed to
            // load content".
            exchange.sendResponseHeaders(404, -1);
        } else {
            if (md5Headers.get(uri.getPath()) != null) {
                exchange.getResponseHeaders().add("x-amz-meta-content-md5", md5Headers.get(uri.getPath()));
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        // Every branch ends the exchange here, including the two that send no body.
        exchange.close();
    }

    @Override
    protected void before() {
        // Each test starts with no forms and no rotated logs left by an earlier one. The static
        // requests and logs lists are not cleared; a test that needs them empty clears them
        // itself.
        new File("cache/metaData.xml").delete();
        File[] logFiles = new File("squid/logs").listFiles();
        for (int i = 0; logFiles != null && i < logFiles.length; i++) {
            logFiles[i].delete();
        }
    }

    @Override
    protected void after() {
        // This is null when the test never started the cache.
        if (Cache.getInstance() != null) {
            Cache.getInstance().shutdown();
        }
    }

    /** The settings, as etc/proctorcache.properties in the working directory holds them. */
    public static Properties settings(boolean loggerEnabled) throws IOException {
        // The directories must exist before the file below is stored and before the cache writes
        // into them.
        new File("cache").mkdirs();
        new File("squid/logs").mkdirs();
        new File("etc").mkdirs();
        Properties settings = new Properties();
        settings.setProperty("cacheDefaultMaxAge", "1800");
        settings.setProperty("cacheDir", "cache");
        settings.setProperty("cacheServerName", "ProctorCache");
        settings.setProperty("cacheServiceName", "ProctorCache_Squid");
        settings.setProperty("metaDataFile", "cache/metaData.xml");
        // The log endpoint and the proxy are the same server, so POSTs to /Logs and proxied GETs
        // and PURGEs all land in requests.
        settings.setProperty("logURL", url("/Logs"));
        settings.setProperty("pearsonExternalLoggerEnabled", String.valueOf(loggerEnabled));
        settings.setProperty("buildDate", "none");
        settings.setProperty("buildVersion", "test");
        settings.setProperty("proxyHost", "localhost");
        settings.setProperty("proxyPort", String.valueOf(server().getAddress().getPort()));
        settings.setProperty("proctorPwd", "");
        settings.setProperty("squidHomeDir", "squid");
        settings.setProperty("cacheLogsDir", "squid/logs");
        settings.setProperty("cacheAccessLogName", "access.log.");
        // ZeroConfigContextListenerTest expects this port to be advertised.
        settings.setProperty("httpPort", "18080");
        // Written to disk as well as returned, so code that rereads etc/proctorcache.properties
        // sees the same values.
        try (FileOutputStream out = new FileOutputStream("etc/proctorcache.properties")) {
            settings.store(out, null);
        }
        return settings;
    }

    public static Cache start(boolean loggerEnabled) throws Exception {
        return Cache.startup(settings(loggerEnabled));
    }

    /**
     * Starts the cache with the logger disabled and waits past the maintainer's first round, in which the
     * loader sweeps once; content set waiting after that is loaded only on the next round, 30 seconds later.
     */
    public static Cache startSettled() throws Exception {
        Cache cache = start(false);
        await("the first round", 10, () -> new File("cache/metaData.xml").exists());
        // The file appears partway through the first round. The extra second lets that round's
        // sweep finish before the test sets entries waiting.
        Thread.sleep(1000);
        return cache;
    }

    /** A POST of the given body, as the bean pages hand it on. */
    public static HttpServletRequest post(String contentType, byte[] body) {
        ByteArrayInputStream input = new ByteArrayInputStream(body);
        ServletInputStream servletInput = new ServletInputStream() {
            public int read() { return input.read(); }
            // Only blocking reads work: isReady is always true and a read listener is ignored.
            public boolean isFinished() { return input.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(CacheTestSupport.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    // Any method not listed returns null, including getHeader and getParameter. A
                    // method with a primitive return would fail on that null.
                    switch (method.getName()) {
                        case "getMethod": return "POST";
                        case "getContentType": return contentType;
                        case "getContentLength": return body.length;
                        // The cast is needed: returning an Integer for a long-returning method
                        // makes the proxy throw ClassCastException.
                        case "getContentLengthLong": return (long) body.length;
                        case "getInputStream": return servletInput;
                        default: return null;
                    }
                });
    }

    /** Waits up to the given seconds for the condition to hold, and fails if it doesn't. */
    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // The long multiply keeps large waits from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one that becomes true on the last
            // pass still succeeds.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
