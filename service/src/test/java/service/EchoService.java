/*
 * Answers each message line: after an "ECHO " prefix the rest comes back, and an empty or other
 * line gets "ERROR " plus the reason; main serves the port in the first argument to at most 4
 * clients at once.
 */
package service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

/**
 * Example service: answers {@code ECHO text} with the text, any other line with {@code ERROR}.
 */
public class EchoService extends AbstractService {

    public EchoService(Port port, int clientLimit) {
        super(port, clientLimit);
    }

    public static void main(String[] args) {
        new EchoService(new Port(Integer.parseInt(args[0])), 4).start();
    }

    @Override
    protected void onMessageReceived(String msg, Socket socket) {
        String answer;
        try {
            if (msg.isEmpty()) {
                throw new InvalidFormatException("empty line");
            }
            // The prefix includes the space, so "ECHO" alone counts as an unknown command.
            if (!msg.startsWith("ECHO ")) {
                throw new InvalidCommandException(String.format("unknown command: %s", msg));
            }
            answer = msg.substring("ECHO ".length());
        } catch (InvalidCommandException | InvalidFormatException e) {
            answer = "ERROR " + e.getMessage();
        }
        try {
            // The trailing newline lets the client read each answer as one line.
            socket.getOutputStream().write((answer + "\n").getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
