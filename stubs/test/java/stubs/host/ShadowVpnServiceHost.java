package stubs.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the system's part of VpnService.protect(int) (keeping a socket's traffic out of
 * the VPN), which Robolectric lacks: the host has no VPN to keep it out of, so protecting succeeds
 * for any descriptor that is open in this process and fails for any other. Robolectric's own
 * VpnService shadow (prepare, protect(Socket)) stays as it is.
 */
@Implements(VpnService.class)
public class ShadowVpnServiceHost extends ShadowVpnService {

	@Implementation
	protected boolean protect(int socket) {
		return socket >= 0 && Files.exists(Paths.get("/proc/self/fd/" + socket));
	}
}
