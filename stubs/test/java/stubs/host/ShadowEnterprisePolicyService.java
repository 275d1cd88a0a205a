// Stand-in for the "enterprise_policy" system service of a Samsung device, which Robolectric lacks.
package stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemServiceRegistry;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import org.robolectric.util.reflector.WithType;

/**
 * Stands in for the system service registry of the Samsung device that the Knox stand-ins
 * describe: besides Android's services it has the enterprise SDK's "enterprise_policy" service,
 * one EnterpriseDeviceManager (stand-in) per device. Every other name is looked up as Robolectric
 * does.
 */
@Implements(className = "android.app.SystemServiceRegistry", isInAndroidSdk = false)
public class ShadowEnterprisePolicyService extends ShadowSystemServiceRegistry {

	private static final String ENTERPRISE_POLICY_SERVICE = "enterprise_policy";
	private static EnterpriseDeviceManager sEnterprisePolicy;
	/** The application whose device has the service; Robolectric makes one per test. */
	private static Application sDevice;

	@Implementation
	protected static Object getSystemService(@ClassName("android.app.ContextImpl") Object context, String name) {
		if (ENTERPRISE_POLICY_SERVICE.equals(name)) {
			synchronized (ShadowEnterprisePolicyService.class) {
				if (sDevice != RuntimeEnvironment.getApplication()) {
					sDevice = RuntimeEnvironment.getApplication();
					sEnterprisePolicy = new EnterpriseDeviceManager();
				}
				return sEnterprisePolicy;
			}
		}
		return reflector(Registry.class).getSystemService(context, name);
	}

	@ForType(className = "android.app.SystemServiceRegistry")
	interface Registry {
		@Static
		@Direct
		Object getSystemService(@WithType("android.app.ContextImpl") Object context, String name);
	}
}
