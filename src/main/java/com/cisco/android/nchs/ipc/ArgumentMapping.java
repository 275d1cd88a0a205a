package com.cisco.android.nchs.ipc;

import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * One typed argument of an IPC message, and the wire format shared by the three servers. All
 * numbers are big-endian.
 * <pre>
 * request   (client to server)  opcode (1 byte)      | length (4 bytes) | arguments (length bytes)
 * reply     (server to client)  return code (1 byte) | length (4 bytes) | arguments (length bytes)
 * broadcast (server to client)  opcode (1 byte)      | length (4 bytes) | arguments (length bytes)
 * argument                      type (1 byte)        | length (4 bytes) | value (length bytes)
 * </pre>
 * The return code is NCHSReturnCode.getCode(), the type NCHSArgumentTypeCode.getCode(). Values:
 * STRING UTF-8 text, INT 4 bytes, INT_ARRAY 4 bytes per element, BYTE_ARRAY the bytes, BYTE one
 * byte, BOOLEAN one byte (1 true, 0 false). File descriptors go as ancillary data of the reply.
 */
public class ArgumentMapping
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final NCHSArgumentTypeCode mType;
    private final Object mData;

    /**
     * @throws IllegalArgumentException if the value is not of the type's Java type (a null value
     *         is allowed for STRING, BYTE_ARRAY and INT_ARRAY, and sent empty)
     */
    public ArgumentMapping(NCHSArgumentTypeCode type, Object data)
    {
        if (null == type || (null == data ? !isNullable(type) : !type.accepts(data)))
        {
            throw new IllegalArgumentException("value " + data + " does not fit argument type " + type);
        }
        mType = type;
        mData = data;
    }

    private static boolean isNullable(NCHSArgumentTypeCode type)
    {
        return NCHSArgumentTypeCode.STRING == type || NCHSArgumentTypeCode.BYTE_ARRAY == type
                || NCHSArgumentTypeCode.INT_ARRAY == type;
    }

    public NCHSArgumentTypeCode getType()
    {
        return mType;
    }

    /** String, Integer, int[], byte[], Byte or Boolean, by type. */
    public Object getObjectData()
    {
        return mData;
    }

    private byte[] getValueBytes()
    {
        switch (mType)
        {
            case STRING:
                return (null == mData) ? new byte[0] : ((String) mData).getBytes(UTF8);
            case INT:
                return ByteBuffer.allocate(4).putInt((Integer) mData).array();
            case INT_ARRAY:
            {
                int[] values = (null == mData) ? new int[0] : (int[]) mData;
                ByteBuffer buf = ByteBuffer.allocate(4 * values.length);
                for (int value : values)
                {
                    buf.putInt(value);
                }
                return buf.array();
            }
            case BYTE_ARRAY:
                return (null == mData) ? new byte[0] : (byte[]) mData;
            case BYTE:
                return new byte[] { (Byte) mData };
            case BOOLEAN:
            default:
                return new byte[] { (byte) (((Boolean) mData) ? 1 : 0) };
        }
    }

    private static Object parseValue(NCHSArgumentTypeCode type, byte[] value) throws IOException
    {
        switch (type)
        {
            case STRING:
                return new String(value, UTF8);
            case INT:
                checkLength(type, value.length == 4);
                return ByteBuffer.wrap(value).getInt();
            case INT_ARRAY:
            {
                checkLength(type, value.length % 4 == 0);
                int[] values = new int[value.length / 4];
                ByteBuffer.wrap(value).asIntBuffer().get(values);
                return values;
            }
            case BYTE_ARRAY:
                return value;
            case BYTE:
                checkLength(type, value.length == 1);
                return value[0];
            case BOOLEAN:
            default:
                checkLength(type, value.length == 1);
                return value[0] != 0;
        }
    }

    private static void checkLength(NCHSArgumentTypeCode type, boolean ok) throws IOException
    {
        if (!ok)
        {
            throw new IOException("bad length for argument of type " + type);
        }
    }

    public static byte[] convertArgumentMappingListToByteArray(List<ArgumentMapping> args)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for (ArgumentMapping arg : args)
            {
                byte[] value = arg.getValueBytes();
                out.writeByte(arg.getType().getCode());
                out.writeInt(value.length);
                out.write(value);
            }
            out.flush();
        }
        catch (IOException e)
        {
            // Not thrown by an in-memory stream.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * The inverse of convertArgumentMappingListToByteArray.
     * @throws IOException if the bytes are not a list of arguments
     */
    public static ArrayList<ArgumentMapping> convertByteArrayToArgumentMappingList(byte[] bytes) throws IOException
    {
        ArrayList<ArgumentMapping> args = new ArrayList<ArgumentMapping>();
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        try
        {
            while (buf.hasRemaining())
            {
                byte typeCode = buf.get();
                NCHSArgumentTypeCode type = NCHSArgumentTypeCode.getByCode(typeCode);
                if (null == type)
                {
                    throw new IOException("unknown argument type " + typeCode);
                }
                int length = buf.getInt();
                if (length < 0 || length > buf.remaining())
                {
                    throw new IOException("argument length " + length + " runs past the end");
                }
                byte[] value = new byte[length];
                buf.get(value);
                args.add(new ArgumentMapping(type, parseValue(type, value)));
            }
        }
        catch (BufferUnderflowException e)
        {
            throw new IOException("truncated argument");
        }
        return args;
    }

    /** A request, reply or broadcast: the code byte, the arguments' length and the arguments. */
    public static byte[] frameMessage(byte code, byte[] arguments)
    {
        return ByteBuffer.allocate(5 + arguments.length).put(code).putInt(arguments.length).put(arguments).array();
    }
}
