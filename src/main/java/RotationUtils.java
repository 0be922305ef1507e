/**
 * Rotation inside an 8x8 chunk. Each step turns the chunk a quarter turn clockwise, the way loc
 * rotations go (0 west, 1 north, 2 east, 3 south), so tile (x, y) lands at (x, y), (y, 7 - x),
 * (7 - x, 7 - y) or (7 - y, x).
 */
final class RotationUtils {

	/**
	 * y comes before x in the parameters.
	 */
	static final int rotateChunkX(int rotation, int y, int x, int check) {
		if(rotation == 0)
			return x;
		if(rotation == 1)
			return y;
		if(rotation == 2)
			return 7 - x;
		return 7 - y;
	}

	/**
	 * The y of a turn is the x of one more quarter turn.
	 */
	static final int rotateChunkY(int x, int rotation, int check, int y) {
		// Rotation 3 wraps to 0, so after three turns y is the old x.
		return rotateChunkX(rotation + 1 & 3, y, x, check);
	}

	/**
	 * The south-west tile of a loc at (x, y) once the chunk has turned. The loc's own rotation 1
	 * or 3 swaps its sizes first, and the far edge of the footprint becomes its new south-west
	 * corner.
	 */
	static final int rotateLocX(int rotation, boolean flag, int chunkRotation, int x, int sizeY, int sizeX, int y) {
		if((rotation & 1) == 1) {
			int temp = sizeX;
			sizeX = sizeY;
			sizeY = temp;
		}
		if(chunkRotation == 0)
			return x;
		if(chunkRotation == 1)
			return y;
		// The footprint's far end becomes the new south-west tile: a 2-wide loc at x 1, turned
		// twice, starts at 7 - 1 - 1 = 5.
		if(chunkRotation == 2)
			return 7 - x - (sizeX - 1);
		return 7 - y - (sizeY - 1);
	}

	static final int rotateLocY(int y, int sizeY, int sizeX, int rotation, byte check, int x, int chunkRotation) {
		// As in rotateChunkY, the y of a turn is the x of one more quarter turn.
		return rotateLocX(rotation, true, chunkRotation + 1 & 3, x, sizeY, sizeX, y);
	}
}
