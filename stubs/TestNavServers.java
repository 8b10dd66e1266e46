/*
 * Stand-in for the two outside servers that ProctorCache talks to, which can't be had here, on one
 * port on localhost:
 * - the TestNav content server: serves the files of the folder named on the command line, each with
 *   an x-amz-meta-content-md5 header (Base64 of the file's MD5) computed when this program starts,
 *   as the store records it on upload; a file changed afterwards is served with a checksum that no
 *   longer matches it.
 * - the error-log service (path /Logs) that SquidCache's ErrorDeliverThread posts to: it decodes
 *   the form and prints each Log value that it receives.
 *
 * Run from the project's root: java stubs/TestNavServers.java <folder> [port, 8090 by default]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TestNavServers {
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = (args.length > 1) ? Integer.parseInt(args[1]) : 8090;

        // the checksums, as recorded when the content was put in the store
        Map<String, String> md5Headers = new HashMap<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
            md5Headers.put("/" + folder.relativize(file).toString().replace('\\', '/'), Base64.getEncoder().encodeToString(md5));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Logs", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : form.split("&")) {
                String[] nameValue = field.split("=", 2);
                if (nameValue.length == 2 && URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).equals("Log")) {
                    System.out.println("Log: " + URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            respond(exchange, 200, new byte[0]);
        });
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(1));
            if (!Files.isRegularFile(file)) {
                respond(exchange, 404, new byte[0]);
                return;
            }
            if (md5Headers.containsKey(path)) {
                exchange.getResponseHeaders().add("x-amz-meta-content-md5", md5Headers.get(path));
            }
            respond(exchange, 200, Files.readAllBytes(file));
        });
        server.start();
        System.out.println("Serving " + folder + " and /Logs on http://localhost:" + port + "/");
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
