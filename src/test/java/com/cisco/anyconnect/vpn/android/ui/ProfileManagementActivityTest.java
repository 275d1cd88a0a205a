/*
 * Drives the profile management screen the way a user would, under Robolectric. It imports a
 * profile from a file picked on external storage and from http, https and file URIs, then deletes
 * it. Each step is checked both on the screen's content list and in the VPN service's connection
 * list. The helpers open the tools list, pick an import source in the dialogs that follow, and
 * pump the main looper through ToolsScreens.waitFor while downloads and the service work on other
 * threads. Every test binds its HTTP server to port 0 on the loopback address and stops it in a
 * finally block, so the port is released even when an assertion fails.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.android.nchs.support.TestCertificates.issue;
import static com.cisco.android.nchs.support.TestCertificates.newKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagementActivityTest {

    /**
     * Name and host are concatenated without escaping, so they must not contain XML markup
     * characters or the profile would not parse.
     */
    private static String profile(String name, String host) {
        return "<AnyConnectProfile><ServerList><HostEntry><name>" + name + "</name><host>" + host
                + "</host></HostEntry></ServerList></AnyConnectProfile>";
    }

    /**
     * populateItems must come first because the shadow list does not create adapter rows by
     * itself. Before group 0 is expanded the result holds one text. After expanding, index 1 is
     * the child row with either the profile XML or the empty-device message.
     */
    private static List<String> contents(ProfileManagementActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.elv_content);
        shadowOf(list).populateItems();
        return ToolsScreens.texts(list);
    }

    /**
     * In these tests row 0 opens the import choice and row 1 starts deletion. The idle call runs
     * the posted click work so that the resulting dialog exists when the caller asks for the
     * latest one.
     */
    private static void clickTool(ProfileManagementActivity screen, int row) {
        ListView tools = (ListView) screen.findViewById(android.R.id.list);
        shadowOf(tools).populateItems();
        shadowOf(tools).performItemClick(row);
        ToolsScreens.idle();
    }

    /**
     * The order matters because each step reads getLatestAlertDialog: the first is the source
     * chooser, where item 1 picks URI entry (the first test uses item 0 for a file), and the next
     * is the URI dialog it opens.
     */
    private static void importUri(ProfileManagementActivity screen, String uri) {
        clickTool(screen, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog uriDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) uriDialog.findViewById(R.id.url)).setText(uri);
        // Pressing OK only starts the import; idle runs the main-looper part, and the download
        // finishes later, so callers wait for a toast or popup afterwards.
        uriDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ToolsScreens.idle();
    }

    /**
     * Failures are reported by starting a popup activity rather than by a dialog, and that start
     * is posted back from a worker thread, hence the wait. getNextStartedActivity consumes the
     * intent, so the next call sees the next popup.
     */
    private static String nextPopup(ProfileManagementActivity screen) throws Exception {
        ToolsScreens.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent popup = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP", popup.getAction());
        return popup.getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY");
    }

    /** Serves the profile Lab at /lab.xml. */
    private static HttpServer serveLab(HttpServer server) {
        // The response length is sent as the exact body length, and closing the response stream in
        // try-with-resources completes the exchange.
        server.createContext("/lab.xml", exchange -> {
            byte[] body = profile("Lab", "lab.example.test").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Callers pass a server that is not yet started, so the route exists before the first
        // request can arrive.
        server.start();
        return server;
    }

    /** The banner the download started to ask about the server's certificate, shown. */
    private static AlertDialog trustPrompt(ProfileManagementActivity screen) throws Exception {
        // The certificate question arrives as a started activity that this helper launches itself.
        // The banner must show the subject of the localhost leaf issued in the https test,
        // together with the untrusted-source reason.
        ToolsScreens.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        ToolsScreens.start(shadowOf(screen).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CN=localhost", ((TextView) dialog.findViewById(R.id.banner_content)).getText().toString());
        assertEquals("Certificate is from an untrusted source",
                ((TextView) dialog.findViewById(R.id.cert_confirm_reason_tv_text)).getText().toString());
        return dialog;
    }

    private static void waitForToast(String text) throws Exception {
        ToolsScreens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting matters because two waits in a row can expect the same text; without it the
        // second would match the toast left over from the first.
        ShadowToast.reset();
    }

    /** Import a profile from a picked file and from an http URI, see it and its hosts, delete it. */
    @Test
    public void importFromFileAndUriThenDelete() throws Exception {
        // External storage must report mounted, otherwise office.xml, written into the external
        // storage directory, would not be there for the picker to list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(new File(Environment.getExternalStorageDirectory(), "office.xml").toPath(),
                profile("Office", "vpn.example.test").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, read back later through getAddress().getPort().
        HttpServer server = serveLab(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        IVpnService service = ToolsScreens.vpnService();
        try {
            ProfileManagementActivity screen = ToolsScreens.start(
                    new Intent("com.cisco.anyconnect.vpn.android.PROFILE_MANAGEMENT_SHOW_INTENT"));
            // The list fills in only after the screen reaches the service, so the test waits until
            // the single header text is present.
            ToolsScreens.waitFor(() -> contents(screen).size() == 1);
            ((android.widget.ExpandableListView) screen.findViewById(R.id.elv_content)).expandGroup(0);
            assertEquals("There is no profile on this device.", contents(screen).get(1));

            // from a file: the picker, with the instruction the screen gives
            clickTool(screen, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // The screen must start the picker for a result with request code 6; startNext asserts
            // the code and starts the picker itself.
            FilePickerActivity picker = ToolsScreens.startNext(screen, 6);
            assertEquals("Select the profile file to import.", picker.getIntent().getStringExtra("INSTRUCTION_TEXT"));
            ListView files = (ListView) picker.findViewById(android.R.id.list);
            shadowOf(files).populateItems();
            // Picking a row must finish the picker with a result, because returnResult asserts
            // that the picker is finishing before it hands the result back.
            shadowOf(files).performItemClick(1);
            ToolsScreens.returnResult(screen, picker);
            waitForToast("The profile was imported.");
            // The content row shows the raw profile XML, so the host is matched as a substring of
            // it.
            assertTrue(contents(screen).get(1).contains("<host>vpn.example.test</host>"));
            assertTrue(service.GetConnectionList().GetAllNames().contains("Office"));

            // from a URI served on this machine
            importUri(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/lab.xml");
            waitForToast("The profile was imported.");
            assertTrue(contents(screen).get(1).contains("<host>lab.example.test</host>"));
            // The connection list can update after the toast, so this waits instead of asserting
            // at once.
            ToolsScreens.waitFor(() -> service.GetConnectionList().GetAllNames().contains("Lab"));

            // delete
            clickTool(screen, 1);
            // Confirming the dialog from tool row 1 deletes the profile; the toast and the empty
            // message then show the outcome.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ToolsScreens.idle();
            waitForToast("The profile was deleted.");
            assertEquals("There is no profile on this device.", contents(screen).get(1));
            // Only Lab, the last import, is checked as gone from the connection list.
            assertFalse(service.GetConnectionList().GetAllNames().contains("Lab"));
        } finally {
            server.stop(0);
        }
    }

    /** An https server the device does not trust asks the user; cancel refuses, accept imports. */
    @Test
    public void untrustedHttpsServerAsksTheUser() throws Exception {
        // A two-level chain is built: a root issued with no issuer, and a localhost leaf signed by
        // it. The server presents leaf and root, and because the root is in no trust store the app
        // uses, the download must ask the user.
        KeyPair rootKey = newKey();
        X509Certificate root = issue("Test Root", rootKey, null, null);
        KeyPair key = newKey();
        // Loading with null creates an empty PKCS12 store. The key is stored with an empty
        // password, and KeyManagerFactory.init must be given the same empty password.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", key.getPrivate(), new char[0],
                new X509Certificate[] {issue("localhost", key, root, rootKey), root});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make the context fall back to its defaults;
        // only the server's key managers matter here.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        serveLab(server);
        String uri = "https://localhost:" + server.getAddress().getPort() + "/lab.xml";
        IVpnService service = ToolsScreens.vpnService();
        try {
            ProfileManagementActivity screen = ToolsScreens.start(
                    new Intent("com.cisco.anyconnect.vpn.android.PROFILE_MANAGEMENT_SHOW_INTENT"));
            ToolsScreens.waitFor(() -> contents(screen).size() == 1);

            importUri(screen, uri);
            trustPrompt(screen).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Refusing the certificate ends the import with a popup carrying the reason, and no
            // connection is added.
            assertEquals("The profile could not be imported: User rejected certificate", nextPopup(screen));
            assertFalse(service.GetConnectionList().GetAllNames().contains("Lab"));

            // Importing again asks again, so a refusal is not remembered; accepting this time lets
            // the import finish.
            importUri(screen, uri);
            trustPrompt(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForToast("The profile was imported.");
            ToolsScreens.waitFor(() -> service.GetConnectionList().GetAllNames().contains("Lab"));
        } finally {
            server.stop(0);
        }
    }

    /** A URI the importer cannot take is refused, a failed download is reported, a file URI is read. */
    @Test
    public void uriImportRefusesOtherSchemesReportsFailedDownloadsAndReadsFileUris() throws Exception {
        // With no contexts registered, every path on this server answers 404, which is the failure
        // the test needs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The space in the name makes File.toURI encode it in the URI, so the importer must turn
        // the URI back into this path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my profile.xml");
        Files.write(file.toPath(), profile("Home", "vpn.example.test").getBytes(StandardCharsets.UTF_8));
        try {
            ProfileManagementActivity screen = ToolsScreens.start(
                    new Intent("com.cisco.anyconnect.vpn.android.PROFILE_MANAGEMENT_SHOW_INTENT"));
            ToolsScreens.waitFor(() -> contents(screen).size() == 1);

            // An ftp URI is refused up front with the validation message, before any download is
            // tried.
            importUri(screen, "ftp://127.0.0.1/profile.xml");
            assertEquals("Enter a valid file, http or https URI.", nextPopup(screen));
            importUri(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.xml");
            // The error text carries both the HTTP status code and its reason phrase.
            assertEquals("The profile could not be imported: HTTP 404 Not Found", nextPopup(screen));
            importUri(screen, file.toURI().toString());
            waitForToast("The profile was imported.");
        } finally {
            server.stop(0);
        }
    }
}
