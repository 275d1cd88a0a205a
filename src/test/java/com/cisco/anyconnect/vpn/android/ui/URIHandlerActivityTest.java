/*
 * Opens the app's custom-scheme links the way a browser would, after storing the remote-control
 * setting the handler reads. The tests cover connecting and opening the success or error link,
 * asking before creating a connection, downloading and importing a profile, and refusing while
 * offering the settings. Outcomes are read from the activities started next and from the VPN
 * service, through the EntryTestHost helpers.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.EntryTestHost.ACTION;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.nextStarted;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.service;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Other apps and web pages drive the client through anyconnect: URIs, as the remote-control setting allows. */
@RunWith(RobolectricTestRunner.class)
public class URIHandlerActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The browser opens the link: the activity the manifest gives for it starts. */
    private URIHandlerActivity open(String remoteControl, String uri) {
        // commit writes synchronously, so both values are stored before the handler activity is
        // built and reads them.
        mApp.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("eula", true).putString("RemoteControl", remoteControl).commit();
        // Adding the browsable category restricts resolution to activities that accept links from
        // web pages. If none matches, resolveActivity returns null and the next line fails.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        view.setClassName(mApp, mApp.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // Robolectric does not start implicit intents by itself, so the resolved handler class is
        // built and set up directly.
        return Robolectric.buildActivity(URIHandlerActivity.class, view).setup().get();
    }

    @Test
    public void connectWithPrefilledCredentialsConnectsAndOpensTheSuccessUri() throws Exception {
        // The onsuccess value arrives percent-encoded, and the assertion below expects the handler
        // to decode it before starting ACTION_VIEW with it.
        URIHandlerActivity handler = open("Enabled", "anyconnect://connect?name=Office&host=vpn.example.test"
                + "&prefill_username=alice&prefill_password=wonder%6Cand&onsuccess=https%3A%2F%2Fok.example.test%2F%3Fup%3D1");
        Intent success = nextStarted(Intent.ACTION_VIEW);
        assertEquals("https://ok.example.test/?up=1", success.getDataString());
        // The handler finishes itself once it has opened the success link.
        assertTrue(handler.isFinishing());
        IVpnConnectionList list = service().GetConnectionList();
        assertEquals("Office", list.GetActive());
        assertEquals("vpn.example.test", list.GetConnection("Office").GetHost());
        assertTrue(service().IsConnected());
    }

    @Test
    public void connectToAnUnreachableHeadEndOpensTheErrorUri() throws Exception {
        // The host cannot be reached, so only the onerror link is opened even though onsuccess is
        // also given.
        open("Enabled", "anyconnect://connect?name=Away&host=nowhere.example.test"
                + "&onsuccess=https%3A%2F%2Fok.example.test%2F&onerror=https%3A%2F%2Ferr.example.test%2F");
        assertEquals("https://err.example.test/", nextStarted(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void createAsksTheUserThenAddsTheConnection() throws Exception {
        // This link omits the two slashes after the scheme, unlike the refusal test, so both URI
        // forms must reach the create action.
        open("Prompt", "anyconnect:create?name=Lab&host=lab.example.test");
        waitFor(() -> null != ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The expected message is the create prompt formatted with the host, then a space and the
        // allow question.
        assertEquals(String.format(mApp.getString(R.string.create_conn_prompt), "lab.example.test") + " "
                + mApp.getString(R.string.want_to_allow), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Accepting leads to a popup; only that it carries some text is checked, while the
        // connection itself is checked in the list.
        Intent popup = nextStarted(ACTION + "ACTION_SHOW_POPUP");
        assertNotNull(popup.getStringExtra(ACTION + "POPUP_TEXT_KEY"));
        assertEquals("lab.example.test", service().GetConnectionList().GetConnection("Lab").GetHost());
    }

    @Test
    public void importsAProfileFromAnHttpUri() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lab.xml", exchange -> {
            byte[] body = ("<AnyConnectProfile><ServerList><HostEntry><name>Lab</name><host>lab.example.test</host>"
                    + "</HostEntry></ServerList></AnyConnectProfile>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange completes the response once the body is written.
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/lab.xml";
            // Uri.encode escapes the colon and slashes, so the nested http URI stays a single uri
            // query value.
            open("Enabled", "anyconnect://import?type=profile&uri=" + Uri.encode(uri));
            Intent popup = nextStarted(ACTION + "ACTION_SHOW_POPUP");
            assertEquals(mApp.getString(R.string.profile_import_success), popup.getStringExtra(ACTION + "POPUP_TEXT_KEY"));
            // The imported profile becomes the service's current profile contents.
            assertTrue(service().GetCurrentProfileContents().contains("<host>lab.example.test</host>"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void remoteControlDisabledRefusesAndOffersTheSettings() throws Exception {
        // With remote control disabled the create link is refused with a dialog, and its neutral
        // button opens the settings screen.
        URIHandlerActivity handler = open("Disabled", "anyconnect://create?name=Lab&host=lab.example.test");
        waitFor(() -> null != ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.remote_control_is_disabled), shadowOf(refusal).getMessage().toString());
        assertEquals(mApp.getString(R.string.change_settings_button_label),
                ((TextView) refusal.getButton(AlertDialog.BUTTON_NEUTRAL)).getText().toString());
        refusal.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(ACTION + "SETTINGS_SHOW_INTENT", nextStarted(ACTION + "SETTINGS_SHOW_INTENT").getAction());
        assertTrue(handler.isFinishing());
        // The refusal leaves no Lab connection in the service.
        assertNull(service().GetConnectionList().GetConnection("Lab"));
    }
}
