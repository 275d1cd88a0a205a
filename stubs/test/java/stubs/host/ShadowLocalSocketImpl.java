package stubs.host;

import android.net.Credentials;
import android.net.LocalSocketAddress;
import android.os.Process;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import jdk.net.ExtendedSocketOptions;
import jdk.net.UnixDomainPrincipal;

/**
 * Stands in for the kernel's Unix-domain sockets under android.net.LocalSocket and
 * LocalServerSocket (the natives of LocalSocketImpl, which Robolectric lacks), over the JDK's
 * Unix-domain socket channels. A name in Android's abstract namespace is a socket file of that
 * name in one folder per host process, <java.io.tmpdir>/android-sockets-<pid>; programs that this
 * process starts reach it there (stubs.agent.AgentClient). The name is free again once its server
 * socket is closed, as in the abstract namespace.
 * What the JDK carries and what not:
 * - peer credentials: the JDK gives the peer's user name only. A peer of the same host user is a
 *   process of this app, as the processes an app starts are on Android: uid and gid are the app's
 *   uid; any other user gets -1. The pid is known for peers in this process only, else -1.
 * - file descriptors as ancillary data: the JDK has no SCM_RIGHTS. Between sockets of this
 *   process the set goes with the next write and the reader gets it with the read that returns
 *   those bytes; each descriptor is reopened from /proc/self/fd, so closing the sender's copy does
 *   not close the receiver's (files, pipes, devices); one that cannot be reopened (a socket) is
 *   handed over as the same object. To and from other processes descriptors are dropped.
 * LocalSocket.bind is not carried (only LocalServerSocket binds); socket options are ignored.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

	/** Client sockets of this process by the path each is bound to, so a server knows its peer. */
	private static final Map<Path, ShadowLocalSocketImpl> sClients = new ConcurrentHashMap<>();
	private static final Set<ShadowLocalSocketImpl> sOpen = ConcurrentHashMap.newKeySet();
	private static final AtomicInteger sNextClient = new AtomicInteger();

	/** Held, as the streams of a LocalSocketImpl hold it: a socket lives while its streams do. */
	@RealObject
	private Object mRealImpl;
	private ServerSocketChannel mServer;
	private SocketChannel mChannel;
	private Path mPath;
	/** The other end, when it is a socket of this process. */
	private volatile ShadowLocalSocketImpl mPeer;
	/** Made by connect: the server that accepts it may not have done so yet when it first writes. */
	private boolean mConnected;
	/** Descriptor sets written and not yet read by the peer, oldest first. */
	private final Queue<FileDescriptor[]> mSent = new ConcurrentLinkedQueue<>();
	private FileDescriptor[] mOutbound;
	private FileDescriptor[] mInbound;

	/** Closes what a test left open, as a new device would have none of it. */
	@Resetter
	public static void reset() {
		for (ShadowLocalSocketImpl s : sOpen) {
			try {
				s.close();
			} catch (IOException e) {
				// already gone
			}
		}
	}

	/** The folder of socket files that stands for the abstract namespace of host process pid. */
	public static Path folder(long pid) {
		return Paths.get(System.getProperty("java.io.tmpdir"), "android-sockets-" + pid);
	}

	private static Path path(LocalSocketAddress address) throws IOException {
		if (LocalSocketAddress.Namespace.FILESYSTEM == address.getNamespace()) {
			return Paths.get(address.getName());
		}
		Path folder = folder(ProcessHandle.current().pid());
		if (!Files.isDirectory(folder)) {
			Files.createDirectories(folder);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				File[] left = folder.toFile().listFiles();
				for (File f : (null == left) ? new File[0] : left) {
					f.delete();
				}
				folder.toFile().delete();
			}));
		}
		return folder.resolve(address.getName());
	}

	@Implementation
	protected void create(int sockType) {
		// The channel is opened by connect, bind or accept.
	}

	@Implementation
	protected void connect(LocalSocketAddress address, int timeout) throws IOException {
		SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
		// Bound to a name of its own, so that the server side can find this end.
		mPath = path(new LocalSocketAddress(".client-" + sNextClient.incrementAndGet()));
		try {
			channel.bind(UnixDomainSocketAddress.of(mPath));
			sClients.put(mPath, this);
			channel.connect(UnixDomainSocketAddress.of(path(address)));
		} catch (IOException e) {
			sClients.remove(mPath);
			channel.close();
			Files.deleteIfExists(mPath);
			throw e;
		}
		mChannel = channel;
		mConnected = true;
		sOpen.add(this);
	}

	@Implementation
	protected void bind(LocalSocketAddress address) throws IOException {
		Path path = path(address);
		if (Files.exists(path)) {
			boolean listening;
			try (SocketChannel probe = SocketChannel.open(UnixDomainSocketAddress.of(path))) {
				listening = true;
			} catch (IOException e) {
				listening = false;
			}
			if (listening) {
				throw new IOException("Address already in use: " + address.getName());
			}
			Files.deleteIfExists(path); // left by a process that is gone
		}
		mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		mServer.bind(UnixDomainSocketAddress.of(path));
		mPath = path;
		sOpen.add(this);
	}

	@Implementation
	protected void listen(int backlog) {
		// The JDK listens when it binds.
	}

	@Implementation
	protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
		if (null == mServer) {
			throw new IOException("socket not created");
		}
		ShadowLocalSocketImpl accepted = Shadow.extract(socket);
		accepted.mChannel = mServer.accept();
		SocketAddress remote = accepted.mChannel.getRemoteAddress();
		ShadowLocalSocketImpl peer = (remote instanceof UnixDomainSocketAddress)
				? sClients.get(((UnixDomainSocketAddress) remote).getPath()) : null;
		if (null != peer) {
			accepted.mPeer = peer;
			peer.mPeer = accepted;
		}
		sOpen.add(accepted);
	}

	@Implementation
	protected FileDescriptor getFileDescriptor() {
		// LocalSocket asks the kernel (getpeername) whether an accepted socket is connected; the
		// stand-in has no kernel descriptor to give, only a placeholder.
		return (null == mChannel) ? null : new FileDescriptor();
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		checkCreated();
		return mInput;
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		checkCreated();
		return mOutput;
	}

	@Implementation
	protected synchronized void setFileDescriptorsForSend(FileDescriptor[] fds) {
		mOutbound = fds;
	}

	@Implementation
	protected synchronized FileDescriptor[] getAncillaryFileDescriptors() {
		FileDescriptor[] fds = mInbound;
		mInbound = null;
		return fds;
	}

	@Implementation
	protected Credentials getPeerCredentials() throws IOException {
		checkCreated();
		UnixDomainPrincipal peer = mChannel.getOption(ExtendedSocketOptions.SO_PEERCRED);
		int uid = peer.user().getName().equals(System.getProperty("user.name")) ? Process.myUid() : -1;
		return new Credentials((null != mPeer) ? Process.myPid() : -1, uid, uid);
	}

	@Implementation
	protected synchronized void close() throws IOException {
		sOpen.remove(this);
		if (null != mServer && mServer.isOpen()) {
			// Only once: a later close (the finalizer's) must not take the name from a new server.
			mServer.close();
			Files.deleteIfExists(mPath);
		}
		if (null != mChannel) {
			mChannel.close();
		}
		if (null != mPath && null != sClients.remove(mPath)) {
			Files.deleteIfExists(mPath);
		}
	}

	private void checkCreated() throws IOException {
		if (null == mChannel) {
			throw new IOException("socket not created");
		}
	}

	/** Hands the descriptors set for sending to the peer, ahead of the bytes they go with. */
	private void sendDescriptors() {
		FileDescriptor[] fds;
		synchronized (this) {
			fds = mOutbound;
			mOutbound = null;
		}
		if (null != fds && (mConnected || null != mPeer)) {
			FileDescriptor[] copies = new FileDescriptor[fds.length];
			for (int i = 0; i < fds.length; i++) {
				copies[i] = reopen(fds[i]);
			}
			mSent.add(copies);
		}
	}

	private void receiveDescriptors() {
		ShadowLocalSocketImpl peer = mPeer;
		FileDescriptor[] fds = (null == peer) ? null : peer.mSent.poll();
		if (null != fds) {
			synchronized (this) {
				mInbound = fds;
			}
		}
	}

	private static FileDescriptor reopen(FileDescriptor fd) {
		try {
			Field number = FileDescriptor.class.getDeclaredField("fd");
			number.setAccessible(true);
			String path = "/proc/self/fd/" + number.getInt(fd);
			RandomAccessFile file;
			try {
				file = new RandomAccessFile(path, "rw");
			} catch (IOException e) {
				file = new RandomAccessFile(path, "r");
			}
			return file.getFD();
		} catch (Exception e) {
			return fd;
		}
	}

	// Not Channels.newInputStream/newOutputStream: those hold one lock for reads and writes, and a
	// local socket is read and written from different threads at once.
	private final InputStream mInput = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return (read(one, 0, 1) < 1) ? -1 : (one[0] & 0xFF);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (0 == len) {
				return 0;
			}
			int n = mChannel.read(ByteBuffer.wrap(b, off, len));
			if (n > 0) {
				receiveDescriptors();
			}
			return n;
		}
	};

	private final OutputStream mOutput = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			sendDescriptors();
			ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
			while (buffer.hasRemaining()) {
				mChannel.write(buffer);
			}
		}
	};
}
