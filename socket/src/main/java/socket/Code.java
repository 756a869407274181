package socket;

import java.net.Socket;

/**
 * What a {@link Server} runs for each accepted connection; the server closes the socket after.
 */
public interface Code {

    /**
     * The server closes the socket after this returns, even on an exception.
     */
    void execute(Socket socket);
}
