package stubs.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the system side of VpnService.Builder, which Robolectric lacks: the address
 * parsing of the platform's libcore (the String forms of addAddress, addRoute, addDnsServer, which
 * then go through the real builder's checks) and the system's VPN manager behind establish(). The
 * interface that establish() brings up is a file (tun0, tun1, ... in the test's temp folder) that
 * the descriptor it returns reads and writes; like the system, it refuses a configuration without
 * an address.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

	private static final AtomicInteger sNextInterface = new AtomicInteger();

	@RealObject
	private VpnService.Builder mBuilder;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return mBuilder.addAddress(numeric(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return mBuilder.addRoute(numeric(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return mBuilder.addDnsServer(numeric(address));
	}

	@Implementation
	protected ParcelFileDescriptor establish() {
		List<?> addresses = ReflectionHelpers.getField(mBuilder, "mAddresses");
		if (addresses.isEmpty()) {
			throw new IllegalArgumentException("At least one address must be specified");
		}
		File tun = RuntimeEnvironment.getTempDirectory().createIfNotExists("vpn")
				.resolve("tun" + sNextInterface.getAndIncrement()).toFile();
		try {
			return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** As the platform's InetAddress.parseNumericAddress: a literal address, never a name to look up. */
	private static InetAddress numeric(String address) {
		if (!address.matches("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.]*")) {
			throw new IllegalArgumentException("Not a numeric address: " + address);
		}
		try {
			return InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Not a numeric address: " + address, e);
		}
	}
}
