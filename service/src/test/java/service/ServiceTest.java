/*
 * Drives EchoService over real loopback sockets: start, serve, close and restart on one port,
 * queueing beyond the client limit, and the port range check.
 */
package service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;

import org.junit.jupiter.api.Test;

class ServiceTest {

    @Test
    void startServeStop() throws Exception {
        int port = freePort();
        EchoService service = new EchoService(new Service.Port(port), 4);
        service.start();
        // A second start must leave the running service as it is.
        service.start();
        assertEquals(Service.Status.STARTED, service.getStatus());
        // Another service on the bound port fails to listen.
        assertThrows(UncheckedIOException.class, new EchoService(new Service.Port(port), 4)::start);
        try (Socket client = new Socket("localhost", port)) {
            // Four lines go in one write: the CRLF ending must be dropped, and the empty line and
            // PING come back as errors.
            BufferedReader in = send(client, "ECHO a\r\nECHO b\n\nPING\n");
            assertEquals("a", in.readLine());
            assertEquals("b", in.readLine());
            assertEquals("ERROR empty line", in.readLine());
            assertEquals("ERROR unknown command: PING", in.readLine());
            service.close();
            // Closing the service ends this open connection, so reading hits end of stream.
            assertNull(in.readLine());
        }
        service.close();
        assertEquals(Service.Status.STOPPED, service.getStatus());
        assertThrows(ConnectException.class, () -> new Socket("localhost", port));
        service.start();
        try (Socket client = new Socket("localhost", port)) {
            assertEquals("again", send(client, "ECHO again\n").readLine());
        }
        service.close();
    }

    @Test
    void clientLimitHoldsFurtherClients() throws Exception {
        int port = freePort();
        try (EchoService service = new EchoService(new Service.Port(port), 1)) {
            service.start();
            Socket first = new Socket("localhost", port);
            assertEquals("1", send(first, "ECHO 1\n").readLine());
            try (Socket second = new Socket("localhost", port)) {
                BufferedReader in = send(second, "ECHO 2\n");
                second.setSoTimeout(1000);
                // With a limit of 1 the second connection is accepted but not served, so no reply
                // arrives within one second.
                assertThrows(SocketTimeoutException.class, in::readLine);
                first.close();
                // Closing the first client frees the only slot, and the waiting line is answered.
                assertEquals("2", in.readLine());
            }
        }
    }

    @Test
    void portRefusesOutOfRange() {
        assertThrows(AssertionError.class, () -> new Service.Port(-1));
        assertThrows(AssertionError.class, () -> new Service.Port(65536));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static BufferedReader send(Socket client, String lines) throws IOException {
        client.getOutputStream().write(lines.getBytes());
        // A reply that never comes then fails the test after five seconds instead of hanging.
        client.setSoTimeout(5000);
        return new BufferedReader(new InputStreamReader(client.getInputStream()));
    }
}
