/*
 * Tests the add and edit server form and the drawer's connection menu. Most tests begin by
 * starting a local StubServer and adding it through the form as "Team". storedTitles reads
 * SFServers storage as "title url" strings, so the asserts check the stored servers as well as
 * what the screens show. own gathers every server a test starts: index 0 is the one added, index 1
 * is the target of an edit, and all of them are closed after each test. The drawer header's
 * dropdown switches the drawer between the views menu and the connections menu.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;


import com.tibco.spotfireframework.models.SFServerItem;
import com.tibco.spotfireframework.models.SFServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** Own servers: add one with the form (and its checks), edit one from the drawer, delete one. */
@RunWith(RobolectricTestRunner.class)
public class ServerEditTest {
    private final List<StubServer> own = new ArrayList<>();

    @After
    public void closeOwnServers() {
        own.forEach(StubServer::close);
    }

    private Screens addOwnServer(String title) throws Exception {
        own.add(StubServer.startInstance(true, 0, StubServer.FORM));
        Screens s = Screens.launch();
        s.click(R.id.examples_buttongetstarted);
        s.tap(s.top().findViewById(R.id.serverConnection));
        // Uses the first server in own, whose URL comes from the started instance.
        s.serverForm(own.get(0).url(), title, "alice", "alice-pass-1");
        return s;
    }

    private static List<String> storedTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        // Joins title and URL with one space, for example "Team B " followed by the second
        // server's URL.
        for (SFServerItem item : new SFServers().getAll()) titles.add(item.getTitle() + " " + item.getUrl());
        return titles;
    }

    @Test
    public void addedServerIsStoredAndItsLibraryOpens() throws Exception {
        Screens s = addOwnServer("Team");
        assertEquals(SFLibraryFolderViewActivity.class, s.top().getClass());
        assertEquals("Team", s.top().getTitle());
        assertEquals(List.of("Examples", "Sales", "Operations"), s.rows());
        assertTrue(storedTitles().toString(), storedTitles().contains("Team " + own.get(0).url()));
    }

    @Test
    public void formShowsItsErrors() throws Exception {
        Screens s = Screens.launch();
        s.click(R.id.examples_buttongetstarted);
        s.tap(s.top().findViewById(R.id.serverConnection));
        TextView url = s.top().findViewById(R.id.server_url);
        // Each failed check leaves the form on top, so the same url view is reused for the next
        // attempt.
        s.serverForm("", "Mine", "", "");
        assertEquals("This field is required", String.valueOf(url.getError()));
        s.serverForm("host.example:port", "Mine", "", "");
        assertEquals("This URL is not valid", String.valueOf(url.getError()));
        s.serverForm("us.cloud.example", "Mine", "", "");
        assertEquals("This server already exists", String.valueOf(url.getError()));
        assertEquals(SFEditServerActivity.class, s.top().getClass());
    }

    @Test
    public void editFromDrawerChangesTitleUrlAndCredentials() throws Exception {
        Screens s = addOwnServer("Team");
        // A second server, so the edit changes the URL as well as the title and the credentials.
        own.add(StubServer.startInstance(true, 0, StubServer.FORM));
        s.drawer();
        s.tap(s.top().findViewById(R.id.navheader_currentconnection_block));
        assertEquals(SFEditServerActivity.class, s.top().getClass());
        // The edit form opens filled in with the current server's URL.
        assertEquals(own.get(0).url(), ((TextView) s.top().findViewById(R.id.server_url)).getText().toString());
        s.serverForm(own.get(1).url(), "Team B", "bob", "bob-pass-2");
        assertTrue(s.texts().contains("Connection updated"));
        assertEquals(List.of("B", "bob", "Team B"), s.drawerHeader());
        // The edited server keeps its place between the built-ins and "Add server", under its new
        // title.
        assertEquals(List.of("Cloud (US)", "Cloud (EU)", "Team B", "Add server", "Help", "Settings"), s.drawerItems());
        assertTrue(storedTitles().toString(), storedTitles().contains("Team B " + own.get(1).url()));
    }

    @Test
    public void deleteFromDrawerRemovesTheServer() throws Exception {
        Screens s = addOwnServer("Team");
        s.drawer();
        s.tap(s.top().findViewById(R.id.navheader_connection_dropdown));
        assertEquals(List.of("Cloud (US)", "Cloud (EU)", "Team", "Add server", "Help", "Settings"), s.drawerItems());
        // Each connection item's action view has a more button, which opens a popup menu holding
        // "Delete".
        s.click(s.drawerItem("Team").getActionView().findViewById(R.id.connection_more_button));
        s.popupItem("Delete");
        assertTrue(s.texts().contains("Delete the server Team?"));
        s.click(R.id.deleteserver_activity_button_delete);
        // After deleting, the connect-to-server screen is on top and only the two built-in servers
        // are stored.
        assertEquals(SFConnectToServerActivity.class, s.top().getClass());
        assertEquals(List.of("Cloud (US) https://us.cloud.example", "Cloud (EU) https://eu.cloud.example"), storedTitles());
        s.back();
        s.drawer();
        s.tap(s.top().findViewById(R.id.navheader_connection_dropdown));
        // Going back and opening the connections menu again shows that "Team" is gone from the
        // drawer as well.
        assertEquals(List.of("Cloud (US)", "Cloud (EU)", "Add server", "Help", "Settings"), s.drawerItems());
    }

    @Test
    public void drawerSwitchesServerAndRefreshesTheShownOne() throws Exception {
        Screens s = addOwnServer("Team");
        s.drawer();
        s.tap(s.top().findViewById(R.id.navheader_connection_dropdown));
        // Switching to another server asks for sign-in before its library shows.
        s.drawerPick("Cloud (EU)");
        s.signIn("alice", "alice-pass-1");
        assertEquals(SFLibraryFolderViewActivity.class, s.top().getClass());
        assertEquals("Cloud (EU)", s.top().getTitle());
        assertEquals(List.of("Examples", "Sales", "Operations"), s.rows());

        StubServer.stop(); // the refresh asks the server again: it does not answer now
        s.drawer();
        s.tap(s.top().findViewById(R.id.navheader_connection_dropdown));
        // Picking the server already shown refreshes it; with the stub stopped, the screen keeps
        // its title and shows a dialog.
        s.drawerPick("Cloud (EU)");
        assertEquals("Cloud (EU)", s.top().getTitle());
        assertTrue(s.dialog() != null && s.dialog().isShowing());
    }

    @Test
    public void drawerArrowTogglesViewsAndConnectionsMenus() throws Exception {
        Screens s = addOwnServer("Team");
        s.drawer();
        // The drawer opens on the views menu; each tap on the dropdown switches to the other menu.
        assertEquals(List.of("Favorites", "Recents", "Examples", "Help", "Settings"), s.drawerItems());
        s.tap(s.top().findViewById(R.id.navheader_connection_dropdown));
        assertEquals(List.of("Cloud (US)", "Cloud (EU)", "Team", "Add server", "Help", "Settings"), s.drawerItems());
        s.tap(s.top().findViewById(R.id.navheader_connection_dropdown));
        assertEquals(List.of("Favorites", "Recents", "Examples", "Help", "Settings"), s.drawerItems());
    }
}
