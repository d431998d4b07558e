/*
 * Wraps a classpath resource stream with little-endian readers for bytes, shorts, ints, a
 * variable-length int and strings. Each read takes bytes from the one shared stream in call order.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryReader {
	private InputStream stream;

	public BinaryReader(final String filePath) {
		stream = getClass().getResourceAsStream(filePath);
	}

	public void close() throws IOException {
		stream.close();
		stream = null;
	}

	public void skipBytes(final int count) throws IOException {
		stream.skip(count);
	}

	public int readUnsignedByte() throws IOException {
		int result = stream.read();
		// read() gives -1 only at end of stream, so this returns 255 there instead of signalling
		// the end.
		if (result < 0) {
			result += 256;
		}
		return (result);
	}

	public short readShort() throws IOException {
		// Java evaluates operands left to right, so the first byte is the low one: 0x34, 0x12
		// gives 0x1234.
		return (short) (readUnsignedByte() & 0xFF | (readUnsignedByte() & 0xFF) << 8);
	}

	public int readInt() throws IOException {
		return (readUnsignedByte() & 0xFF | (readUnsignedByte() & 0xFF) << 8
				| (readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24);
	}

	public InputStream getStream() {
		return stream;
	}

	public String readString(final int length) throws IOException {
		int i;
		int v;
		String result;
		ByteArrayOutputStream baos;
		byte[] b;

		baos = new ByteArrayOutputStream();

		// length counts raw bytes, so any 0x20 bytes are consumed but dropped before UTF-8
		// decoding.
		for (i = 0; i < length; i++) {
			v = readUnsignedByte();
			if (v != 0x20) {
				baos.write(v);
			}
		}

		b = baos.toByteArray();
		baos.reset();
		baos.close();
		result = new String(b, "UTF-8");
		return result;
	}

	public int readCompressedInt() throws IOException {
		int value;
		int first = readUnsignedByte();
		// One byte below 128 is the value itself. For example, 0xC8 followed by 0x02 gives 72 |
		// 256 = 328, by 0x01 gives 200, and by 0x00 gives -56.
		if (first < 128) {
			value = first;
		} else {
			int second = readUnsignedByte();
			if (second == 0) {
				value = (byte) first;
			} else if (second == 1) {
				value = first;
			} else {
				value = (first & 127) | (second << 7);
			}
		}
		return value;
	}

	public String readPrefixedString() throws IOException {
		return readString(readCompressedInt());
	}
}
