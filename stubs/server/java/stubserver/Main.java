/*
 * Stand-in for the app's backend, which is not available: starts the stub server by hand and
 * keeps it running until the process is stopped. Run from the project root.
 */
package stubserver;

public final class Main {
    public static void main(String[] args) throws InterruptedException {
        StubServer.start();
        System.out.println("Stub server listening on " + StubServer.baseUrl());
        Thread.currentThread().join();
    }
}
