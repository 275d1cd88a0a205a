package stubs.host;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Stands in for the connectivity service behind ConnectivityManager's hidden link-property
 * lookups, by network type and of the active network, which Robolectric leaves to a service it
 * does not have. Each answers, as the platform does, from the networks and link properties that
 * Robolectric's connectivity shadow holds: the first network of that type, the active network.
 */
@Implements(ConnectivityManager.class)
public class ShadowConnectivityLinkProperties extends ShadowConnectivityManager {

	@Implementation
	protected LinkProperties getLinkProperties(int networkType) {
		for (Network network : getAllNetworks()) {
			NetworkInfo info = getNetworkInfo(network);
			if (null != info && info.getType() == networkType) {
				return getLinkProperties(network);
			}
		}
		return null;
	}

	@Implementation
	protected LinkProperties getActiveLinkProperties() {
		Network active = getActiveNetwork();
		return null == active ? null : getLinkProperties(active);
	}
}
