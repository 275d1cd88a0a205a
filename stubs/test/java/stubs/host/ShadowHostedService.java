package stubs.host;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

/**
 * Stands in for the service host's side of Service.stopSelf: Robolectric only records the call;
 * here the service stops being started and ShadowServiceHost destroys it once nothing keeps it.
 */
@Implements(Service.class)
public class ShadowHostedService extends ShadowService {

	@RealObject
	private Service mService;

	@Implementation
	@Override
	protected void stopSelf() {
		super.stopSelf();
		ShadowServiceHost.stopSelf(mService, -1);
	}

	@Implementation
	@Override
	protected void stopSelf(int startId) {
		super.stopSelf(startId);
		ShadowServiceHost.stopSelf(mService, startId);
	}

	@Implementation
	@Override
	protected boolean stopSelfResult(int startId) {
		super.stopSelfResult(startId);
		return ShadowServiceHost.stopSelf(mService, startId);
	}
}
