/*
 * Tests VersionChecker against a local HTTP server that answers with a chosen published version.
 * The checker reaches the server through the system property dscript.version.url. Each test sets
 * that property, and it is cleared after each test. The second test points the property at a port
 * where nothing listens to check that a failed connection is reported.
 */
package ralretra.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VersionCheckerTest {

    private HttpServer server;
    /**
     * Read on every request, so a test can change the published version between checks without
     * restarting the server.
     */
    private String published;

    @AfterEach
    void stop() {
        // Clearing the property keeps later tests from reaching a server that has been stopped.
        System.clearProperty("dscript.version.url");
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve() throws IOException {
        // Port 0 lets the system pick a free port, which the URL then reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/dscript_version.txt", ex -> {
            // The body is the version plus a newline, so the checker must cope with the trailing
            // line end.
            byte[] body = (published + "\n").getBytes(StandardCharsets.US_ASCII);
            // The exact body length is sent as the response length.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.setProperty("dscript.version.url",
                "http://localhost:" + server.getAddress().getPort() + "/files/dscript_version.txt");
    }

    @Test
    void comparesThePublishedVersionWithThisOne() throws IOException {
        serve();
        published = "3.1";
        // A published "3.1" is newer than "3.0", so the checker reports out of date; an equal or
        // older version does not.
        assertTrue(new VersionChecker().checkIfIsOutOfDate("3.0"));
        published = "3.0";
        assertFalse(new VersionChecker().checkIfIsOutOfDate("3.0"));
        published = "2.9";
        assertFalse(new VersionChecker().checkIfIsOutOfDate("3.0"));
    }

    @Test
    void failsWhenNoServerAnswers() throws IOException {
        int port;
        // The socket is closed before use, leaving a port number that nothing listens on, so the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("dscript.version.url", "http://localhost:" + port + "/files/dscript_version.txt");
        // The failure surfaces as an IOException instead of a false result.
        assertThrows(IOException.class, () -> new VersionChecker().checkIfIsOutOfDate("3.0"));
    }
}
