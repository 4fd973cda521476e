/*
 * Host set-up for the start command and the tests: what the device and the network would give the app here.
 * Starts the replacement server (stubs.server) and makes the JVM trust its certificate; installs the stand-ins
 * for the device's keystore, its trust manager's wording and its browser.
 */
package stubs.host;

import stubs.server.AnalysisPages;
import stubs.server.StubServer;

public final class Host {
    private Host() {}

    public static void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        AndroidTrust.install();
        Browser.install();
        StubServer.start();
        AnalysisPages.install();
        StubServer.trustThisServer();
    }
}
