/*
 * Stand-in for the Google Play services app's connection (not here: under Robolectric GoogleApiClient.connect()
 * never connects). A Robolectric shadow of GoogleApiClient.Builder whose client connects at once and takes
 * requests; the Play services app's work itself (a location fix) is not rebuilt, so a request never answers.
 */
package stubs.host;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

@Implements(GoogleApiClient.Builder.class)
public class ShadowGoogleApiClientBuilder {
    @Implementation
    protected GoogleApiClient build() {
        // Whatever the builder was given (APIs, scopes, connection callbacks, auto-manage) is
        // dropped; the real builder passes it to the client it builds.
        return new Client();
    }

    static final class Client extends GoogleApiClient {
        private boolean connected;

        /**
         * Connects at once without telling anyone: registered callbacks never get onConnected,
         * which a real client calls after connecting.
         */
        @Override public void connect() { connected = true; }
        @Override public ConnectionResult blockingConnect() { connect(); return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { return blockingConnect(); }
        @Override public void disconnect() { connected = false; }
        @Override public void reconnect() { connect(); }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public Looper getLooper() { return Looper.getMainLooper(); }
        /** The request goes to the Play services app, which is not here: it never answers. */
        @Override public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) { return call; }
        @Override public boolean hasConnectedApi(Api<?> api) { return connected; }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
        @Override public void stopAutoManage(FragmentActivity activity) {}
        @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {}
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {}
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) {}
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {}
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
    }
}
