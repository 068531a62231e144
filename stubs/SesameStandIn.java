/*
 * Stand-in for the SESAME name-resolver web service, for running NameResolver here, where the real
 * service can't be reached. It serves HTTP on 127.0.0.1:PORT as the proxy that http_proxy names,
 * takes the target name from the query of the requested URL and answers it from the catalogue file
 * stubs/sesame-catalogue.txt, in the XML form that NameResolver parses.
 *
 * Start it from the project root: java stubs/SesameStandIn.java PORT
 */

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public class SesameStandIn {

    private static final Path CATALOGUE = Path.of("stubs", "sesame-catalogue.txt");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> catalogue = Files.readAllLines(CATALOGUE, UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String name = query == null ? "" : URLDecoder.decode(query, UTF_8);
            byte[] body = answer(name, catalogue).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("SESAME stand-in on 127.0.0.1:" + port + ", answering from " + CATALOGUE);
    }

    /**
     * One Resolver element for each catalogue line that holds the name, with a jpos element where
     * that line gives a position; no Resolver element when no line holds the name.
     */
    private static String answer(String name, List<String> lines) {
        String wanted = key(name);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Sesame>\n<Target>\n");
        for (String line : lines) {
            // catalogue | object name | J2000 position, or nothing
            String[] fields = line.split("\\|", -1);
            if (line.startsWith("#") || fields.length != 3 || !key(fields[1]).equals(wanted)) {
                continue;
            }
            xml.append("  <Resolver name=\"").append(fields[0].trim()).append("\">");
            if (!fields[2].isBlank()) {
                xml.append("<jpos>").append(fields[2].trim()).append("</jpos>");
            }
            xml.append("</Resolver>\n");
        }
        return xml.append("</Target>\n</Sesame>\n").toString();
    }

    /** Names match whatever their case and spacing: "ngc224" is "NGC 224". */
    private static String key(String name) {
        return name.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }
}
