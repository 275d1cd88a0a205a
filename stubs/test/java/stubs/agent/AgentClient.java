package stubs.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native VPN agent's end of the host service's three local sockets: it speaks
 * their wire format, written here from the format's description in
 * com.cisco.android.nchs.ipc.ArgumentMapping (code byte, 4-byte big-endian length, arguments; an
 * argument is type byte, 4-byte length, value), over any pair of streams. Arguments map to Java
 * values as String (STRING), Integer (INT), int[] (INT_ARRAY), byte[] (BYTE_ARRAY), Byte (BYTE)
 * and Boolean (BOOLEAN).
 * Run as a program, as the stand-in vpnagentd does, it tells the host service that a service is
 * ready: AgentClient <pid of the host process> <package> <service>. Plain JDK only, as it runs
 * outside Robolectric.
 */
public class AgentClient {

	public static final int SERVICE_READY = 0x0C;
	public static final int COMPLETED = 0xFF;

	private static final Class<?>[] TYPES = {
		String.class, Integer.class, int[].class, byte[].class, Byte.class, Boolean.class
	};

	/** A reply (code: the return code) or a pushed event (code: its opcode). */
	public static final class Message {
		public final int code;
		public final List<Object> args;

		Message(int code, List<Object> args) {
			this.code = code;
			this.args = args;
		}
	}

	private final DataInputStream mIn;
	private final OutputStream mOut;

	public AgentClient(InputStream in, OutputStream out) {
		mIn = new DataInputStream(in);
		mOut = out;
	}

	/** Sends a request and reads its reply. */
	public Message call(int opcode, Object... args) throws IOException {
		send(opcode, args);
		return read();
	}

	/** Sends a request in one write (descriptors set for sending go with it). */
	public void send(int opcode, Object... args) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		for (Object arg : args) {
			byte[] value = encode(arg);
			out.writeByte(type(arg));
			out.writeInt(value.length);
			out.write(value);
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream framed = new DataOutputStream(frame);
		framed.writeByte(opcode);
		framed.writeInt(body.size());
		body.writeTo(framed);
		mOut.write(frame.toByteArray());
		mOut.flush();
	}

	/** Reads the next reply or event. */
	public Message read() throws IOException {
		int code = mIn.readUnsignedByte();
		byte[] body = new byte[mIn.readInt()];
		mIn.readFully(body);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		List<Object> args = new ArrayList<Object>();
		while (in.available() > 0) {
			int type = in.readUnsignedByte();
			byte[] value = new byte[in.readInt()];
			in.readFully(value);
			args.add(decode(type, value));
		}
		return new Message(code, args);
	}

	private static int type(Object arg) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].isInstance(arg)) {
				return i + 1;
			}
		}
		throw new IllegalArgumentException("no argument type for " + arg);
	}

	private static byte[] encode(Object arg) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (arg instanceof String) {
			out.write(((String) arg).getBytes(StandardCharsets.UTF_8));
		} else if (arg instanceof Integer) {
			out.writeInt((Integer) arg);
		} else if (arg instanceof int[]) {
			for (int i : (int[]) arg) {
				out.writeInt(i);
			}
		} else if (arg instanceof byte[]) {
			out.write((byte[]) arg);
		} else if (arg instanceof Byte) {
			out.writeByte((Byte) arg);
		} else {
			out.writeBoolean((Boolean) arg);
		}
		return bytes.toByteArray();
	}

	private static Object decode(int type, byte[] value) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
		switch (type) {
			case 1:
				return new String(value, StandardCharsets.UTF_8);
			case 2:
				return in.readInt();
			case 3:
				int[] ints = new int[value.length / 4];
				for (int i = 0; i < ints.length; i++) {
					ints[i] = in.readInt();
				}
				return ints;
			case 4:
				return value;
			case 5:
				return value[0];
			case 6:
				return value[0] != 0;
			default:
				throw new IOException("unknown argument type " + type);
		}
	}

	public static void main(String[] args) throws IOException {
		// The socket file that stands for the abstract name (see stubs.host.ShadowLocalSocketImpl).
		Path socket = Paths.get(System.getProperty("java.io.tmpdir"), "android-sockets-" + args[0],
				"com.cisco.android.nchs");
		try (SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(socket))) {
			AgentClient agent = new AgentClient(Channels.newInputStream(channel), Channels.newOutputStream(channel));
			Message reply = agent.call(SERVICE_READY, args[1], args[2]);
			if (COMPLETED != reply.code) {
				System.err.println("SERVICE_READY answered " + Integer.toHexString(reply.code));
				System.exit(1);
			}
		}
	}
}
