/*
 * Defines the service lifecycle contract, a port number checked by assertions to lie in 0–65535,
 * and four lifecycle states.
 */
package service;

public interface Service {

    void start();
    void stop();
    Status getStatus();

    class Port {
        private final int number;

        public Port(int number) {
            assert number >= 0;
            assert number <= 65535;
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    enum Status {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED
    }
}
