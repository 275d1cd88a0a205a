package stubs.host;

import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the reset between tests that a device gets from a fresh start: Robolectric runs the
 * @Resetter methods of shadows only through a ShadowProvider, which the stand-in shadows listed in
 * robolectric.properties have none of. After each test this one runs the @Resetter methods of those
 * that were loaded, so services, engine and sockets of one test do not reach the next.
 */
public class StandInResetter implements ShadowProvider {

	@Override
	public void reset(ClassTracker classTracker) {
		Properties config = new Properties();
		try (InputStream in = StandInResetter.class.getClassLoader().getResourceAsStream("robolectric.properties")) {
			config.load(in);
			for (String name : config.getProperty("shadows", "").split(",")) {
				name = name.trim();
				if (name.isEmpty() || !classTracker.isClassLoaded(name)) {
					continue;
				}
				for (Method m : Class.forName(name, false, StandInResetter.class.getClassLoader()).getDeclaredMethods()) {
					if (m.isAnnotationPresent(Resetter.class)) {
						m.invoke(null);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in reset failed", e);
		}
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
