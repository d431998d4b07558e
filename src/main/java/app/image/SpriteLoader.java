package app.image;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteLoader {
	private static byte[] pngSignature = new byte[] { -119, 80, 78, 71, 13, 10,
			26, 10 };
	private static byte[] pngEnd = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68,
			-82, 66, 96, -126 };
	private static byte[] ihdrChunk = new byte[] { 0, 0, 0, 13, 73, 72, 68, 82,
			0, 0, 0, 8, 0, 0, 0, 8, 4, 3, 0, 0, 0, 54, 33, -93, -72 };

	/**
	 * Each frame is assembled into a complete PNG in memory from the header bytes, the shared
	 * palette block, the shared chunk and the frame's own data. On an exception, whatever array
	 * exists is returned: null if the frame count was never read, otherwise with null entries for
	 * frames not reached.
	 */
	public static Image[] loadImages(final String imageResourceName,
			final String paletteResourceName) {
		InputStream stream = null;
		byte[] ret2 = null;

		Image[] images = null;

		/* Load palette */
		try {
			int i1, plteDataLength, chunkLength;
			final Object svc = new Object();
			if (paletteResourceName != null) {
				stream = svc.getClass().getResourceAsStream(paletteResourceName);

				// Read PLTE data length
				plteDataLength = readShort(stream);
				ret2 = new byte[plteDataLength];
				new DataInputStream(stream).readFully(ret2, 0, ret2.length);

				// Determine bit-depth
				i1 = (ret2[0] << 24 | ret2[1] << 16 | ret2[2] << 8 | ret2[3] & 0xff)
						/ 3;
				// The first four palette bytes are read big-endian and divided by 3. A result
				// above 16 selects 8, anything else 4, so 96 gives 32 and therefore 8. ihdrChunk
				// is static, so this value persists into later calls.
				ihdrChunk[16] = (byte) (i1 > 16 ? 8 : 4);

				stream.close();
				stream = null;
				System.gc();
			}

			stream = svc.getClass().getResourceAsStream(imageResourceName);

			// Read image frame count
			final short count = readShort(stream);

			images = new Image[count];

			if (paletteResourceName == null) {
				plteDataLength = readShort(stream);
				ret2 = new byte[plteDataLength];
				new DataInputStream(stream).readFully(ret2, 0, ret2.length);
				i1 = (ret2[0] << 24 | ret2[1] << 16 | ret2[2] << 8 | ret2[3] & 0xff)
						/ 3;
				ihdrChunk[16] = (byte) (i1 > 16 ? 8 : 4);
			} else {
				// With a separate palette file, the image file's own palette block is skipped
				// using its length prefix.
				chunkLength = readShort(stream);
				stream.skip(chunkLength);
			}

			// Chunk data shared by all images
			chunkLength = readShort(stream);
			final byte[] unknownChunk = new byte[chunkLength];
			new DataInputStream(stream).readFully(unknownChunk, 0, unknownChunk.length);

			int v;
			int w;
			int h;

			byte[] ret1 = null;
			byte[] pngData;
			// Get each image
			for (i1 = 0; i1 < count; i1++) {
				w = (short) stream.read();
				h = (short) stream.read();

				// IHDR CRC
				final byte[] idatCompression = new byte[4];
				new DataInputStream(stream).readFully(idatCompression, 0, idatCompression.length);

				if (w < 0) {
					w += 256;
				}
				if (h < 0) {
					h += 256;
				}

				final byte[] aw = intToBytes(w);
				final byte[] ah = intToBytes(h);

				// intToBytes is little-endian, so taking indices 3 down to 0 writes width and
				// height big-endian.
				ihdrChunk[8] = aw[3];
				ihdrChunk[9] = aw[2];
				ihdrChunk[10] = aw[1];
				ihdrChunk[11] = aw[0];
				ihdrChunk[12] = ah[3];
				ihdrChunk[13] = ah[2];
				ihdrChunk[14] = ah[1];
				ihdrChunk[15] = ah[0];

				// These four bytes are copied exactly as read, not computed.
				ihdrChunk[21] = idatCompression[0];
				ihdrChunk[22] = idatCompression[1];
				ihdrChunk[23] = idatCompression[2];
				ihdrChunk[24] = idatCompression[3];

				// Read image data
				pngData = new byte[readShort(stream)];
				new DataInputStream(stream).readFully(pngData, 0, pngData.length);

				// ret2, unknownChunk and pngData are copied verbatim with no framing added, so
				// each must already hold whole chunk bytes.
				ret1 = new byte[pngSignature.length + ihdrChunk.length
						+ ret2.length + unknownChunk.length + pngData.length
						+ pngEnd.length];

				// Signature
				v = 0;
				System.arraycopy(pngSignature, 0, ret1, v, pngSignature.length);
				v += pngSignature.length;

				// IHDR
				System.arraycopy(ihdrChunk, 0, ret1, v, ihdrChunk.length);
				v += ihdrChunk.length;

				// PLTE
				System.arraycopy(ret2, 0, ret1, v, ret2.length);
				v += ret2.length;

				// Shared chunk data
				System.arraycopy(unknownChunk, 0, ret1, v, unknownChunk.length);
				v += unknownChunk.length;

				// Image data
				System.arraycopy(pngData, 0, ret1, v, pngData.length);
				v += pngData.length;

				// IEND
				System.arraycopy(pngEnd, 0, ret1, v, pngEnd.length);

				images[i1] = Image.createImage(ret1, 0, ret1.length);

				pngData = null;
				ret1 = null;
			}

			pngData = null;
			ret1 = null;
			stream.close();

			stream = null;
			System.gc();
		} catch (final Exception e) {
			try {
				stream.close();
			} catch (final Exception x) {
			}
			stream = null;
			System.out.println("LoadImagePiecesFile Err: " + e.toString()
					+ ", File Name=" + imageResourceName);
		}

		return images;
	}

	// convert short to byte sequence
	private static byte[] shortToBytes(final short v) {
		final byte[] ret = new byte[2];
		ret[0] = (byte) (v & 0xff);
		ret[1] = (byte) (v >> 8 & 0xff);
		return ret;
	}

	// convert int to byte sequence
	private static byte[] intToBytes(final int v) {
		final byte[] ret = new byte[4];
		ret[0] = (byte) (v & 0xff);
		ret[1] = (byte) (v >> 8 & 0xff);
		ret[2] = (byte) (v >> 16 & 0xff);
		ret[3] = (byte) (v >> 24 & 0xff);
		return ret;
	}

	/**
	 * The value is little-endian with the high byte sign-extended, so values of 0x8000 and above
	 * come out negative.
	 */
	private static short readShort(final InputStream in) throws IOException {
		short ret;
		final byte[] i = new byte[2];
		new DataInputStream(in).readFully(i);
		ret = (short) (i[1] << 8 | i[0] & 0xff);
		return ret;
	}

	private static int readInt(final InputStream in) throws IOException {
		int ret;
		final byte[] i = new byte[4];
		new DataInputStream(in).readFully(i);
		ret = (i[3] & 0xff) << 24 | (i[2] & 0xff) << 16 | (i[1] & 0xff) << 8
				| i[0] & 0xff;
		return ret;
	}
}
