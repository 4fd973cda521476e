/*
 * Host set-up for the start command and the tests: what the device and the network would give the app here.
 * Starts the replacement server (stubs.server) and makes the JVM trust its certificate.
 */
package stubs.host;

import stubs.server.AnalysisPages;
import stubs.server.StubServer;

public final class Host {
    private Host() {}

    public static void setUp() throws Exception {
        StubServer.start();
        AnalysisPages.install();
        StubServer.trustThisServer();
    }
}
