/*
 * Builds an array of MIDP Images from a packed resource by assembling each frame into a complete
 * PNG byte array in memory and passing it to Image.createImage. loadImages reads an optional
 * separate palette resource. It then reads the image resource in order: frame count, its own
 * palette block (used or skipped), one shared chunk block, then per frame a width byte, a height
 * byte, four CRC bytes and a length-prefixed data block. Every count and length is a little-endian
 * short read by readShort. The static ihdrChunk template is shared by all calls and rewritten in
 * place before each frame is built.
 */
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
	/**
	 * Template that is patched per frame: bytes 8 to 15 take the width and height, byte 16 the bit
	 * depth, and bytes 21 to 24 the CRC read from the stream.
	 */
	private static byte[] ihdrChunk = new byte[] { 0, 0, 0, 13, 73, 72, 68, 82,
			0, 0, 0, 8, 0, 0, 0, 8, 4, 3, 0, 0, 0, 54, 33, -93, -72 };

	public static Image[] loadImages(final String imageResourceName,
			final String paletteResourceName) {
		InputStream stream = null;
		byte[] palette = null;

		Image[] images = null;

		/* Load palette */
		try {
			int colors, plteDataLength, chunkLength;
			final Object loader = new Object();
			if (paletteResourceName != null) {
				stream = loader.getClass().getResourceAsStream(paletteResourceName);

				// Read PLTE data length
				plteDataLength = readShort(stream);
				palette = new byte[plteDataLength];
				new DataInputStream(stream).readFully(palette, 0, palette.length);

				// Determine bit-depth
				colors = (palette[0] << 24 | palette[1] << 16 | palette[2] << 8 | palette[3] & 0xff)
						/ 3;
				// The first four palette bytes are read big-endian as the chunk length, and a
				// third of that is the color count: a length of 48 gives 16 colors and depth 4,
				// and 51 gives 17 colors and depth 8.
				ihdrChunk[16] = (byte) (colors > 16 ? 8 : 4);

				stream.close();
				stream = null;
				System.gc();
			}

			stream = loader.getClass().getResourceAsStream(imageResourceName);

			// Read image frame count
			final short count = readShort(stream);

			images = new Image[count];

			// Without a palette resource, the palette block in the image resource is used.
			// Otherwise it is skipped by its length so that the next read lands on the shared
			// chunk.
			if (paletteResourceName == null) {
				plteDataLength = readShort(stream);
				palette = new byte[plteDataLength];
				new DataInputStream(stream).readFully(palette, 0, palette.length);
				colors = (palette[0] << 24 | palette[1] << 16 | palette[2] << 8 | palette[3] & 0xff)
						/ 3;
				ihdrChunk[16] = (byte) (colors > 16 ? 8 : 4);
			} else {
				chunkLength = readShort(stream);
				stream.skip(chunkLength);
			}

			// Chunk data shared by all images
			chunkLength = readShort(stream);
			final byte[] sharedChunk = new byte[chunkLength];
			new DataInputStream(stream).readFully(sharedChunk, 0, sharedChunk.length);

			int v;
			int w;
			int h;

			byte[] png = null;
			byte[] pngData;
			// Get each image
			for (int i = 0; i < count; i++) {
				w = stream.read();
				h = stream.read();

				// IHDR CRC
				final byte[] ihdrCrc = new byte[4];
				new DataInputStream(stream).readFully(ihdrCrc, 0, ihdrCrc.length);

				// read() returns 0 to 255, or -1 only at end of stream, which this turns into 255.
				if (w < 0) {
					w += 256;
				}
				if (h < 0) {
					h += 256;
				}

				final byte[] aw = intToBytes(w);
				final byte[] ah = intToBytes(h);

				// intToBytes puts the low byte first, so copying it in reverse writes big-endian:
				// a width of 40 becomes 0,0,0,40 at bytes 8 to 11.
				ihdrChunk[8] = aw[3];
				ihdrChunk[9] = aw[2];
				ihdrChunk[10] = aw[1];
				ihdrChunk[11] = aw[0];
				ihdrChunk[12] = ah[3];
				ihdrChunk[13] = ah[2];
				ihdrChunk[14] = ah[1];
				ihdrChunk[15] = ah[0];

				// The CRC comes from the stream rather than being computed, since the width and
				// height it covers change per frame.
				ihdrChunk[21] = ihdrCrc[0];
				ihdrChunk[22] = ihdrCrc[1];
				ihdrChunk[23] = ihdrCrc[2];
				ihdrChunk[24] = ihdrCrc[3];

				// Read image data
				pngData = new byte[readShort(stream)];
				new DataInputStream(stream).readFully(pngData, 0, pngData.length);

				// palette, sharedChunk and pngData are copied verbatim with no framing added, so
				// each must already hold whole chunk bytes.
				png = new byte[pngSignature.length + ihdrChunk.length
						+ palette.length + sharedChunk.length + pngData.length
						+ pngEnd.length];

				// Signature
				v = 0;
				System.arraycopy(pngSignature, 0, png, v, pngSignature.length);
				v += pngSignature.length;

				// IHDR
				System.arraycopy(ihdrChunk, 0, png, v, ihdrChunk.length);
				v += ihdrChunk.length;

				// PLTE
				System.arraycopy(palette, 0, png, v, palette.length);
				v += palette.length;

				// Shared chunk data
				System.arraycopy(sharedChunk, 0, png, v, sharedChunk.length);
				v += sharedChunk.length;

				// Image data
				System.arraycopy(pngData, 0, png, v, pngData.length);
				v += pngData.length;

				// IEND
				System.arraycopy(pngEnd, 0, png, v, pngEnd.length);

				images[i] = Image.createImage(png, 0, png.length);

				pngData = null;
				png = null;
			}

			pngData = null;
			png = null;
			stream.close();

			stream = null;
			System.gc();
		} catch (final Exception e) {
			// stream is still null if the failure came before it was opened, and the inner catch
			// absorbs that close failure.
			try {
				stream.close();
			} catch (final Exception x) {
			}
			stream = null;
			System.out.println("LoadImagePiecesFile Err: " + e.toString()
					+ ", File Name=" + imageResourceName);
		}

		// After a failure this holds the frames built so far, or null if the count was never read.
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

	private static short readShort(final InputStream in) throws IOException {
		short ret;
		final byte[] i = new byte[2];
		new DataInputStream(in).readFully(i);
		// Little-endian and signed: bytes 0x10, 0x01 give 272.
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
