/*
 * Tests the NameResolver command-line program end to end by starting it in a child JVM whose
 * http_proxy points at an HttpServer on a free loopback port. Each test first sets the reply body,
 * and sometimes the status, in shared fields. The server handler sends that reply and records each
 * decoded query, so tests can check which name was asked for. run requires exit status 0 and
 * returns the printed lines; resolve keeps only the last one.
 */
package it.raldedex.oats.ia2.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the program as its own process with http_proxy pointing at a local server that answers in
 * SESAME's place, so no test reaches the real service.
 */
class NameResolverTest {

    /**
     * Three distinct positions, so each assertion shows which resolver's jpos the program printed.
     */
    private static final String S = "00:42:44.33 +41:16:07.5";
    private static final String N = "00:42:44.35 +41:16:08.6";
    private static final String V = "00:42:44.30 +41:16:09.0";

    private HttpServer server;
    /**
     * The handler runs on server threads while the test thread reads, so these fields use a
     * thread-safe list and volatile writes.
     */
    private final List<String> receivedNames = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile String answer;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which proxyAddress reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The whole query is the target name, decoded so assertions compare plain text such as
            // "NGC 224".
            receivedNames.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), UTF_8));
            // answer must be set before the program runs; the same body goes out with whatever
            // status is current.
            byte[] body = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private static String sesame(String... resolvers) {
        // With no arguments this gives an empty Target, the reply used for the not-found case.
        return "<?xml version=\"1.0\"?><Sesame><Target>" + String.join("", resolvers) + "</Target></Sesame>";
    }

    private static String resolver(String name, String jpos) {
        // A null jpos yields a Resolver element with no position.
        return "<Resolver name=\"" + name + "\">" + (jpos == null ? "" : "<jpos>" + jpos + "</jpos>") + "</Resolver>";
    }

    private List<String> run(String proxy, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                Path.of(NameResolver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                NameResolver.class.getName()));
        command.addAll(List.of(args));
        // Only stdout is asserted; stderr is discarded so it cannot fill a pipe and stall the
        // child.
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("http_proxy", proxy);
        Process process = builder.start();
        // All of stdout is read before waitFor, so the child never blocks writing to a full pipe.
        List<String> lines = new String(process.getInputStream().readAllBytes(), UTF_8).lines().toList();
        assertEquals(0, process.waitFor());
        return lines;
    }

    private String proxyAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private String resolve(String name) throws Exception {
        List<String> lines = run("http://" + proxyAddress(), name);
        // The first line echoes the target name and the last holds the position or message.
        return lines.get(lines.size() - 1);
    }

    @Test
    void commandLineJoinsArgumentsAndPrintsTargetThenPosition() throws Exception {
        answer = sesame(resolver("Simbad", S), resolver("NED", N), resolver("VizieR", V));
        assertEquals(List.of("NGC 224", S), run("http://" + proxyAddress(), "NGC", "224"));
        // The arguments "NGC" and "224" arrive as one query joined by a single space.
        assertEquals(List.of("NGC 224"), receivedNames);
    }

    @Test
    void preferredCatalogueIsSimbadThenNedThenVizier() throws Exception {
        answer = sesame(resolver("VizieR", V), resolver("NED", N));
        assertEquals(N, resolve("M 31"));
        answer = sesame(resolver("VizieR", V));
        assertEquals(V, resolve("M 31"));
    }

    @Test
    void answersWithoutPositionAreReported() throws Exception {
        answer = sesame();
        assertEquals("Object Not Found", resolve("Nowhere 1"));
        answer = sesame(resolver("Simbad", null), resolver("NED", null));
        assertEquals("Object Not Resolved", resolve("Sun"));
    }

    @Test
    void httpErrorOrProxyWithoutPortGivesTheNameBack() throws Exception {
        status = 500;
        answer = "Internal Server Error";
        assertEquals("M 31", resolve("M 31"));
        // With no port in the proxy address, the program prints the name twice and still exits 0.
        assertEquals(List.of("M 31", "M 31"), run("http://127.0.0.1", "M", "31"));
    }

    @Test
    void proxyWithoutSchemeOrWithTrailingSlashIsHonoured() throws Exception {
        answer = sesame(resolver("Simbad", S));
        List<String> lines = run(proxyAddress(), "M", "31");
        assertEquals(List.of("M 31", S), lines);
        assertEquals(List.of("M 31", S), run("http://" + proxyAddress() + "/", "M", "31"));
        // Both proxy spellings reached this server, once each.
        assertEquals(List.of("M 31", "M 31"), receivedNames);
    }
}
