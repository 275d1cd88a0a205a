/*
 * Exercises the connection editor against the bound VPN service. The setup binds the service and
 * waits for its callback. Each test opens the editor with the selector's intent, adding a name
 * extra to edit an existing connection, types into preference rows through EditScreens, presses
 * Save, and checks either the result or the popup text. Saved connections are read back from the
 * service. Sub-screens such as the advanced editor and the certificate chooser are built by hand
 * from the intent their parent started for a result. mStartedBy remembers each such intent so
 * returnResult can feed the child's result back to its parent.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.EditScreens.start;
import static com.cisco.anyconnect.vpn.android.ui.EditScreens.type;
import static com.cisco.anyconnect.vpn.android.ui.EditScreens.waitFor;
import static com.cisco.anyconnect.vpn.android.ui.EditScreens.choose;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cisco.android.nchs.support.TestCertificates;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreference;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The connection editor as the connection selector starts it: add, edit, validation messages,
 * locked fields of imported connections.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionEditorTest {

    /**
     * The same key names the edited connection in the start intent and in the result intent that
     * Save returns.
     */
    static final String KEY_NAME = "com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME";

    private IVpnService mService;

    @Before
    public void bindService() throws Exception {
        // Activate must succeed, and the callback stores the service once it binds.
        assertTrue(new ServiceConnectionManager(new ServiceConnectionCB(RuntimeEnvironment.getApplication()) {
            @Override
            public void OnServiceConnected(IVpnService vpnService) {
                mService = vpnService;
            }

            // No test reacts to the service going away, so this callback does nothing.
            @Override
            public void OnServiceWillDisconnect(IVpnService vpnService, boolean forced, String msg) {
            }
        }).Activate());
        // Every test uses mService, so setup waits until the connection callback has set it.
        waitFor(() -> mService != null);
    }

    /** The selector's Add (no extra) or Edit (with the connection's name). */
    static ConnectionEditorActivity editor(String name) throws Exception {
        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_INTENT");
        if (name != null) {
            intent.putExtra(KEY_NAME, name);
        }
        // Waits for the button bar, which is absent before the service connects, as the back-press
        // test shows.
        return start(intent, R.id.connection_editor_buttonbar);
    }

    static void save(Activity editor) {
        Button save = (Button) editor.findViewById(R.id.buttonbar_view_btn_positive);
        // Checks that the positive button is Save before pressing it.
        assertEquals("Save", save.getText().toString());
        save.performClick();
    }

    private String popupText(Activity editor) {
        // Validation errors arrive as a started popup activity. Taking the intent off the queue
        // means each call reads the next popup.
        Intent popup = shadowOf(editor).getNextStartedActivity();
        assertEquals("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP", popup.getAction());
        return popup.getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY");
    }

    @Test
    public void addConnectionThenEditItsHost() throws Exception {
        ConnectionEditorActivity editor = editor(null);
        type(editor, "name", "Office");
        type(editor, "host", "vpn.example.test");
        assertEquals("vpn.example.test", EditScreens.row(editor, "host").GetSummary());
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Office", shadowOf(editor).getResultIntent().getStringExtra(KEY_NAME));

        editor = editor("Office");
        assertEquals("vpn.example.test", EditScreens.row(editor, "host").GetSummary());
        type(editor, "host", "lab.example.test");
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals("lab.example.test", mService.GetConnectionList().GetConnection("Office").GetHost());
    }

    @Test
    public void backBeforeTheServiceConnectsLeavesTheEditor() throws Exception {
        ConnectionEditorActivity editor = Robolectric.buildActivity(ConnectionEditorActivity.class,
                new Intent("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_INTENT")).create().get();
        // Only create() ran, so the button bar is not there yet; back must still finish the
        // editor.
        assertEquals(null, editor.findViewById(R.id.connection_editor_buttonbar));
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void invalidNameAndHostGiveTheirMessages() throws Exception {
        IVpnConnectionList list = mService.GetConnectionList();
        ConnectionEditorActivity editor = editor(null);
        type(editor, "name", "Office");
        save(editor);
        // Each message ends in a newline, and a missing host gives this message alone.
        assertEquals("Enter a valid server address.\n", popupText(editor));
        type(editor, "host", "vpn.example.test.................................................x");
        save(editor);
        // An over-long host gets its own message.
        assertEquals("(the host address is too long)", popupText(editor));
        type(editor, "host", "vpn.example.test");
        save(editor);
        assertTrue(editor.isFinishing());

        // a second connection under the same name; then one whose name and host are cleared
        editor = editor(null);
        type(editor, "name", "Office");
        type(editor, "host", "lab.example.test");
        save(editor);
        assertEquals("A connection named Office already exists.\n", popupText(editor));
        // A duplicate name is refused, and the editor stays open for correction.
        assertFalse(editor.isFinishing());

        editor = editor("Office");
        type(editor, "name", "");
        type(editor, "host", "");
        save(editor);
        // With both fields cleared, the host message comes before the name message, and the stored
        // host is unchanged.
        assertEquals("Enter a valid server address.\nEnter a valid connection name.\n", popupText(editor));
        assertEquals("vpn.example.test", list.GetConnection("Office").GetHost());

        // a new connection with only a host takes the host as its name
        editor = editor(null);
        // A new connection with only a host takes the host as its name.
        type(editor, "host", "lab.example.test");
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals("lab.example.test", list.GetConnection("lab.example.test").GetHost());
    }

    /**
     * Keyed by each screen startedFor builds; returnResult needs the intent stored here, so a
     * screen started another way has no entry.
     */
    private final Map<Activity, Intent> mStartedBy = new HashMap<Activity, Intent>();

    /** The screen a row started for a result, started the way the app's intent resolves. */
    private <T extends Activity> T startedFor(Activity from, int readyViewId, int requestCode) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Checks the request code before building the screen from a copy of the started intent.
        assertEquals(requestCode, started.requestCode);
        T screen = start(new Intent(started.intent), readyViewId);
        mStartedBy.put(screen, started.intent);
        return screen;
    }

    private void returnResult(Activity to, Activity from) {
        // Hands the child's result code and intent to the parent as though the child had returned.
        // The started intent is matched from mStartedBy.
        shadowOf(to).receiveResult(mStartedBy.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void advancedIpsecWithEapAndChosenCertificateIsSavedIntoTheConnection() throws Exception {
        KeyPair key = TestCertificates.newKey();
        X509Certificate cert = TestCertificates.issue("Alice Client", key, null, null);
        byte[] p12 = TestCertificates.pkcs12(key, new X509Certificate[] {cert}, "secret");
        // The certificate is imported into the service first so that the chooser can list it.
        assertEquals(VpnServiceResult.SUCCESS, mService.ImportPKCS12WithPassword(p12, "secret"));

        ConnectionEditorActivity editor = editor(null);
        type(editor, "name", "Office");
        type(editor, "host", "vpn.example.test");
        EditScreens.row(editor, "advanced_connection").performClick();
        // The advanced editor is started for result with request code 1337, and the certificate
        // chooser uses 1.
        AdvancedConnectionEditorActivity advanced = startedFor(editor, R.id.advanced_connection_editor_buttonbar, 1337);
        AnyConnectPreference auth = EditScreens.row(advanced, "ipsec_auth_mode");
        AnyConnectPreference ike = EditScreens.row(advanced, "ike_identity");
        // The auth mode stays disabled until IPsec is turned on. The IKE identity stays disabled
        // until an EAP mode is chosen.
        assertFalse(auth.isEnabled());

        EditScreens.row(advanced, "ipsec_active").performClick();
        assertTrue(auth.isEnabled());
        assertFalse(ike.isEnabled());
        // Choice 1 of the auth-mode list is EAP-GTC.
        choose(advanced, "ipsec_auth_mode", 1);
        assertEquals("EAP-GTC", auth.GetSummary());
        assertTrue(ike.isEnabled());
        assertEquals("Not set (required)", ike.GetSummary());
        advanced.findViewById(R.id.buttonbar_view_btn_positive).performClick();
        // Saving without the required IKE identity keeps the screen open and shows a popup.
        assertFalse(advanced.isFinishing());
        assertEquals("An IKE identity is required for this authentication method.", shadowOf(advanced)
                .getNextStartedActivity().getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY"));
        type(advanced, "ike_identity", "alice@example.test");

        AnyConnectPreference certRow = EditScreens.row(advanced, "cert_summary");
        assertEquals("Automatic", certRow.GetSummary());
        certRow.performClick();
        final CertificateEditorActivity chooser = startedFor(advanced, android.R.id.list, 1);
        // The chooser receives the current mode, Automatic.
        assertEquals("Automatic", chooser.getIntent().getStringExtra("CertAuthMode"));
        final ListView certs = (ListView) chooser.findViewById(android.R.id.list);
        waitFor(() -> certs.getAdapter() != null && certs.getAdapter().getCount() == 3);
        // Of the three entries, position 2 is the imported certificate. Picking it finishes the
        // chooser.
        shadowOf(certs).performItemClick(2);
        assertTrue(chooser.isFinishing());
        returnResult(advanced, chooser);
        assertEquals("Alice Client", certRow.GetSummary());

        advanced.findViewById(R.id.buttonbar_view_btn_positive).performClick();
        assertTrue(advanced.isFinishing());
        // The advanced result must reach the editor before Save, or the connection would be saved
        // without these settings.
        returnResult(editor, advanced);
        save(editor);

        VpnConnection saved = mService.GetConnectionList().GetConnection("Office");
        assertTrue(saved.GetIsIPsecUsed());
        assertEquals(IPsecAuthMode.USER_AUTH_IKE_EAP_GTC, saved.GetIPsecAuthMode());
        assertEquals("alice@example.test", saved.GetIKEIdentity());
        // Choosing a specific certificate switches the mode to Manual and stores its common name
        // and its SHA-1 hash.
        assertEquals(CertAuthMode.Manual, saved.GetCertAuthMode());
        assertEquals("Alice Client", saved.GetCertCommonName());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()), saved.GetCertHash());
    }

    @Test
    public void importedConnectionKeepsItsNameAndHost() throws Exception {
        // The profile's host entry becomes a connection asynchronously, so the test waits for it.
        assertTrue(mService.ImportProfile("office.xml",
                "<Profile><HostEntry><name>Head office</name><host>vpn.example.test</host></HostEntry></Profile>"));
        waitFor(() -> mService.GetConnectionList().GetConnection("Head office") != null);

        ConnectionEditorActivity editor = editor("Head office");
        TextView header = (TextView) editor.findViewById(R.id.connection_editor_tv_profile_imported_header);
        assertEquals(editor.getString(R.string.cannot_modify_profile_imported_connections), header.getText().toString());
        assertTrue(header.isShown());
        assertFalse(EditScreens.row(editor, "name").isEnabled());
        assertFalse(EditScreens.row(editor, "host").isEnabled());
        EditScreens.row(editor, "host").performClick();
        // Clicking the locked host row opens no dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Advanced settings stay editable on an imported connection.
        assertTrue(EditScreens.row(editor, "advanced_connection").isEnabled());
    }
}
