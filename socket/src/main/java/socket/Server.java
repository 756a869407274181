package socket;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Listens on a port and runs a {@link Code} for each accepted connection, at most a client limit
 * at once; further clients wait until one of them ends.
 */
public class Server {

    /**
     * Concurrent because pool threads remove entries while close iterates.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket listener;
    private ExecutorService clients;

    /**
     * Returns once the port listens; accepting goes on in a thread of its own.
     */
    public synchronized void open(int port, int clientLimit, Code onConnection) {
        try {
            listener = new ServerSocket(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Clients beyond the limit queue here with their connection already open.
        clients = Executors.newFixedThreadPool(clientLimit);
        // Local copies keep the accept thread on the pair it started with if open runs again.
        ServerSocket listening = listener;
        ExecutorService running = clients;
        new Thread(() -> accept(listening, running, onConnection)).start();
    }

    /**
     * Frees the port and ends every open connection and its thread.
     */
    public synchronized void close() {
        // Makes the blocked accept throw, which ends the accept thread.
        closeQuietly(listener);
        // Drops queued tasks, whose sockets stay in the set for the next step.
        clients.shutdownNow();
        // Blocked socket reads ignore interrupts; closing the socket is what unblocks them.
        sockets.forEach(Server::closeQuietly);
    }

    private void accept(ServerSocket listening, ExecutorService running, Code onConnection) {
        while (true) {
            Socket socket;
            try {
                socket = listening.accept();
            } catch (IOException e) {
                return;
            }
            // Registered before execute so close also reaches queued connections.
            sockets.add(socket);
            try {
                running.execute(() -> {
                    try {
                        onConnection.execute(socket);
                    } finally {
                        sockets.remove(socket);
                        closeQuietly(socket);
                    }
                });
            } catch (RejectedExecutionException e) {
                // closed between accept and execute
                closeQuietly(socket);
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing is left to free
        }
    }
}
