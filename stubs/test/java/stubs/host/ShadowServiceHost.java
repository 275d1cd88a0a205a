package stubs.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cisco.anyconnect.common.AnyConnectSslUtil;
import com.cisco.anyconnect.vpn.android.crypto.FileVerifier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.systemsupport.SystemSupportService;

/**
 * Stands in for the Android service host (the activity manager's service handling), which
 * Robolectric lacks: its bindService/startService only record the call. Here startService and
 * bindService resolve the intent against the manifest, create the service the way Android does
 * (one instance per component, onCreate), call onBind once per intent and onStartCommand, and
 * hand the binder to the ServiceConnection. unbindService, stopService and stopSelf (see
 * ShadowHostedService) call onUnbind and destroy the service once it is neither started nor bound
 * with BIND_AUTO_CREATE. Everything that Android delivers asynchronously is posted to the main
 * looper.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceHost extends ShadowContextImpl {

	private static final Map<ComponentName, Record> sRecords = new HashMap<>();
	private static final Map<ServiceConnection, Binding> sBindings = new HashMap<>();
	/** Connections of earlier tests' processes: their late callbacks may still unbind them. */
	private static final Set<ServiceConnection> sEarlierBindings = new HashSet<>();
	/** The application the records belong to; each test gets a new one (and a clean host). */
	private static Context sApplication;

	private static final class Record {
		final ComponentName name;
		Service service;
		boolean started;
		int lastStartId;
		final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
		final List<Intent.FilterComparison> rebind = new ArrayList<>();
		final List<Binding> bindings = new ArrayList<>();

		Record(ComponentName name) {
			this.name = name;
		}
	}

	private static final class Binding {
		final Record record;
		final Intent.FilterComparison intent;
		final ServiceConnection conn;
		final int flags;
		boolean connected;

		Binding(Record record, Intent intent, ServiceConnection conn, int flags) {
			this.record = record;
			this.intent = new Intent.FilterComparison(intent);
			this.conn = conn;
			this.flags = flags;
		}
	}

	private static void forgetEarlierTests() {
		synchronized (sRecords) {
			if (sApplication != RuntimeEnvironment.getApplication()) {
				sApplication = RuntimeEnvironment.getApplication();
				sRecords.clear();
				sEarlierBindings.addAll(sBindings.keySet());
				sBindings.clear();
				// The other apps installed on the device, whose services the app binds.
				SystemSupportService.install(sApplication);
			}
		}
	}

	/**
	 * The next test is a fresh start of the app's process: its process-wide data is made again by
	 * the next Application, as FileVerifier's (which names the busybox of one data dir) and the TLS
	 * helper (bound to one Application's host service, its factory the process's https default).
	 */
	@Resetter
	public static void freshProcess() {
		ReflectionHelpers.setStaticField(FileVerifier.class, "sTrustedSigningCert", null);
		ReflectionHelpers.setStaticField(FileVerifier.class, "sFileAssetSignatureMap", null);
		ReflectionHelpers.setStaticField(AnyConnectSslUtil.class, "sInstance", null);
		HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		super.startService(intent);
		forgetEarlierTests();
		final Intent service = resolve(intent);
		if (null == service) {
			return null;
		}
		post(new Runnable() {
			@Override
			public void run() {
				Record r = record(service.getComponent());
				if (null == r.service) {
					create(r);
				}
				r.started = true;
				r.service.onStartCommand(service, 0, ++r.lastStartId);
			}
		});
		return service.getComponent();
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		super.stopService(intent);
		Intent service = resolve(intent);
		if (null == service) {
			return false;
		}
		synchronized (sRecords) {
			Record r = sRecords.get(service.getComponent());
			if (null == r || !r.started) {
				return false;
			}
			stop(r);
			return true;
		}
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, final ServiceConnection conn, int flags) {
		validateServiceIntent(intent);
		forgetEarlierTests();
		final Intent service = resolve(intent);
		if (null == service) {
			return false;
		}
		final Binding b;
		synchronized (sRecords) {
			if (sBindings.containsKey(conn)) {
				// Android delivers a binder only once to a connection that is already bound.
				return true;
			}
			b = new Binding(record(service.getComponent()), service, conn, flags);
			b.record.bindings.add(b);
			sBindings.put(conn, b);
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (sBindings.get(conn) != b) {
					return; // unbound before the host got to it
				}
				Record r = b.record;
				if (null == r.service && 0 != (b.flags & Context.BIND_AUTO_CREATE)) {
					create(r);
				}
				else if (null != r.service && !b.connected) {
					connect(r, b);
				}
			}
		});
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection conn) {
		forgetEarlierTests();
		final Binding b;
		synchronized (sRecords) {
			b = sBindings.remove(conn);
			if (null == b && sEarlierBindings.remove(conn)) {
				return;
			}
			if (null == b) {
				throw new IllegalArgumentException("Service not registered: " + conn);
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				Record r = b.record;
				r.bindings.remove(b);
				if (null != r.service && b.connected && !isBound(r, b.intent)) {
					if (r.service.onUnbind(b.intent.getIntent())) {
						r.rebind.add(b.intent);
					}
				}
				destroyIfUnused(r);
			}
		});
	}

	/** Called by ShadowHostedService for stopSelf(): the service is no longer started. */
	static boolean stopSelf(Service service, int startId) {
		forgetEarlierTests();
		synchronized (sRecords) {
			for (Record r : sRecords.values()) {
				if (r.service == service && (startId < 0 || startId == r.lastStartId)) {
					stop(r);
					return true;
				}
			}
			return false;
		}
	}

	private static void stop(final Record r) {
		r.started = false;
		post(new Runnable() {
			@Override
			public void run() {
				destroyIfUnused(r);
			}
		});
	}

	private static Intent resolve(Intent intent) {
		forgetEarlierTests();
		Context app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (null == info || null == info.serviceInfo) {
			return null;
		}
		Intent service = new Intent(intent);
		service.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
		return service;
	}

	private static Record record(ComponentName name) {
		synchronized (sRecords) {
			Record r = sRecords.get(name);
			if (null == r) {
				r = new Record(name);
				sRecords.put(name, r);
			}
			return r;
		}
	}

	private static void create(Record r) {
		r.service = (Service) Shadow.newInstanceOf(r.name.getClassName());
		ServiceController.of(r.service, new Intent().setComponent(r.name));
		r.service.onCreate();
		for (Binding b : new ArrayList<>(r.bindings)) {
			if (null != r.service && !b.connected) {
				connect(r, b);
			}
		}
	}

	private static void connect(Record r, Binding b) {
		IBinder binder;
		if (r.binders.containsKey(b.intent)) {
			binder = r.binders.get(b.intent);
			if (r.rebind.remove(b.intent)) {
				r.service.onRebind(b.intent.getIntent());
			}
		}
		else {
			binder = r.service.onBind(b.intent.getIntent());
			r.binders.put(b.intent, binder);
		}
		b.connected = true;
		if (null != binder) {
			b.conn.onServiceConnected(r.name, binder);
		}
		else {
			b.conn.onNullBinding(r.name);
		}
	}

	private static boolean isBound(Record r, Intent.FilterComparison intent) {
		for (Binding other : r.bindings) {
			if (other.connected && other.intent.equals(intent)) {
				return true;
			}
		}
		return false;
	}

	private static void destroyIfUnused(Record r) {
		if (null == r.service || r.started) {
			return;
		}
		for (Binding b : r.bindings) {
			if (0 != (b.flags & Context.BIND_AUTO_CREATE)) {
				return;
			}
		}
		Service service = r.service;
		r.service = null;
		r.binders.clear();
		r.rebind.clear();
		r.lastStartId = 0;
		service.onDestroy();
		// Clients still bound without BIND_AUTO_CREATE lose the service and wait for the next start.
		for (Binding b : r.bindings) {
			if (b.connected) {
				b.connected = false;
				b.conn.onServiceDisconnected(r.name);
			}
		}
		synchronized (sRecords) {
			if (r.bindings.isEmpty()) {
				sRecords.remove(r.name);
			}
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
