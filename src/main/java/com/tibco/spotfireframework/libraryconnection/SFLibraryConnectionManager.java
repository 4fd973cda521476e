package com.tibco.spotfireframework.libraryconnection;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.utils.URLHelper;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps connections in a table keyed by the identifier URLHelper derives from the base address.
 * Demo connections get "-demo" appended to the key, so a real and a demo connection for the same
 * address can coexist. The active connection is only held weakly.
 */
public class SFLibraryConnectionManager
{
    private static final String TAG = SFLibraryConnectionManager.class.getName();

    /**
     * Held weakly. SetActiveConnectionTask stops early if the application has been collected.
     */
    private WeakReference<SFApplication> applicationRef = null;

    private Hashtable<String, SFLibraryConnection> connections = null;

    /**
     * This is never null itself. An empty reference means there is no active connection, so get()
     * can always be called.
     */
    private WeakReference<SFLibraryConnection> activeConnectionRef = new WeakReference<>(null);

    /**
     * @private default constructor
     *
     * @param application reference to top level application object
     */
    public SFLibraryConnectionManager(SFApplication application)
    {
        applicationRef = new WeakReference<>(application);
    }

    /**
     * Returns the active connection, if any
     *
     * @param alwaysReal return the non-demo connection when the active one is a demo connection
     * @return the active connection or null
     */
    public SFLibraryConnection getActiveConnection(boolean alwaysReal)
    {
        SFLibraryConnection activeConnection = activeConnectionRef.get();
        // Only a demo active connection is swapped out. It is replaced through the shared
        // application's manager, not this instance. The lookup asks for the non-demo connection,
        // so the result is null when no real connection was added for that address.
        boolean shouldReturnRealForDemo = alwaysReal && (activeConnection != null) && activeConnection.isDemo();
        if (shouldReturnRealForDemo)
        {
            // return the real (non-demo) connection for the demo's base address
            SFLibraryConnectionManager sharedLibraryManager = SFApplication.getSharedInstance().getConnectionManager();
            activeConnection = sharedLibraryManager.getConnectionFor(activeConnection.getBaseAddress());
        }
        return activeConnection;
    }

    /**
     * Returns the active connection, if any
     *
     * @return the active connection or null
     */
    public SFLibraryConnection getActiveConnection()
    {
        return getActiveConnection(false);
    }

    /**
     * @private
     *
     * Sets the active connection in the background, saving the cookies of the
     * current active connection and restoring those of the new one.
     *
     * @param newActiveConnection the new active connection
     * @param completion           completion handler to signal changed
     */
    public void setActiveConnection(SFLibraryConnection newActiveConnection,
                                    SFSetActiveConnectionListener completion)
    {
        // The active reference changes only in onPostExecute. Until then getActiveConnection still
        // returns the previous connection. Per AsyncTask rules this must be called on the main
        // thread.
        SetActiveConnectionTask setActiveTask = new SetActiveConnectionTask(this,
                newActiveConnection,
                completion);
        setActiveTask.execute();
    }

    /**
     * Adds a connection for a base address, replacing a connection that already exists
     *
     * @param connection to be added
     */
    public void addConnection(SFLibraryConnection connection)
    {
        if (null == connection)
            return;

        // Example: if the identifier is X, a real connection is keyed "X" and a demo one "X-demo".
        String connectionUUID = URLHelper.uniqueIdentifierFor(connection.getBaseAddress());
        if (connection.isDemo())
            connectionUUID += "-demo";

        if (null == connections)
            connections = new Hashtable<>();

        // put below replaces any entry under this key in any case. The lookup here also interrupts
        // the old connection and drops it from the active reference.
        SFLibraryConnection existingConnection = connections.get(connectionUUID);
        if (null != existingConnection)
        {
            applicationRef.get().getLog().info(TAG, "addConnection: found connection for: %s - removing and replacing.", existingConnection.getBaseAddress().toString());
            removeConnectionFor(existingConnection.getBaseAddress(), existingConnection.isDemo());
        }

        connections.put(connectionUUID, connection);
    }

    /**
     * Returns an existing connection for a base address added with addConnection
     *
     * @param baseURL the url to search for
     * @param isDemo is it the demo or real connection
     * @return the connection for base url or null
     */
    public SFLibraryConnection getConnectionFor(URL baseURL, Boolean isDemo)
    {
        if (null == baseURL)
            return null;

        if (null == connections || connections.size() == 0)
            return null;

        // This key never has the "-demo" suffix. A direct hit can only be a non-demo connection,
        // and demo connections are found by the scan below.
        String fixedURLString = URLHelper.uniqueIdentifierFor(baseURL);

        SFLibraryConnection connection = connections.get(fixedURLString);

        // isDemo must not be null, because it is unboxed in this comparison. On a miss, the first
        // connection whose identifier starts with the lookup identifier and whose demo flag
        // matches is returned. Hashtable iteration order is undefined, so with several prefix
        // matches the winner is not fixed.
        if (null == connection || connection.isDemo() != isDemo)
        {
            connection = null;
            if (this.connections.values().size() > 0)
            {
                for (SFLibraryConnection nextConnection : this.connections.values())
                {
                    String nextConnectionString = URLHelper.uniqueIdentifierFor(nextConnection.getBaseAddress());

                    if (nextConnectionString.startsWith(fixedURLString) && nextConnection.isDemo() == isDemo)
                    {
                        connection = nextConnection;
                        break;
                    }
                }
            }
        }
        return connection;
    }

    /**
     * Returns an existing connection for a base address added with addConnection
     *
     * @param baseURL the url to search for
     * @return the connection for base url or null
     */
    public SFLibraryConnection getConnectionFor(URL baseURL)
    {
        return getConnectionFor(baseURL, false);
    }

    /**
     * Returns an existing connection for a server item UID added with addConnection
     *
     * @param serverItemUid the server item id of a connection
     * @return the connection for server item or null
     */
    public SFLibraryConnection getConnectionForServerItem(String serverItemUid)
    {
        // A string that does not parse as a UUID returns null before any lookup. The match below
        // ignores case, so upper- and lower-case hex both match.
        try {
            UUID uuid = UUID.fromString(serverItemUid);
            if (uuid == null)
                return null;

        } catch (IllegalArgumentException iae)
        {
            return null;
        }

        if (null == connections || connections.size() == 0)
            return null;

        for (SFLibraryConnection nextConnection : connections.values())
        {
            String lookupUid = nextConnection.getServerItemUid();
            if (!TextUtils.isEmpty(lookupUid) && lookupUid.equalsIgnoreCase(serverItemUid))
            {
                return nextConnection;
            }
        }
        return null;
    }

    /**
     * Returns configured connections, may be empty
     *
     * @param excludeDemo collect the non-demo connections; when false nothing is collected
     * @return array of SFLibraryConnection objects containing configured connections
     */
    public SFLibraryConnection[] getAllConnections(boolean excludeDemo)
    {
        if (null == connections)
            return new SFLibraryConnection[0];

        ArrayList<SFLibraryConnection> allConnections = new ArrayList<>();

        // When excludeDemo is false nothing is collected, and the result is always empty.
        if (excludeDemo) {
            for (SFLibraryConnection nextConnection : connections.values()) {
                // exclude demo connections (load real ones only)
                if (nextConnection.isDemo())
                    continue;

                allConnections.add(nextConnection);
            }
        }

        // Returns a fresh array, so callers cannot change the table through it.
        return allConnections.toArray(new SFLibraryConnection[0]);
    }

    /**
     * Returns the non-demo connections only.
     */
    public SFLibraryConnection[] getAllConnections()
    {
        return getAllConnections(true);
    }

    /**
     * Removes and interrupts an existing connection for a base address added with addConnection
     *
     * @param baseURL the url used to add the connection
     */
    public void removeConnectionFor(URL baseURL)
    {
        removeConnectionFor(baseURL, false);
    }

    /**
     * Removes and interrupts an existing connection for a base address added with addConnection
     *
     * @param baseURL the url used to add the connection
     * @param isDemo is it the demo or real connection
     */
    public void removeConnectionFor(URL baseURL, Boolean isDemo)
    {
        if (null == baseURL)
            return;

        if (null == connections || connections.size() == 0)
            return;

        String fixedURLString = URLHelper.uniqueIdentifierFor(baseURL);


        // A direct hit is taken only when its demo flag matches isDemo.
        SFLibraryConnection connection = connections.get(fixedURLString);
        if (null != connection && connection.isDemo() != isDemo)
            connection = null;

        if (null == connection && this.connections.values().size() > 0)
        {
            for (Map.Entry<String, SFLibraryConnection> nextConnection : this.connections.entrySet())
            {
                SFLibraryConnection currentConnection = nextConnection.getValue();
                String nextConnectionString = URLHelper.uniqueIdentifierFor(currentConnection.getBaseAddress());

                if (nextConnectionString.startsWith(fixedURLString) && currentConnection.isDemo() == isDemo)
                {
                    connection = currentConnection;
                    // Keep the matched entry's real key so the remove below deletes that entry
                    // rather than the lookup key.
                    fixedURLString = nextConnection.getKey();
                    break;
                }
            }
        }

        if (null == connection)
            return;

        // Interrupted before removal. If it was active, the reference is emptied so
        // getActiveConnection returns null.
        connection.interrupt();

        if (connection == activeConnectionRef.get()) {
            activeConnectionRef = new WeakReference<>(null);
        }

        connections.remove(fixedURLString);
    }

    /**
     * Interrupt and remove all connections.
     */
    public void removeAllConnections()
    {
        if (null == connections || connections.size() == 0)
            return;

        // Every connection is interrupted before the table is cleared.
        for (SFLibraryConnection nextConnection : connections.values())
        {
            nextConnection.interrupt();
        }

        connections.clear();
    }

    /**
     * Static, and holds the manager weakly, so a pending task does not keep the manager alive. The
     * cookie swap runs in the background and the result is applied on the main thread.
     */
    private static class SetActiveConnectionTask extends AsyncTask<Void, Void, SFLibraryConnection>
    {
        private WeakReference<SFLibraryConnectionManager> connectionManagerWeakReference;

        private SFLibraryConnection newActiveConnectionInternal = null;

        private SFSetActiveConnectionListener completionInternal = null;

        SetActiveConnectionTask(SFLibraryConnectionManager connectionManager,
                                SFLibraryConnection newActiveConnection,
                                SFSetActiveConnectionListener completion)
        {
            // store a weak reference to the manager
            this.connectionManagerWeakReference = new WeakReference<>(connectionManager);

            this.newActiveConnectionInternal = newActiveConnection;

            this.completionInternal = completion;
        }

        public void execute()
        {
            super.execute();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected SFLibraryConnection doInBackground(Void... params)
        {
            // validate stuff
            if (newActiveConnectionInternal == null)
                return null;

            // check for exit conditions
            if (connectionManagerWeakReference.get() == null)
                return null;

            // save locally
            WeakReference<SFApplication> localAppRef = connectionManagerWeakReference.get().applicationRef;
            // check for exit conditions
            if (localAppRef.get() == null)
                return null;

            // save current active cookies as part of existingActiveConnectionInternal
            SFLibraryConnection existingActiveConnectionInternal = connectionManagerWeakReference.get().getActiveConnection();

            if (existingActiveConnectionInternal != null) {
                // Re-activating the current connection leaves cookies untouched.
                if (existingActiveConnectionInternal.equals(newActiveConnectionInternal)) {
                    connectionManagerWeakReference.get().applicationRef.get().getLog().info(TAG, "SetActiveConnectionTask.doInBackground: current active %s is same as new active",
                            existingActiveConnectionInternal.toString());
                    return newActiveConnectionInternal;
                } else {
                    localAppRef.get().getLog().info(TAG, "SetActiveConnectionTask.doInBackground: saving cookies for current active %s",
                            existingActiveConnectionInternal.toString());
                    // Snapshots the outgoing connection's cookies onto it, so they can be restored
                    // when it becomes active again.
                    existingActiveConnectionInternal.setSavedCookies(localAppRef.get().
                            getCookieManager().getAllCookiesForUrl(existingActiveConnectionInternal.getBaseAddress()));
                }
            }

            Hashtable<String, Hashtable<String, String>> cookiesToRestore = newActiveConnectionInternal.getSavedCookies();
            // With no snapshot, every cookie is removed, not only those for the new address.
            if (cookiesToRestore == null) {
                // no saved cookies for the new connection, start clean
                localAppRef.get().getLog().info(TAG, "SetActiveConnectionTask.doInBackground: removing all cookies for new active %s",
                        newActiveConnectionInternal.toString());
                localAppRef.get().getCookieManager().removeAllCookiesBlocking();
            } else {
                localAppRef.get().getLog().info(TAG, "SetActiveConnectionTask.doInBackground: restoring cookies for new active %s",
                        newActiveConnectionInternal.toString());
                localAppRef.get().getCookieManager().restoreAllCookiesForUrlBlocking(newActiveConnectionInternal.getBaseAddress(), cookiesToRestore);
                // The snapshot is used once. It is saved again only when this connection stops
                // being active.
                newActiveConnectionInternal.setSavedCookies(null);
            }

            localAppRef.get().getLog().info(TAG, "SetActiveConnectionTask.doInBackground: new active %s", newActiveConnectionInternal.toString());
            return newActiveConnectionInternal;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(SFLibraryConnection newActiveConnection)
        {
            if (null != connectionManagerWeakReference.get())
            {
                // A null result is stored as well. This happens when the new connection was null
                // or the manager or application was gone, and it leaves no active connection.
                connectionManagerWeakReference.get().activeConnectionRef = new WeakReference<>(newActiveConnection);
            }

            if (null != completionInternal)
            {
                // The listener may receive null.
                completionInternal.onSetActiveConnection(newActiveConnection);
            }
        }
    }
}
