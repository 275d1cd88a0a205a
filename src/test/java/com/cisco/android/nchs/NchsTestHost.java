package com.cisco.android.nchs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.io.FileUtils;
import com.cisco.anyconnect.vpn.android.ui.Globals;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubs.agent.AgentClient;

/**
 * Test helpers: the host service bound as the app binds it, calls made from a worker thread as the
 * app makes them while the main looper runs, and connections of the stand-in agent.
 */
public class NchsTestHost implements ServiceConnection {
    private static final String ARCHIVE = "NativeComponentArchives/vpnagentd/anyconnect_native_component_pie";

    public final Application context = RuntimeEnvironment.getApplication();
    public INetworkComponentHostService nchs;

    /** Puts busybox in place, as the app's installer does, and binds the service. */
    public NchsTestHost bind() throws Exception {
        File busybox = new File(Globals.GetBusyboxPath(context));
        FileUtils.CopyFileFromAssets(context, Globals.getNativeAssetsBinPath() + "/busybox", busybox.getPath());
        FileUtils.SetExecutable(busybox.getPath(), false);
        context.bindService(new Intent(context, NetworkComponentHostService.class), this, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    public void unbind() {
        if (nchs != null) {
            context.unbindService(this);
            shadowOf(Looper.getMainLooper()).idle();
            nchs = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        nchs = INetworkComponentHostService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        nchs = null;
    }

    /** The component archive (suffix ".zip") or its signature (".sign") copied from the assets. */
    public String copyAsset(String suffix) throws Exception {
        File dest = new File(context.getCacheDir(), "component" + suffix);
        FileUtils.CopyFileFromAssets(context, Globals.getNativeAssetsPath() + ARCHIVE + suffix, dest.getPath());
        return dest.getPath();
    }

    /** Installs the stand-in component for this app through the binder, from a worker thread. */
    public String install() throws Exception {
        final String pkg = context.getPackageName();
        final String zip = copyAsset(".zip");
        final String sign = copyAsset(".sign");
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, offMain(new Callable<NCHSReturnCode>() {
            @Override
            public NCHSReturnCode call() throws Exception {
                return nchs.InstallNetworkComponent(pkg, zip, sign, Process.myUid()).getCode();
            }
        }));
        return pkg;
    }

    /** A context of another app, com.example.other, installed beside this one. */
    public static Context otherApp(Context context) throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(context.getPackageManager()).installPackage(other);
        return context.createPackageContext(other.packageName, 0);
    }

    /** Runs call on a worker thread while the main looper runs what reaches it. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        return await(async(call));
    }

    /** Starts call on a worker thread, as the app's background work runs. */
    public static <T> FutureTask<T> async(Callable<T> call) {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "worker").start();
        return task;
    }

    /** The task's result, the main looper running meanwhile. */
    public static <T> T await(FutureTask<T> task) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!task.isDone()) {
            idleUntil(end);
        }
        return task.get();
    }

    /** The next start of the activity cls in the app, the main looper running until there is one. */
    public Intent startedActivity(Class<?> cls) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            Intent started = shadowOf(context).getNextStartedActivity();
            if (started == null) {
                idleUntil(end);
            } else if (started.getComponent() != null && cls.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
    }

    private static void idleUntil(long end) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
        if (System.currentTimeMillis() > end) {
            fail("nothing within a minute");
        }
    }

    /** A local socket of this app connected to the server named name (abstract namespace). */
    public static LocalSocket connect(String name) throws IOException {
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(name));
        return socket;
    }

    public static AgentClient agent(LocalSocket socket) throws IOException {
        return new AgentClient(socket.getInputStream(), socket.getOutputStream());
    }

    /** The agent's request, answered while the main looper runs. */
    public static FutureTask<AgentClient.Message> async(final AgentClient agent, final int opcode, final Object... args) {
        return async(new Callable<AgentClient.Message>() {
            @Override
            public AgentClient.Message call() throws Exception {
                return agent.call(opcode, args);
            }
        });
    }

    public static AgentClient.Message reply(AgentClient agent, int opcode, Object... args) throws Exception {
        return await(async(agent, opcode, args));
    }

    /** The return code of a reply. */
    public static NCHSReturnCode code(AgentClient.Message reply) {
        return NCHSReturnCode.getOpCodeForCode(reply.code);
    }
}
