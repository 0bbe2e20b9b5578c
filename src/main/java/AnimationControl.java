import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// final: Loads, animates and draws sprite animations.
public final class AnimationControl {
	// final: Base frame art keeps one image array per animation ID.
	static Image[][] frameImages = new Image[55][];
	// final: Decoded animation metadata keeps frame count, playback settings, header values and first-frame size.
	public static byte[][] animationSettings = new byte[55][];
	// final: spriteStates stores per-sprite data indexed by sprite slot: 2 flip, 3 playing, 5 animation ID, 6 playback rate,
	// final: 7 position in the sequence, 8 frame count, 10 loop flag, 11 one-shot flag, 12 layer, 13 linked unit.
	private static short[][] spriteStates = new short[55][];
	// final: sequences stores the frame order for each sprite instance; index 10 holds its length.
	private static byte[][] sequences = new byte[55][];
	// final: spritePositions keeps current X and Y for every sprite instance.
	private static int[][] spritePositions = new int[4][55];
	// final: spriteCount tracks how many runtime sprite slots are active.
	private static byte spriteCount = 0;
	// final: activeSprites lists the occupied sprite slots.
	private static byte[] activeSprites = new byte[55];
	// final: polygonCount tracks how many filled triangles are queued.
	public static byte polygonCount = 0;
	// final: lineCount tracks how many lines are queued.
	public static byte lineCount = 0;
	// final: polygonCoords stores fill triangles in x and y pairs.
	private static short[] polygonCoords = new short[330];
	// final: lineCoords stores straight line segments in x1 y1 x2 y2 order.
	private static short[] lineCoords = new short[440];
	// final: frameAnchorOffsets holds the two per-frame values of the 0xFF0000 blocks.
	static byte[][][] frameAnchorOffsets = new byte[2][][];
	// final: frameNodeOffsets holds the two per-frame values of the 0xFF00 blocks.
	static byte[][][] frameNodeOffsets = new byte[2][][];
	// final: frameFlags holds the two per-animation values of the 0x5500 blocks.
	static byte[][] frameFlags = new byte[2][];
	// final: frameHitOffsets holds the two per-frame values of the 0xFF blocks.
	static byte[][][] frameHitOffsets = new byte[2][][];
	// final: pointBuffer is allocated as a generic four-slot scratch table.
	private static short[][] pointBuffer;
	static byte pendingSprites;
	// final: frameTick advances once per update and wraps on a fixed cycle.
	private static int frameTick = 0;

	// final: Allocates the image table and the per-frame value tables.
	public static void initTables(int[] list) {
		// final: pointBuffer is created with 50 rows and 4 columns.
		pointBuffer = new short[50][4];
		// Starting at 0 means an empty list still yields a one-slot table.
		int maxAnim = 0;
		// final: Find the highest animation ID so the image table can cover every query safely.
		for (int i = 0; i < list.length; i++) {
			if (maxAnim < list[i]) {
				// final: Keep the largest animation ID seen in list.
				maxAnim = list[i];
			}
		}
		// final: Reserve one extra slot so the largest ID is directly addressable.
		maxAnim++;
		// final: Create one empty frame-image slot per possible animation ID.
		frameImages = new Image[maxAnim][];
		// final: First bank of each per-frame table: eight frames by 55 animations.
		frameNodeOffsets[0] = new byte[8][55];
		// Each bank is 8 frames by 55 animations, so parseFrames accepts at most 8 frames per
		// animation and IDs below 55.
		frameHitOffsets[0] = new byte[8][55];
		frameAnchorOffsets[0] = new byte[8][55];
		// final: Second bank of each per-frame table.
		frameNodeOffsets[1] = new byte[8][55];
		frameHitOffsets[1] = new byte[8][55];
		frameAnchorOffsets[1] = new byte[8][55];
		// final: Allocate both flag banks.
		frameFlags[0] = new byte[55];
		frameFlags[1] = new byte[55];
	}

	// final: Sets playback settings for specific animations; slot 1 allows mirroring, slot 3 looping, slot 4 the playback rate.
	public static void initSettings() {
		// Every animation named here must already be decoded. A missing row throws, is caught
		// below, and skips every assignment after it. This must also run before addSprite, which
		// copies slots 2 to 4 into a sprite only when it is created.
		try {
			// final: Set the playback rate of animation 8.
			animationSettings[8][4] = 9;
			// final: Enable animation-setting slot 3 for animation 8.
			animationSettings[8][3] = 1;
			// final: Enable animation-setting slot 2 for animation 8.
			animationSettings[8][2] = 1;
			// final: Set the playback rate of animation 0.
			animationSettings[0][4] = 9;
			// final: Enable animation-setting slot 2 for animation 0.
			animationSettings[0][2] = 1;
			// final: Enable animation-setting slot 3 for animation 0.
			animationSettings[0][3] = 1;
			// final: Set the playback rate of animation 42.
			animationSettings[42][4] = 9;
			// final: Enable animation-setting slot 2 for animation 42.
			animationSettings[42][2] = 1;
			// final: Enable animation-setting slot 3 for animation 42.
			animationSettings[42][3] = 1;
			// final: Set the playback rate of animation 46.
			animationSettings[46][4] = 9;
			// final: Enable animation-setting slot 2 for animation 46.
			animationSettings[46][2] = 1;
			// final: Enable animation-setting slot 3 for animation 46.
			animationSettings[46][3] = 1;
			// final: Set the playback rate of animation 45.
			animationSettings[45][4] = 9;
			// final: Enable animation-setting slot 2 for animation 45.
			animationSettings[45][2] = 1;
			// final: Enable animation-setting slot 3 for animation 45.
			animationSettings[45][3] = 1;
			// final: Set the playback rate of animation 1.
			animationSettings[1][4] = 9;
			// final: Enable animation-setting slot 2 for animation 1.
			animationSettings[1][2] = 1;
			// final: Enable animation-setting slot 3 for animation 1.
			animationSettings[1][3] = 1;
			// final: Set the playback rate of animation 31.
			animationSettings[31][4] = 9;
			// final: Enable animation-setting slot 1 for animation 31.
			animationSettings[31][1] = 1;
			// final: Enable animation-setting slot 3 for animation 31.
			animationSettings[31][3] = 1;
			// final: Enable animation-setting slot 2 for animation 31.
			animationSettings[31][2] = 1;
			// final: Enable animation-setting slot 1 for animation 19.
			animationSettings[19][1] = 1;
			// final: Enable animation-setting slot 1 for animation 34.
			animationSettings[34][1] = 1;
			// final: Enable animation-setting slot 1 for animation 2.
			animationSettings[2][1] = 1;
			// final: Enable animation-setting slot 1 for animation 36.
			animationSettings[36][1] = 1;
			// final: Enable animation-setting slot 1 for animation 41.
			animationSettings[41][1] = 1;
			// final: Enable animation-setting slot 1 for animation 40.
			animationSettings[40][1] = 1;
			// final: Enable animation-setting slot 1 for animation 43.
			animationSettings[43][1] = 1;
			// final: Set the playback rate of animation 26.
			animationSettings[26][4] = 9;
			// final: Enable animation-setting slot 1 for animation 26.
			animationSettings[26][1] = 1;
			// final: Enable animation-setting slot 3 for animation 26.
			animationSettings[26][3] = 1;
			// final: Enable animation-setting slot 2 for animation 26.
			animationSettings[26][2] = 1;
			// final: Set the playback rate of animation 25.
			animationSettings[25][4] = 9;
			// final: Enable animation-setting slot 3 for animation 25.
			animationSettings[25][3] = 1;
			// final: Enable animation-setting slot 2 for animation 25.
			animationSettings[25][2] = 1;
			// final: Set the playback rate of animation 4.
			animationSettings[4][4] = 9;
			// final: Enable animation-setting slot 3 for animation 4.
			animationSettings[4][3] = 1;
			// final: Enable animation-setting slot 2 for animation 4.
			animationSettings[4][2] = 1;
			// final: Set the playback rate of animation 10.
			animationSettings[10][4] = 9;
			// final: Enable animation-setting slot 1 for animation 10.
			animationSettings[10][1] = 1;
			// final: Enable animation-setting slot 3 for animation 10.
			animationSettings[10][3] = 1;
			// final: Enable animation-setting slot 2 for animation 10.
			animationSettings[10][2] = 1;
			// final: Set the playback rate of animation 32.
			animationSettings[32][4] = 8;
			// final: Enable animation-setting slot 2 for animation 32.
			animationSettings[32][2] = 1;
			// final: Set the playback rate of animation 16.
			animationSettings[16][4] = 9;
			// final: Enable animation-setting slot 1 for animation 16.
			animationSettings[16][1] = 1;
			// final: Enable animation-setting slot 3 for animation 16.
			animationSettings[16][3] = 1;
			// final: Enable animation-setting slot 2 for animation 16.
			animationSettings[16][2] = 1;
			// final: Enable animation-setting slot 1 for animation 20.
			animationSettings[20][1] = 1;
			// final: Set the playback rate of animation 30.
			animationSettings[30][4] = 6;
			// final: Enable animation-setting slot 2 for animation 30.
			animationSettings[30][2] = 1;
			// final: Set the playback rate of animation 11.
			animationSettings[11][4] = 9;
			// final: Enable animation-setting slot 1 for animation 11.
			animationSettings[11][1] = 1;
			// final: Enable animation-setting slot 3 for animation 11.
			animationSettings[11][3] = 1;
			// final: Enable animation-setting slot 2 for animation 11.
			animationSettings[11][2] = 1;
			// final: Set the playback rate of animation 29.
			animationSettings[29][4] = 9;
			// final: Enable animation-setting slot 1 for animation 29.
			animationSettings[29][1] = 1;
			// final: Enable animation-setting slot 3 for animation 29.
			animationSettings[29][3] = 1;
			// final: Enable animation-setting slot 2 for animation 29.
			animationSettings[29][2] = 1;
			// final: Enable animation-setting slot 1 for animation 22.
			animationSettings[22][1] = 1;
			// final: Set the playback rate of animation 28.
			animationSettings[28][4] = 9;
			// final: Enable animation-setting slot 1 for animation 28.
			animationSettings[28][1] = 1;
			// final: Enable animation-setting slot 3 for animation 28.
			animationSettings[28][3] = 1;
			// final: Enable animation-setting slot 2 for animation 28.
			animationSettings[28][2] = 1;
			// final: Set the playback rate of animation 15.
			animationSettings[15][4] = 9;
			// final: Enable animation-setting slot 3 for animation 15.
			animationSettings[15][3] = 1;
			// final: Enable animation-setting slot 2 for animation 15.
			animationSettings[15][2] = 1;
			// final: Set the playback rate of animation 12.
			animationSettings[12][4] = 9;
			// final: Enable animation-setting slot 1 for animation 12.
			animationSettings[12][1] = 1;
			// final: Enable animation-setting slot 3 for animation 12.
			animationSettings[12][3] = 1;
			// final: Enable animation-setting slot 2 for animation 12.
			animationSettings[12][2] = 1;
			// final: Set the playback rate of animation 13.
			animationSettings[13][4] = 9;
			// final: Enable animation-setting slot 1 for animation 13.
			animationSettings[13][1] = 1;
			// final: Enable animation-setting slot 3 for animation 13.
			animationSettings[13][3] = 1;
			// final: Enable animation-setting slot 2 for animation 13.
			animationSettings[13][2] = 1;
			// final: Set the playback rate of animation 27.
			animationSettings[27][4] = 9;
			// final: Enable animation-setting slot 3 for animation 27.
			animationSettings[27][3] = 1;
			// final: Enable animation-setting slot 2 for animation 27.
			animationSettings[27][2] = 1;
			// final: Enable animation-setting slot 1 for animation 27.
			animationSettings[27][1] = 1;
			// final: Enable animation-setting slot 1 for animation 7.
			animationSettings[7][1] = 1;
			// final: Set the playback rate of animation 24.
			animationSettings[24][4] = 9;
			// final: Enable animation-setting slot 1 for animation 24.
			animationSettings[24][1] = 1;
			// final: Enable animation-setting slot 3 for animation 24.
			animationSettings[24][3] = 1;
			// final: Enable animation-setting slot 2 for animation 24.
			animationSettings[24][2] = 1;
			// final: Set the playback rate of animation 14.
			animationSettings[14][4] = 9;
			// final: Enable animation-setting slot 1 for animation 14.
			animationSettings[14][1] = 1;
			// final: Enable animation-setting slot 3 for animation 14.
			animationSettings[14][3] = 1;
			// final: Enable animation-setting slot 2 for animation 14.
			animationSettings[14][2] = 1;
			// final: Set the playback rate of animation 5.
			animationSettings[5][4] = 9;
			// final: Enable animation-setting slot 2 for animation 5.
			animationSettings[5][2] = 1;
			// final: Set the playback rate of animation 3.
			animationSettings[3][4] = 9;
			// final: Leave animation-setting slot 2 cleared for animation 3.
			animationSettings[3][2] = 0;
			// final: Enable animation-setting slot 1 for animation 3.
			animationSettings[3][1] = 1;
			// final: Set the playback rate of animation 37.
			animationSettings[37][4] = 9;
			// final: Leave animation-setting slot 2 cleared for animation 37.
			animationSettings[37][2] = 0;
			// final: Set the playback rate of animation 38.
			animationSettings[38][4] = 8;
			// final: Leave animation-setting slot 2 cleared for animation 38.
			animationSettings[38][2] = 0;
			// final: Enable animation-setting slot 3 for animation 38.
			animationSettings[38][3] = 1;
			// final: Enable animation-setting slot 1 for animation 35.
			animationSettings[35][1] = 1;
			// final: Set the playback rate of animation 44.
			animationSettings[44][4] = 9;
			// final: Leave animation-setting slot 2 cleared for animation 44.
			animationSettings[44][2] = 0;
			// final: Enable animation-setting slot 3 for animation 44.
			animationSettings[44][3] = 1;
			// final: Set the playback rate of animation 39.
			animationSettings[39][4] = 8;
			// final: Leave animation-setting slot 2 cleared for animation 39.
			animationSettings[39][2] = 0;
			// final: Enable animation-setting slot 3 for animation 39.
			animationSettings[39][3] = 1;
			// final: Enable animation-setting slot 1 for animation 39.
			animationSettings[39][1] = 1;
			return;
		} catch (Exception excS) {
			DebugLog.error(excS.toString());
			// final: Print the failure so table mismatches are visible immediately.
			excS.printStackTrace();
			return;
		}
	}

	// final: Loads the raw .ani byte stream for one animation into caller storage.
	public static void loadAnimation(int[] list, byte[][] dataset, int animId) {
		// final: Open the .ani entry whose generated name uses the animation ID.
		DataArchive.seekEntry("/" + list[animId] + ".ani");
		// final: Size the slot to the length of the opened entry.
		dataset[animId] = new byte[DataArchive.remaining()];
		// final: Read the opened entry into the slot.
		DataArchive.readBytes(dataset[animId]);
	}

	// final: Parses and caches one animation if it has not been decoded yet.
	public static void decodeAnimation(int[] list, byte[][] dataset, int animId) {
		// final: Skip work when this animation has already been decoded.
		if (animationSettings[list[animId]] != null) {
			// Decoding is keyed by list[animId]. Once that row exists, the raw bytes are not read
			// again.
			return;
		}
		// final: Log which animation is being decoded.
		DebugLog.trace("animation_settings[" + list[animId] + "]");
		// final: Allocate the fixed 11-byte metadata block used by the runtime renderer.
		animationSettings[list[animId]] = new byte[11];
		// final: Decode frame payloads and fill animation_settings for the current animation slot.
		// The raw bytes sit at the list position, while images and settings are keyed by the ID.
		frameImages[list[animId]] = parseFrames(dataset[animId], animationSettings, list[animId]);
		// final: Release the raw byte array once it has been unpacked.
		dataset[animId] = null;
	}

	// final: Parses a raw .ani stream into metadata plus per-frame images.
	private static Image[] parseFrames(byte[] data, byte[][] dest, int animId) {
		int cursor = 0;
		int imageCount = 0;
		int xShift = 0;
		int rows = 0;
		// final: Header byte 0: number of frames.
		int totalImages = data[cursor++] & 0xFF;
		// final: Header byte 1, stored in metadata slot 7.
		int anchor = data[cursor++] & 0xFF;
		// final: Header byte 2, stored in metadata slot 8.
		int span = data[cursor++] & 0xFF;
		// final: Header byte 3, stored in metadata slot 9.
		int offsetX = data[cursor++] & 0xFF;
		// final: Header byte 4, stored in metadata slot 10.
		int offsetY = data[cursor++] & 0xFF;
		// final: Header byte 5: number of tagged property blocks per frame.
		int imageFlag = data[cursor++] & 0xFF;
		Image[] frames = new Image[totalImages];
		// Metadata slots are 0 for the frame count, 5 and 6 for the first frame's size, and 7 to
		// 10 for header bytes 1 to 4. Slots 1 to 4 stay zero here and are set by initSettings.
		dest[animId][0] = (byte) totalImages;
		// final: Walk each logical frame stored directly after the 6-byte animation header.
		for (int i = 0; i < totalImages; i++) {
			// Each block is 5 bytes: a 3-byte big-endian tag and two values. The per-frame tables
			// hold 8 frames, so an animation may have at most 8 frames.
			for (int j = 0; j < imageFlag; j++) {
				// final: tag is the three-byte type of the next property block; known types carry two value bytes.
				int tag = ((data[cursor++] & 0xFF) << 16) | ((data[cursor++] & 0xFF) << 8) | (data[cursor++] & 0xFF);
				switch (tag) {
					case 0xFF:
						frameHitOffsets[0][i][animId] = data[cursor++];
						frameHitOffsets[1][i][animId] = data[cursor++];
						break;
					case 0x0FF00:
						frameNodeOffsets[0][i][animId] = data[cursor++];
						frameNodeOffsets[1][i][animId] = data[cursor++];
						break;
					case 0x0FF0000:
						frameAnchorOffsets[0][i][animId] = data[cursor++];
						frameAnchorOffsets[1][i][animId] = data[cursor++];
						break;
					case 0x5500:
						// final: frameFlags keeps one pair per animation, not per frame.
						frameFlags[0][animId] = data[cursor++];
						frameFlags[1][animId] = data[cursor++];
						break;
				}
			}
		}
		// final: imageCount locates the first embedded image stream after the eight-byte offset table entries.
		imageCount = cursor + (totalImages << 3);
		for (int k = 0; k < totalImages; k++) {
			// final: Read the starting offset of the next image stream.
			xShift = ((data[cursor++] & 0xFF) << 24) | ((data[cursor++] & 0xFF) << 16) | ((data[cursor++] & 0xFF) << 8) | (data[cursor++] & 0xFF);
			// final: rows stores the stream length used to rebuild the image bytes.
			rows = ((data[cursor++] & 0xFF) << 24) | ((data[cursor++] & 0xFF) << 16) | ((data[cursor++] & 0xFF) << 8) | (data[cursor++] & 0xFF);
			// A frame that fails to decode is logged and left null, and parsing continues with the
			// next table entry. Drawing that frame later fails inside activePaint.
			try {
				// final: Create an image from the stream inside the already-loaded block.
				frames[k] = Image.createImage(data, imageCount + xShift, rows);
			} catch (Exception e1) {
				// final: Report the animation whose frame failed to decode.
				DebugLog.setTitles(e1.toString(), "Image Number " + animId);
			}
		}
		// final: Store header values and the first frame's size in the metadata block.
		dest[animId][9] = (byte) offsetX;
		dest[animId][10] = (byte) offsetY;
		dest[animId][7] = (byte) anchor;
		dest[animId][8] = (byte) span;
		// The first frame must exist and decode, or reading its size throws out of parseFrames.
		// Width and height are kept in one byte each, so sizes above 127 read back negative
		// through getFrameWidth and getFrameHeight.
		dest[animId][5] = (byte) frames[0].getWidth();
		dest[animId][6] = (byte) frames[0].getHeight();
		return frames;
	}

	// final: Loads and returns only the first frame image for lightweight preview needs.
	public static Image loadImage(int animNum, int imageNum) {
		try {
			DebugLog.trace("getOneImage");
			DataArchive.loadDataFile(GameAssets.spriteArchive, 0);
			// final: Open the requested animation entry directly from the archive payload.
			DataArchive.seekEntry("/" + animNum + ".ani");
			DebugLog.trace("get animation");
			// final: data stores the raw .ani bytes of the requested animation.
			byte[] data;
			DataArchive.readBytes(data = new byte[DataArchive.remaining()]);
			// final: cursor walks manually through the .ani header and per-frame property blocks.
			int cursor = 0;
			// final: Read totalImages from the animation header before walking the preview data.
			int totalImages = data[cursor++] & 0xFF;
			// final: Skip header bytes 1 to 4.
			cursor++;
			cursor++;
			cursor++;
			cursor++;
			// final: Read imageFlag from the animation header before walking the preview data.
			int imageFlag = data[cursor++] & 0xFF;
			// final: i skips over the per-frame property blocks until offsets can be read.
			for (int i = 0; i < totalImages; i++) {
				// final: j skips each five-byte property block in the current frame record.
				for (int j = 0; j < imageFlag; j++) {
					cursor++;
					cursor++;
					cursor++;
					cursor++;
					cursor++;
				}
			}
			// final: imageCount points at the first raw image stream after the property tables.
			int imageCount = cursor + (totalImages << 3);
			// final: offset stores where the first image starts after imageCount.
			int offset = 0;
			// final: rows stores the first image's byte length.
			int rows = 0;
			// With zero frames, offset and length stay 0 and the image is requested at imageCount.
			if (0 < totalImages) {
				// final: Read the starting offset for the preview image entry.
				offset = ((data[cursor++] & 0xFF) << 24) | ((data[cursor++] & 0xFF) << 16) | ((data[cursor++] & 0xFF) << 8) | (data[cursor++] & 0xFF);
				// final: rows records the preview image byte length used to rebuild the bitmap.
				rows = ((data[cursor++] & 0xFF) << 24) | ((data[cursor++] & 0xFF) << 16) | ((data[cursor++] & 0xFF) << 8) | (data[cursor] & 0xFF);
				// final: System.gc asks the VM to reclaim temporary preview data before allocating the bitmap.
				System.gc();
				return ImageLoader.createImage(data, imageCount + offset, rows, 0);
			}
			DebugLog.trace("end getOneImage");
			// final: System.gc asks the VM to reclaim temporary preview data before allocating the bitmap.
			System.gc();
			return ImageLoader.createImage(data, imageCount, 0, 0);
		} catch (OutOfMemoryError error) {
			// Only OutOfMemoryError is caught and replaced by GameUi.loadImage's result; other
			// exceptions propagate.
			error.printStackTrace();
			DebugLog.error("Out of Memory");
			return GameUi.loadImage("");
		}
	}

	// final: Sets the runtime sequence to play frames in ascending order.
	public static void setStraightSequence(int index) {
		if (index == -1) {
			return;
		}
		// final: count is the animation's frame count.
		byte count;
		// Each sequence row has 11 bytes: entries 0 to 9, then the length at 10. A frame count
		// over 10 is logged and the previous sequence is kept.
		if ((count = (byte) spriteStates[index][8]) > 10) {
			// final: A sequence holds at most 10 frames.
			DebugLog.setTitles(new ArrayIndexOutOfBoundsException().toString(), "setStraightSequence");
			return;
		}
		for (byte i = 0; i < count; i++) {
			sequences[index][i] = i;
		}
		// final: Index 10 stores the sequence length.
		sequences[index][10] = count;
	}

	// final: Sets the runtime sequence to play frames in descending order.
	public static void setBackwardSequence(int index) {
		// final: count is the animation's frame count.
		byte count;
		if ((count = (byte) spriteStates[index][8]) > 10) {
			// final: A sequence holds at most 10 frames.
			DebugLog.setTitles(new ArrayIndexOutOfBoundsException().toString(), "setBackwardSequence");
			return;
		}
		for (byte i = 0; i < count; i++) {
			// For 4 frames this writes 3 2 1 0.
			sequences[index][i] = (byte) (count - i - 1);
		}
		// final: Index 10 stores the sequence length.
		sequences[index][10] = count;
	}

	// final: Sets the runtime sequence to play forward and back across the animation.
	public static void setPingPongSequence(int index) {
		// final: count is the animation's frame count.
		byte count;
		// A ping-pong of n frames needs 2n - 2 entries, so at most 6 frames fit the 10 entries; 7
		// frames would need 12.
		if ((count = (byte) spriteStates[index][8]) + count - 2 > 10) {
			// final: A sequence holds at most 10 frames.
			DebugLog.setTitles(new ArrayIndexOutOfBoundsException().toString(), "setBackwardSequence");
			return;
		}
		for (byte i = 0; i < count; i++) {
			sequences[index][i] = i;
		}
		// final: Walk back without repeating the last and first frames.
		for (byte i = 0; i < count - 2; i++) {
			// For 4 frames the result is 0 1 2 3 2 1 with length 6, so wrapping returns to 0
			// without showing it twice.
			sequences[index][i + count] = (byte) (count - i - 2);
		}
		// final: Index 10 stores the sequence length.
		sequences[index][10] = (byte) (count + count - 2);
	}

	// final: Removes frame-0 entries from a sprite's sequence.
	public static void compactSequence(int id, int animId) {
		byte sequence = 0;
		int index = 0;
		// A zero entry is dropped by copying the entry after it into its place, so 0 1 2 0 1
		// (length 5) becomes 1 2 1 (length 3). Of two adjacent zeros only the first is dropped.
		for (int i = 0; i < sequences[id][10]; i++) {
			if (sequences[id][i] == 0) {
				sequence++;
				i++;
			}
			sequences[id][index] = sequences[id][i];
			index++;
		}
		// final: Shorten the stored sequence length by the removed entries.
		sequences[id][10] -= sequence;
	}

	// final: Replaces one sprite's playback order with a caller-provided frame list.
	public static void setSequence(int id, byte[] array) {
		// The array may hold at most 10 frames, since element 10 stores the length.
		for (int i = 0; i < array.length; i++) {
			sequences[id][i] = array[i];
		}
		sequences[id][10] = (byte) array.length;
	}

	// final: Allocates one sprite slot for animation index linked to unit id; returns -1 when all slots are taken.
	public static short addSprite(int index, int id) {
		short value = -1;
		int i = 0;
		// Takes the lowest free slot of the 55.
		for (short j = 0; j < spriteStates.length; j++) {
			if (spriteStates[j] == null) {
				value = j;
				break;
			}
		}
		if (value == -1) {
			return value;
		}
		spriteCount++;
		spriteStates[value] = new short[15];
		// activeSprites is rebuilt in ascending slot order, which is also the draw order within a
		// layer.
		for (byte j = 0; j < spriteStates.length; j++) {
			if (spriteStates[j] != null) {
				activeSprites[i] = j;
				i++;
			}
			if (i >= spriteCount) {
				break;
			}
		}
		// final: Initialize the slot from the animation's settings.
		spriteStates[value][5] = (short) index;
		spriteStates[value][13] = (short) id;
		spriteStates[value][6] = (short) animationSettings[index][4];
		spriteStates[value][3] = 0;
		// Metadata slot 2 goes to state 4, slot 3 becomes the loop flag and slot 4 the playback
		// rate. They are copied once, so later changes to animationSettings do not reach existing
		// sprites.
		spriteStates[value][4] = (short) animationSettings[index][2];
		spriteStates[value][8] = (short) animationSettings[index][0];
		spriteStates[value][10] = (short) animationSettings[index][3];
		// final: sequences stores frame playback order for each active sprite slot.
		sequences[value] = new byte[11];
		setStraightSequence(value);
		setLayer(value, 1);
		return value;
	}

	// final: Draws the queued lines after all sprites have been painted.
	private static void drawLines(Graphics g) {
		g.setColor(0, 0, 0);
		// final: index walks each queued x1 y1 x2 y2 line segment.
		for (int index = 0; index < lineCount << 2; index += 4) {
			g.drawLine(lineCoords[index], lineCoords[index + 1], lineCoords[index + 2], lineCoords[index + 3]);
		}
	}

	// final: Renders every visible sprite, the queued triangles and lines to the current graphics context.
	static void paint(Graphics g) {
		int imgIndex = 0;
		// final: index is the draw layer, painted from 4 down to 0.
		for (int index = 4; index >= 0; index--) {
			if (index == 0) {
				g.setColor(16580524);
				// final: i walks each queued triangle.
				for (int i = 0; i < polygonCount * 6; i += 6) {
					g.fillTriangle(polygonCoords[i], polygonCoords[i + 1], polygonCoords[i + 2], polygonCoords[i + 3], polygonCoords[i + 4], polygonCoords[i + 5]);
				}
			}
			// final: i walks the active sprite slots.
			for (int i = 0; i < spriteCount; i++) {
				// final: imgIndex records which sprite slot is currently being drawn.
				imgIndex = activeSprites[i];
				if (spriteStates[imgIndex][12] == index) {
					activePaint(imgIndex, g);
					// final: One-shot sprites that stopped playing are freed after drawing.
					if (spriteStates[imgIndex][11] == 1 && spriteStates[imgIndex][3] == 0) {
						removeSprite(imgIndex);
						// removeSprite shifts the later active entries down one, so this entry is drawn next.
						i--;
					}
				}
			}
		}
		drawLines(g);
	}

	// final: Advances runtime timers and animation playback for every active sprite.
	static void update() {
		// final: Clear the queued lines.
		lineCount = 0;
		int i = 0;
		// final: currentAnim stores the sprite slot being updated.
		int currentAnim = 0;
		// final: done collects one-shot sprites that reached their last frame.
		int[] done = new int[20];
		int doneCount = 0;
		// One-shot sprites are collected first and removed afterwards, since removeSprite rebuilds
		// activeSprites and shifts the entries this loop walks. At most 20 can be collected per
		// update.
		for (i = 0; i < spriteCount; i++) {
			currentAnim = activeSprites[i];
			// A one-shot sprite is removed once its position reaches frame count minus 1, before
			// it would advance again.
			if (spriteStates[currentAnim][11] == 1 && spriteStates[currentAnim][7] == spriteStates[currentAnim][8] - 1) {
				done[doneCount++] = currentAnim;
			}
		}
		// final: Clean up one-shot sprite channels after their final frame plays.
		for (i = 0; i < doneCount; i++) {
			removeSprite(done[i]);
		}
		for (i = 0; i < spriteCount; i++) {
			currentAnim = activeSprites[i];
			// final: While the linked unit's state 7 is 0, its value 4 sets the playing direction and rate.
			if (spriteStates[currentAnim][13] != -1 && BattleWorld.units[spriteStates[currentAnim][13]] != null && BattleWorld.units[spriteStates[currentAnim][13]][13] == 1 && BattleWorld.unitStates[spriteStates[currentAnim][13]][7] == 0) {
				// Each update while unit state 7 is 0, the sequence is rebuilt and playback
				// restarted, but the position is kept.
				short sVar = BattleWorld.unitStates[spriteStates[currentAnim][13]][4];
				int num;
				if (sVar < 0) {
					setBackwardSequence(currentAnim);
				} else {
					setStraightSequence(currentAnim);
				}
				// The rate is twice the hundreds in the unit's value 4, capped at 9. For -350 that
				// gives 6, played backward and advanced every 4 ticks. 500 gives 10, which is
				// capped to 9 so the sprite advances every tick.
				if ((num = Math.abs(sVar) / 100) << 1 > 9) {
					// final: Clamp the playback rate to 9.
					num = 9;
				} else {
					num <<= 1;
				}
				// A value below 100 gives rate 0, and update never advances a sprite with rate 0.
				setFrameDelay(currentAnim, num);
				startSprite(currentAnim);
			}
			// Unit state 7 of 1 pauses the sprite; other values leave the playing flag as it is.
			if (spriteStates[currentAnim][13] != -1 && BattleWorld.units[spriteStates[currentAnim][13]] != null && BattleWorld.units[spriteStates[currentAnim][13]][13] == 1 && BattleWorld.unitStates[spriteStates[currentAnim][13]][7] == 1) {
				pauseSprite(currentAnim);
			}
			// final: Advance playback every (10 - rate) ticks for sprites that are playing.
			if (spriteStates[currentAnim][3] != 0 && spriteStates[currentAnim][6] != 0 && frameTick % (10 - spriteStates[currentAnim][6]) == 0) {
				// The position may pass the sequence length; getCurrentFrame wraps or clamps it.
				spriteStates[currentAnim][7]++;
				updatePoints(currentAnim, getCurrentFrame(currentAnim));
			}
			short id = spriteStates[currentAnim][13];
			if (id != -1) {
				if (Linkage.isLinked(id)) {
					Linkage.drawLink(id, BattleWorld.unitStates[id][13], 13);
				}
				if (Linkage.isChained(id)) {
					if (Linkage.isChainFixed(id, BattleWorld.unitStates[id][14])) {
						Linkage.drawLink(id, BattleWorld.unitStates[id][19], 14);
						Linkage.drawLink(BattleWorld.unitStates[id][14], BattleWorld.unitStates[id][19], 14);
					} else {
						Linkage.drawLink(id, BattleWorld.unitStates[id][14], 14);
					}
				}
			}
		}
		frameTick++;
		if (frameTick >= 15120) {
			frameTick = 0;
		}
	}

	// final: Removes every one-shot sprite.
	public static void removeOneShotSprites() {
		// final: j counts the one-shot sprites found.
		int j = 0;
		int[] tmp = new int[20];
		// Sprites are collected before removing for the same reason as in update: removeSprite
		// reorders activeSprites. tmp holds at most 20 sprites.
		for (int k = 0; k < spriteCount; k++) {
			int animId = activeSprites[k];
			if (spriteStates[animId][11] == 1) {
				tmp[j++] = animId;
			}
		}
		// final: Clear every temporary sprite found in one pass.
		for (int k = 0; k < j; k++) {
			removeSprite(tmp[k]);
		}
	}

	/**
	 * Clears the playing flag like pauseSprite. The position is kept, so startSprite resumes from
	 * the same frame. Like the other per-sprite setters, an id of -1 does nothing, since addSprite
	 * returns -1 when every slot is taken.
	 */
	public static void stopSprite(int id, int animId) {
		if (id == -1) {
			return;
		}
		spriteStates[id][3] = 0;
	}

	/**
	 * Layers outside 0 to 4 are ignored, and the sprite keeps its current layer.
	 */
	public static void setLayer(int id, int layer) {
		if (id == -1) {
			return;
		}
		// final: Only layers 0 to 4 are drawn.
		if (layer < 5 && layer >= 0) {
			spriteStates[id][12] = (short) layer;
		}
	}

	public static void setLinkedObject(int id, int value) {
		if (id == -1) {
			return;
		}
		spriteStates[id][13] = (short) value;
	}

	public static void startSprite(int id) {
		if (id == -1) {
			return;
		}
		spriteStates[id][3] = 1;
	}

	public static void pauseSprite(int id) {
		if (id == -1) {
			return;
		}
		spriteStates[id][3] = 0;
	}

	public static int getPlaying(int id) {
		if (id == -1) {
			return -1;
		}
		return spriteStates[id][3];
	}

	// final: Returns the frame at the sprite's sequence position; at the end it loops or stops on the last frame.
	public static int getCurrentFrame(int id) {
		if (id == -1) {
			return -1;
		}
		// Past the end of the sequence, a looping sprite wraps to position 0 and a non-looping one
		// steps back to its last entry and pauses. With length 4, position 4 yields entry 0 when
		// looping and entry 3 otherwise.
		if (spriteStates[id][7] >= sequences[id][10]) {
			if (spriteStates[id][10] == 0) {
				spriteStates[id][7]--;
				pauseSprite(id);
				return sequences[id][spriteStates[id][7]];
			}
			spriteStates[id][7] = 0;
		}
		return sequences[id][spriteStates[id][7]];
	}

	public static boolean setFrame(int id, int value) {
		if (id == -1) {
			return false;
		}
		if (value >= spriteStates[id][8]) {
			return false;
		}
		spriteStates[id][7] = (short) value;
		updatePoints(id, sequences[id][value]);
		return true;
	}

	public static void resetFrame(int id) {
		if (id == -1) {
			return;
		}
		spriteStates[id][7] = 0;
	}

	public static void setPosition(int id, int x, int y) {
		if (id == -1) {
			return;
		}
		spritePositions[0][id] = x;
		spritePositions[1][id] = y;
	}

	public static void setFrameDelay(int id, int frameDelay) {
		if (id == -1) {
			return;
		}
		if (spriteStates[id] == null) {
			return;
		}
		// Rates of 10 or more are ignored because update takes frameTick modulo 10 minus the rate,
		// which would then be zero or negative.
		if (frameDelay < 10) {
			spriteStates[id][6] = (short) frameDelay;
		}
	}

	/**
	 * Removing an empty slot does nothing, so a second removal does not decrement spriteCount
	 * again.
	 */
	public static void removeSprite(int id) {
		if (id == -1) {
			return;
		}
		int r = 0;
		if (spriteStates[id] == null) {
			return;
		}
		spriteCount--;
		spriteStates[id] = null;
		// final: Rebuild the list of occupied slots.
		for (byte i = 0; i < spriteStates.length; i++) {
			if (spriteStates[i] != null) {
				activeSprites[r] = i;
				r++;
			}
			if (r >= spriteCount) {
				break;
			}
		}
	}

	public static short getFrameWidth(int index) {
		return (short) animationSettings[index][5];
	}

	public static short getFrameHeight(int index) {
		return (short) animationSettings[index][6];
	}

	/**
	 * Slot 9 holds header byte 3. getFrameOffsetY returns byte 4, getFrameAnchor byte 1 and
	 * getFrameSpan byte 2.
	 */
	public static short getFrameOffsetX(int index) {
		return (short) animationSettings[index][9];
	}

	public static short getFrameOffsetY(int index) {
		return (short) animationSettings[index][10];
	}

	public static short getFrameAnchor(int index) {
		return (short) animationSettings[index][7];
	}

	public static short getFrameSpan(int index) {
		return (short) animationSettings[index][8];
	}

	public static void setFlipped(int id, int flip) {
		if (id == -1) {
			return;
		}
		spriteStates[id][2] = (short) flip;
	}

	// final: Adds an unlinked one-shot sprite that is freed once it finishes.
	public static int addManagedSprite(int index) {
		int animId = index;
		index = addSprite(animId, -1);
		// The one-shot flag also keeps updatePoints from writing unit state, and update removes
		// the sprite on its last frame. With every slot taken, -1 is returned as addSprite does.
		if (index != -1) {
			spriteStates[index][11] = 1;
		}
		return index;
	}

	public static void addTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// polygonCoords holds 55 triangles (330 / 6), so no more than 55 may be queued.
		polygonCoords[polygonCount * 6] = (short) x1;
		polygonCoords[polygonCount * 6 + 1] = (short) y1;
		polygonCoords[polygonCount * 6 + 2] = (short) x2;
		polygonCoords[polygonCount * 6 + 3] = (short) y2;
		polygonCoords[polygonCount * 6 + 4] = (short) x3;
		polygonCoords[polygonCount * 6 + 5] = (short) y3;
		polygonCount++;
	}

	public static void addLine(int x1, int y1, int x2, int y2) {
		// lineCoords holds 110 lines (440 / 4). update resets lineCount, so the limit applies
		// between updates.
		lineCoords[lineCount << 2] = (short) x1;
		lineCoords[(lineCount << 2) + 1] = (short) y1;
		lineCoords[(lineCount << 2) + 2] = (short) x2;
		lineCoords[(lineCount << 2) + 3] = (short) y2;
		lineCount++;
	}

	/**
	 * Slot 1 is the flag activePaint checks before drawing a flipped sprite mirrored.
	 */
	public static boolean isEnabled(int index) {
		if (animationSettings[index][1] != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Recomputes the current frame, which may wrap or pause the sprite, then copies that frame's
	 * values to the linked unit.
	 */
	public static void refreshFrame(int id) {
		updatePoints(id, getCurrentFrame(id));
	}

	// final: Copies the frame's per-frame values into the linked unit's state, mirrored when the sprite is flipped.
	private static void updatePoints(int id, int frameId) {
		// final: i counts the completed steps for the error report.
		int i = 0;
		try {
			if (id == -1 || frameId == -1 || spriteStates[id] == null) {
				return;
			}
			// Unlinked sprites and one-shot sprites never write unit state.
			if (spriteStates[id][13] == -1 || spriteStates[id][11] == 1) {
				return;
			}
			// final: unit is the linked unit's index.
			short unit;
			if ((unit = spriteStates[id][13]) != -1 && BattleWorld.unitStates[unit] != null) {
				// frameId indexes the 8-frame tables, so it must be below 8.
				BattleWorld.unitStates[unit][20] = (short) frameNodeOffsets[0][frameId][spriteStates[id][5]];
				i++;
				BattleWorld.unitStates[unit][21] = (short) frameNodeOffsets[1][frameId][spriteStates[id][5]];
				i++;
				BattleWorld.unitStates[unit][22] = (short) frameAnchorOffsets[0][frameId][spriteStates[id][5]];
				i++;
				BattleWorld.unitStates[unit][23] = (short) frameAnchorOffsets[1][frameId][spriteStates[id][5]];
				i++;
				BattleWorld.unitStates[unit][24] = (short) frameHitOffsets[0][frameId][spriteStates[id][5]];
				i++;
				BattleWorld.unitStates[unit][25] = (short) frameHitOffsets[1][frameId][spriteStates[id][5]];
				i++;
				BattleWorld.unitStates[unit][27] = getFrameAnchor(spriteStates[id][5]);
				i++;
				// Units whose unitData value 6 is 37 or 3 keep their state 26. Others get 4, or 3
				// when flipped.
				if (BattleWorld.units[spriteStates[id][13]][6] != 37 && BattleWorld.units[spriteStates[id][13]][6] != 3) {
					BattleWorld.unitStates[unit][26] = 4;
				}
				i++;
				// When flipped, the first value of each pair is mirrored across unitData[unit][0].
				// With 40 there, a shift of 12 becomes 28, and value 27 becomes 40 minus the
				// anchor plus unitData[unit][15]. This follows the flip flag alone, while
				// activePaint also needs animation slot 1 to draw mirrored.
				if (spriteStates[id][2] != 0) {
					BattleWorld.unitStates[unit][20] = (short) (BattleWorld.units[unit][0] - BattleWorld.unitStates[unit][20]);
					i++;
					BattleWorld.unitStates[unit][22] = (short) (BattleWorld.units[unit][0] - BattleWorld.unitStates[unit][22]);
					i++;
					BattleWorld.unitStates[unit][24] = (short) (BattleWorld.units[unit][0] - BattleWorld.unitStates[unit][24]);
					i++;
					BattleWorld.unitStates[unit][27] = (short) (BattleWorld.units[unit][0] - (BattleWorld.unitStates[unit][27] + BattleWorld.units[unit][15]));
					i++;
					if (BattleWorld.units[spriteStates[id][13]][6] != 37 && BattleWorld.units[spriteStates[id][13]][6] != 3) {
						BattleWorld.unitStates[unit][26] = 3;
					}
				}
			}
		} catch (Exception excS) {
			DebugLog.setTitles(excS.toString(), "Update points\nframe=" + frameId + "\nObject=" + id + "\nk=" + i);
		}
	}

	// final: Draws one sprite's current frame, mirrored when it is flipped and its animation allows it.
	private static void activePaint(int animAndObjectIndex, Graphics g) {
		// getCurrentFrame may wrap or pause the sprite here, so painting also settles playback
		// state.
		int frameIndex = getCurrentFrame(animAndObjectIndex);
		updatePoints(animAndObjectIndex, frameIndex);
		try {
			// A sprite is drawn mirrored only when its flip flag is set and its animation's slot 1
			// is enabled. Transform 2 is Sprite.TRANS_MIRROR and anchor 20 is TOP | LEFT.
			if (spriteStates[animAndObjectIndex][2] != 0 && animationSettings[spriteStates[animAndObjectIndex][5]][1] != 0) {
				g.drawRegion(frameImages[spriteStates[animAndObjectIndex][5]][frameIndex], 0, 0, frameImages[spriteStates[animAndObjectIndex][5]][frameIndex].getWidth(), frameImages[spriteStates[animAndObjectIndex][5]][frameIndex].getHeight(), 2, spritePositions[0][animAndObjectIndex], spritePositions[1][animAndObjectIndex], 20);
			} else {
				g.drawImage(frameImages[spriteStates[animAndObjectIndex][5]][frameIndex], spritePositions[0][animAndObjectIndex], spritePositions[1][animAndObjectIndex], 20);
			}
		} catch (Exception exc) {
			// A failed draw is logged and only this sprite is skipped for the paint.
			DebugLog.setTitles(exc.toString(), "Repaint Animation\n" + "frame=" + frameIndex + "\nObject=" + animAndObjectIndex);
		}
	}
}
