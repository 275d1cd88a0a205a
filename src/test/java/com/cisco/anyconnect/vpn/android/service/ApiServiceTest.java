/*
 * Runs ApiService's engine API through one full connection under Robolectric. Setup builds the
 * service on a main-looper Handler with the Events recorder, points the native environment at the
 * app's files dir, attaches, and checks the first reported state. The test imports a profile and
 * connects to its only host. It answers the credentials prompt first with a wrong password, then
 * the right one, and then disconnects. Callbacks arrive as main-looper messages, so every read of
 * Events follows an idle(), and submit() bundles filling the entries, UserSubmit and idling.
 */
package com.cisco.anyconnect.vpn.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.cisco.anyconnect.vpn.android.process.ACAndroidEnv;
import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo;
import com.cisco.anyconnect.vpn.jni.HostEntry;
import com.cisco.anyconnect.vpn.jni.IACImporter;
import com.cisco.anyconnect.vpn.jni.IVpnApiCB;
import com.cisco.anyconnect.vpn.jni.MessageType;
import com.cisco.anyconnect.vpn.jni.PromptEntry;
import com.cisco.anyconnect.vpn.jni.VPNState;
import com.cisco.anyconnect.vpn.jni.VPNStats;
import com.cisco.anyconnect.vpn.jni.WMHint;
import com.cisco.anyconnect.vpn.jni.WMHintReason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's engine boundary: ApiService made as VpnService.attach makes it, on the main
 * looper's Handler, with the engine's events recorded as VpnService receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    private static final String PROFILE =
        "<Profile><HostEntry><name>Office</name><host>vpn.example.test</host></HostEntry></Profile>";

    /**
     * Passed twice to ApiService below, once for each callback interface it implements, so every
     * event the engine sends lands in these lists.
     */
    private final Events mEvents = new Events();
    private ApiService mApiService;

    @Before
    public void attach() throws Exception {
        mApiService = new ApiService(new Handler(Looper.getMainLooper()), mEvents, mEvents);
        // the native component's data folder first, as VpnService.attach sets it
        ACAndroidEnv.SetVpnApiEnv(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        // Attach must succeed before any other call on the API; the logger check confirms the
        // attached API exposes one.
        assertTrue(mApiService.getApi().Attach());
        assertNotNull(mApiService.getApi().GetACLogger());
        idle();
        // Without the idle() the initial StateCB would still be queued, and lastState() would fail
        // on an empty list with an index of -1.
        assertEquals(VPNState.DISCONNECTED, mEvents.lastState());
    }

    @Test
    public void connectPromptsForCredentialsAndRepromptsOnWrongPassword() {
        assertTrue(mApiService.getApi().ImportProfile("office.xml", PROFILE));
        // Taking index 0 works because PROFILE holds exactly one HostEntry.
        HostEntry office = mApiService.getApi().GetHosts()[0];

        // Connect only starts the attempt; its progress comes back later as StateCB and
        // UserPromptCB messages.
        assertTrue(mApiService.getApi().Connect(office, null));
        idle();
        assertEquals(VPNState.CONNECTING, mEvents.lastState());
        // takePrompt() both asserts that exactly one prompt is pending and removes it, so the next
        // call sees only the reprompt.
        ConnectPromptInfo prompt = mEvents.takePrompt();
        assertEquals(ConnectPromptInfo.ConnectPromptType.CREDENTIALS, prompt.type);

        submit(prompt, "alice", "guess");
        ConnectPromptInfo again = mEvents.takePrompt();
        // A rejected password brings a fresh prompt flagged with the error instead of ending the
        // attempt, and the state stays CONNECTING.
        assertTrue(again.hasAuthenticationError);
        assertEquals(VPNState.CONNECTING, mEvents.lastState());

        submit(again, "alice", "wonderland");
        assertEquals(VPNState.CONNECTED, mEvents.lastState());
        assertTrue(mApiService.getApi().IsConnected());
        // The first stats report after connecting names the host taken from the profile.
        assertEquals("vpn.example.test", mEvents.stats.get(0).serverHostName);

        mApiService.getApi().Disconnect();
        idle();
        assertEquals(VPNState.DISCONNECTED, mEvents.lastState());
    }

    /**
     * Changes the prompt's entries in place, setting only the username and password entries and
     * leaving any other entry as it was. It then hands the same object back through UserSubmit and
     * runs the callbacks that follow.
     */
    private void submit(ConnectPromptInfo prompt, String user, String password) {
        for (PromptEntry entry : prompt.entries) {
            if (PromptEntry.PROMPT_ENTRY_NAME_USERNAME.equals(entry.name)) {
                entry.value = user;
            } else if (PromptEntry.PROMPT_ENTRY_NAME_PASSWORD.equals(entry.name)) {
                entry.value = password;
            }
        }
        mApiService.getApi().UserSubmit(prompt);
        idle();
    }

    private static void idle() {
        // Runs every task already queued on the main looper, including callbacks posted through
        // mApiService's Handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the engine's events, as VpnService receives them on its Handler. */
    private static class Events implements IVpnApiCB, IACImporter.IACImporterCB {
        /**
         * Appended in the order the callbacks arrive; the lists are not locked, and lastState()
         * checks that reads happen on the main looper's thread.
         */
        final List<VPNState> states = new ArrayList<VPNState>();
        final List<ConnectPromptInfo> prompts = new ArrayList<ConnectPromptInfo>();
        final List<VPNStats> stats = new ArrayList<VPNStats>();

        VPNState lastState() {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            return states.get(states.size() - 1);
        }

        /**
         * Fails if no prompt or more than one prompt is waiting, so a missing reprompt or an extra
         * one is caught.
         */
        ConnectPromptInfo takePrompt() {
            assertEquals(1, prompts.size());
            return prompts.remove(0);
        }

        @Override public void StateCB(VPNState state, String stateString) { states.add(state); }
        @Override public void UserPromptCB(ConnectPromptInfo connectPrompt) { prompts.add(connectPrompt); }
        @Override public void StatsCB(VPNStats s) { stats.add(s); }
        /**
         * The remaining callbacks are accepted and dropped; the test asserts nothing about them.
         */
        @Override public void NoticeCB(String notice, MessageType type) { }
        @Override public void BannerCB(String banner) { }
        @Override public void CertBannerCB(String summary, byte[] certDer, String[] reasons, boolean importAllowed) { }
        @Override public void DeliverWebLaunchHostCB(String activeHost) { }
        @Override public void WMHintCB(WMHint hint, WMHintReason reason) { }
        @Override public void ExitNoticeCB(String notice, int returnCode) { }
        @Override public void ServiceReadyCB() { }
        @Override public void EventAvailable() { }
        @Override public void ClientCertificateCB(byte[][] certList) { }
        @Override public void AgentDetachedCB() { }
        @Override public void ImportPKCS12ResultCB(byte[] certHash, String error) { }
        @Override public void SCEPEnrollStartCB() { }
        @Override public void SCEPEnrollExitCB() { }
        @Override public void ImportL10nArchiveCB(boolean result) { }
        @Override public void ImportSGL10nDataCB(boolean result) { }
    }
}
