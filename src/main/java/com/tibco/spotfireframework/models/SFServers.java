/*
 * Manages the "servers" collection of saved servers. It finds entries by URL, seeds the two public
 * cloud servers from app resources, and counts entries that are not preconfigured. The cloud
 * servers are identified by uids defined in resources. When missing, they are created as
 * preconfigured items and inserted at fixed positions: US at index 0 and EU at index 1.
 */
package com.tibco.spotfireframework.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.services.SFResources;
import com.tibco.spotfireframework.utils.URLHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class SFServers extends SFServerItemCollection {
    public SFServers() {
        super("servers");
    }

    /**
     * Compares each stored server's URL identifier with the given URL's, ignoring case, so every
     * entry pointing at the same server is returned. Returns null, not an empty list, when url is
     * null or nothing matches.
     */
    public ArrayList<SFServerItem> getUrl(URL url) throws SFCollectionError {
        if (url == null) {
            return null;
        }

        ArrayList<SFServerItem> servers = null;

        String matchUniqueIdentifier = URLHelper.uniqueIdentifierFor(url);
        for (SFServerItem server : this.getAll()) {
            String uniqueIdentifierForServer = URLHelper.uniqueIdentifierFor(server.getUrl());
            if (uniqueIdentifierForServer.equalsIgnoreCase(matchUniqueIdentifier)) {
                if (servers == null) {
                    servers = new ArrayList<SFServerItem>();
                }

                servers.add(server);
            }
        }

        return servers;
    }

    public void addCloudServers() {
        SFResources sfResources = SFApplication.getSharedInstance().getSFResources();

        // A MalformedURLException or SFCollectionError ends the loop silently, so if the US entry
        // fails, the EU entry is not attempted.
        try {
            String[] cloudServerIds = new String[]{
                    sfResources.getString("public_cloud_server_us_uid"),
                    sfResources.getString("public_cloud_server_eu_uid")};

            String[] cloudServerUrls = new String[]{
                    sfResources.getString("public_cloud_server_us_url"),
                    sfResources.getString("public_cloud_server_eu_url")};

            String[] cloudServerTitles = new String[]{
                    sfResources.getString("public_cloud_server_us_title"),
                    sfResources.getString("public_cloud_server_eu_title")};

            // The three arrays are parallel: index 0 is the US server and index 1 the EU server. i
            // is also the insertion index, so a freshly seeded list starts with US, then EU.
            for (int i = 0; i < cloudServerIds.length; ++i) {
                String id = cloudServerIds[i];
                String url = cloudServerUrls[i];
                String title = cloudServerTitles[i];

                // An entry already stored under the uid is left untouched, so repeated calls
                // neither duplicate nor overwrite it.
                SFServerItem server = this.get(id);
                if (server == null) {
                    server = new SFServerItem(id);
                    server.setTitle(title);
                    server.setUrl(new URL(url));
                    server.setPreconfigured(true);
                    this.insertAt(i, server);
                }
            }
        } catch (MalformedURLException | SFCollectionError exc) {
        }
    }

    /**
     * Returns the stored US cloud server, creating it and inserting it at index 0 if absent.
     * Returns null if the lookup itself fails. If a step fails after the new item is built, that
     * item is returned without having been inserted.
     */
    public SFServerItem getUSCloudServer() {
        SFServerItem entry = null;

        try {
            String id =
                    SFApplication.getSharedInstance()
                            .getSFResources()
                            .getString("public_cloud_server_us_uid");
            entry = this.get(id);
            if (entry == null) {
                entry = new SFServerItem(id);
                entry.setTitle(SFApplication.getSharedInstance()
                                       .getSFResources()
                                       .getString("public_cloud_server_us_title"));
                entry.setUrl(
                        new URL(SFApplication.getSharedInstance()
                                        .getSFResources()
                                        .getString("public_cloud_server_us_url")));
                entry.setPreconfigured(true);
                this.insertAt(0, entry);
            }
        } catch (MalformedURLException | SFCollectionError exc) {
        }

        return entry;
    }

    /**
     * Works like getUSCloudServer for the EU server, except that a newly created entry goes in at
     * index 1, after the US entry.
     */
    public SFServerItem getEUCloudServer() {
        SFServerItem entry = null;

        try {
            String id =
                    SFApplication.getSharedInstance()
                            .getSFResources()
                            .getString("public_cloud_server_eu_uid");
            entry = this.get(id);
            if (entry == null) {
                entry = new SFServerItem(id);
                entry.setTitle(SFApplication.getSharedInstance()
                                       .getSFResources()
                                       .getString("public_cloud_server_eu_title"));
                entry.setUrl(
                        new URL(SFApplication.getSharedInstance()
                                        .getSFResources()
                                        .getString("public_cloud_server_eu_url")));
                entry.setPreconfigured(true);
                this.insertAt(1, entry);
            }
        } catch (MalformedURLException | SFCollectionError exc) {
        }

        return entry;
    }

    /**
     * With true, counts rows in the serveritem table whose ispreconfigured column is 0, which
     * excludes the cloud servers seeded above. With false, returns the collection's total count.
     */
    public long count(boolean onlyNonPreconfiguredServers) throws SFCollectionError {
        if (onlyNonPreconfiguredServers) {
            SQLiteDatabase db = this.getReadableDatabase();
            String querySQL =
                    String.format(Locale.US, "SELECT * FROM %s WHERE ispreconfigured = 0",
                            "serveritem");

            Cursor cursor = db.rawQuery(querySQL, null);
            long count = cursor.getCount();

            cursor.close();

            return count;
        } else {
            return super.count();
        }
    }
}
