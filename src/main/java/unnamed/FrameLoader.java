/*
 * Rebuilds displayable PNG frames from two resources: a shared palette file and a data file of
 * stripped frames. load reads the palette, then the frame count and the offset table, and copies
 * each frame into one frameBytes array, putting back the PNG signature before it, the palette
 * after its first chunk and an IEND chunk at its end. getImage later cuts one frame out of that
 * array by the same position arithmetic, so load must run first.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class FrameLoader {
	private DataInputStream stream = null;
	private byte[] paletteData = null;
	byte[] frameBytes = null;
	int[] frameOffsets = null;
	int paletteLength = 0;
	private int dataLength = 0;
	public int frameCount = 0;
	/**
	 * Extra bytes added per frame besides the palette: 8 signature bytes plus the 12-byte IEND
	 * chunk.
	 */
	byte headerLength = 20;

	private byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	private byte[] iendChunk = {
		0, 0, 0, 0,
		73, 69, 78, 68,  // "IEND"
		-82, 66, 96, -126  // CRC
	};

	public final void load(String fileName) {
		int availableSize;
		try {
			stream = new DataInputStream(this.getClass().getResourceAsStream(fileName + ".plt"));
			paletteLength = stream.available();
			paletteData = new byte[paletteLength];
			stream.readFully(paletteData, 0, paletteLength);
			stream.close();
			stream = null;
		} catch(Exception e) {
		}

		try {
			stream = new DataInputStream(this.getClass().getResourceAsStream(fileName + "_data"));
			availableSize = stream.available() - 4;

			frameCount = stream.readInt();
			frameOffsets = new int[frameCount];
			// Payload size after the leading count and offset table, each 4 bytes.
			dataLength = availableSize - (frameCount * 4);

			for(int frame = 0; frame < frameCount; ++frame) {
				frameOffsets[frame] = stream.readInt();
			}

			frameBytes = new byte[dataLength + (headerLength + paletteLength) * frameCount];
			for(int frame = 0; frame < frameCount; ++frame) {
				// Offsets count from the start of the data file, so the count and table are
				// subtracted, and each earlier frame has grown by headerLength + paletteLength.
				// Example: 2 frames, offsets 12 and 112, palette P: frame 0 starts at 0 and frame
				// 1 at 100 + 20 + P.
				int pos = frameOffsets[frame] - ((frameCount + 1) * 4) + ((headerLength + paletteLength) * frame);

				int n;
				for(n = 0; n < pngSignature.length; ++n) {
					frameBytes[pos] = pngSignature[n];
					++pos;
				}

				// Recebe o tamanho do próximo chunk
				n = stream.readInt();
				frameBytes[pos] = (byte)(n >> 24);
				frameBytes[pos + 1] = (byte)(n >> 16);
				frameBytes[pos + 2] = (byte)(n >> 8);
				frameBytes[pos + 3] = (byte)n;

				n += 8;
				// The adding of 8 above covers the chunk type and CRC around the body, so the
				// whole first chunk is copied.
				stream.readFully(frameBytes, pos + 4, n);

				pos += (n + 4);

				for(n = 0; n < paletteData.length; ++n) {
					frameBytes[pos] = paletteData[n];
					++pos;
				}

				if(frame == frameCount - 1) {
					// bytes restantes do último quadro
					n = this.dataLength - ((frameOffsets[frame]) - ((frameCount + 1) * 4)) - 25;
					stream.readFully(frameBytes, pos, n);
				} else {
					n = (frameOffsets[frame + 1] - frameOffsets[frame]) - 25;
					stream.readFully(frameBytes, pos, n);
				}

				pos += n;
				for(n = 0; n < iendChunk.length; ++n) {
					frameBytes[pos] = iendChunk[n];
					++pos;
				}
			}

			stream.close();
			stream = null;

			return;
		} catch(Exception e) {
		}
	}

	/**
	 * The PNG of a frame rebuilt by load, or null.
	 */
	public final Image getImage(int frame) {
		try {
			// Same start formula as load; the end is the next frame's start, or the array end for
			// the last frame.
			int start = frameOffsets[frame] - ((frameCount + 1) * 4) + ((headerLength + paletteLength) * frame);
			int end = frameBytes.length;
			if(frame < frameCount - 1) {
				end = frameOffsets[frame + 1] - ((frameCount + 1) * 4) + ((headerLength + paletteLength) * (frame + 1));
			}
			return Image.createImage(frameBytes, start, end - start);
		} catch(Exception e) {
			return null;
		}
	}
}
