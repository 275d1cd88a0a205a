package stubs.host;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Has Robolectric run the host stand-ins' resets after each test, as it does for its own shadows
 * (it calls @Resetter methods only through a ShadowProvider); the stand-ins themselves are listed
 * in robolectric.properties.
 */
public class HostShadowProvider implements ShadowProvider {

	@Override
	public void reset(ClassTracker classTracker) {
		ShadowServiceHost.reset();
		ShadowLocalSocketImpl.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
