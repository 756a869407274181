/*
 * Runs a line-based socket service whose subclasses handle each received line. The constructor
 * builds a Server and a connection handler, start opens the server on the port with the client
 * limit and that handler, and stop closes it. One atomic status guards both, so concurrent calls
 * cannot open or close twice.
 */
package service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import socket.Code;
import socket.Server;

public abstract class AbstractService implements Service, AutoCloseable {

    public static class InvalidCommandException extends Exception {
        public InvalidCommandException(String message) {
            super(message);
        }
    }

    public static class InvalidFormatException extends Exception {
        public InvalidFormatException(String message) {
            super(message);
        }
    }

    /**
     * Passed to Server.open as the connection callback; execute reads the given socket line by
     * line.
     */
    private class ClientHandler implements Code {

        private final Logger LOGGER = LoggerFactory.getLogger(ClientHandler.class);
        private final Service service;

        public ClientHandler(Service service) {
            assert service != null;
            this.service = service;
        }

        @Override
        public void execute(Socket socket) {
            // One reader per connection, so read-ahead data is not lost between lines
            BufferedReader reader = null;
            // Exits when the socket is closed, at end of stream, or on an IOException.
            while (!socket.isClosed()) {
                try {
                    if (reader == null) {
                        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    }
                    String line = reader.readLine();
                    // readLine returns null at end of stream, when the peer has closed its output.
                    if (line == null) {
                        LOGGER.warn("No more data available");
                        return;
                    }
                    onMessageReceived(line, socket);
                } catch (IOException e) {
                    LOGGER.warn(String.format("IOException occured: %s", e.getMessage()));
                    return;
                }
                LOGGER.warn("Closing socket connection");
            }
        }
    }


    private final static Logger LOGGER = LoggerFactory.getLogger(AbstractService.class);
    private final Server server;
    private final int portNumber;
    private final int clientLimit;
    private final Code onConnection;
    /**
     * Shared by start, stop and getStatus; compare-and-set lets one call claim each transition.
     */
    private AtomicReference<Status> status = new AtomicReference<>(Status.STOPPED);


    public AbstractService(Port port, int clientLimit) {
        this.server = new Server();
        this.portNumber = port.getNumber();
        this.clientLimit = clientLimit;
        this.onConnection = new ClientHandler(this);
    }


    @Override
    public void start() {
        // Only a STOPPED service may start; a concurrent second call sees STARTING and returns.
        if (!status.compareAndSet(Status.STOPPED, Status.STARTING)) {
            LOGGER.info(String.format("Service is already running on port %d.", portNumber));
            return;
        }

        server.open(portNumber, clientLimit, onConnection);

        status.set(Status.STARTED);
        LOGGER.info(String.format("Service started at port %d.", portNumber));
    }

    @Override
    public void stop() {
        // Only a STARTED service may stop; calls made during STARTING or STOPPING are logged and
        // ignored.
        if (!status.compareAndSet(Status.STARTED, Status.STOPPING)) {
            LOGGER.info(String.format("Service at port %d is not running.", portNumber));
            return;
        }

        server.close();

        status.set(Status.STOPPED);
        LOGGER.info(String.format("Service at port %d stopped.", portNumber));
    }

    @Override
    public Status getStatus() {
        return status.get();
    }

    /**
     * Lets try-with-resources stop the service; on a service that is not running it only logs.
     */
    @Override
    public void close() throws Exception {
        stop();
    }

    /**
     * Called by the connection handler with each line, without its terminator, and the socket it
     * came from.
     */
    protected abstract void onMessageReceived(String msg, Socket socket);
}
