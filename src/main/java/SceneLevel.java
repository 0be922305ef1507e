/**
 * The collision map of one plane, indexed [x][y]. Sides and corners are numbered as loc rotations
 * number them: sides 0 west, 1 north, 2 east, 3 south; corners 0 north-west, 1 north-east, 2
 * south-east, 3 south-west.
 */
final class SceneLevel {

	/**
	 * A wall on a side: WALL << side.
	 */
	static final int WALL = 0x1;
	/**
	 * A post on a corner: CORNER << corner.
	 */
	static final int CORNER = 0x10;
	/**
	 * A loc stands on the tile.
	 */
	static final int OCCUPIED = 0x100;
	/**
	 * The tile's floor is blocked.
	 */
	static final int FLOOR_BLOCKED = 0x200;
	/**
	 * A wall, post or occupied mark shifted by this also blocks what flies over it.
	 */
	static final int IMPENETRABLE_SHIFT = 10;
	/**
	 * Set on every tile until the decoders clear it where terrain arrives.
	 */
	static final int UNLOADED = 0x1000000;
	/**
	 * The step to the tile across side n, in the order 0 west, 1 north, 2 east, 3 south.
	 */
	private static final int[] SIDE_DX = { -1, 0, 1, 0 };
	private static final int[] SIDE_DY = { 0, 1, 0, -1 };
	/**
	 * The step to the diagonal tile across corner n: north-west is (-1, +1).
	 */
	private static final int[] CORNER_DX = { -1, 1, 1, -1 };
	private static final int[] CORNER_DY = { 1, 1, -1, -1 };
	int[][] clipFlags;
	private int width;
	private int length;

	SceneLevel(int width, int length) {
		this.width = width;
		this.length = length;
		clipFlags = new int[width][length];
		for(int x = 0; x < width; x++)
			for(int y = 0; y < length; y++)
				clipFlags[x][y] = UNLOADED;
	}

	final void markBlocked(int y, int check, int x) {
		clipFlags[x][y] |= FLOOR_BLOCKED;
	}

	/**
	 * Occupies the footprint of a sizeX by sizeY loc whose south-west tile is (x, y); rotations 1
	 * and 3 swap the sizes. Tiles outside the map are left out.
	 */
	final void addObject(int y, int rotation, int sizeY, int x, byte check, int sizeX, boolean impenetrable) {
		// Only rotations 1 and 3 swap the sizes; 0 and 2 keep the footprint as it is.
		if(rotation == 1 || rotation == 3) {
			int temp = sizeX;
			sizeX = sizeY;
			sizeY = temp;
		}
		for(int tileX = x; tileX < x + sizeX; tileX++)
			for(int tileY = y; tileY < y + sizeY; tileY++)
				mark(tileX, tileY, OCCUPIED, impenetrable);
	}

	/**
	 * A wall of type 0 to 3 on the tile: 0 on the side rotation names, 2 on sides rotation and
	 * rotation + 1, 1 and 3 a post on the corner rotation names. The tile across each wall or
	 * corner gets the opposite mark, so the wall blocks from both sides.
	 */
	final void addWall(int rotation, int x, int type, int y, boolean impenetrable, byte check) {
		if(type == 1 || type == 3) {
			mark(x, y, CORNER << rotation, impenetrable);
			// rotation + 2 & 3 is the opposite corner: a post north-east (1) on (7, 7) marks
			// south-west (3) on (8, 8).
			mark(x + CORNER_DX[rotation], y + CORNER_DY[rotation], CORNER << (rotation + 2 & 3), impenetrable);
			return;
		}
		addSide(x, y, rotation, impenetrable);
		if(type == 2)
			addSide(x, y, rotation + 1 & 3, impenetrable);
	}

	private final void addSide(int x, int y, int side, boolean impenetrable) {
		mark(x, y, WALL << side, impenetrable);
		// side + 2 & 3 is the opposite side: a west wall on (5, 5) marks east on (4, 5).
		mark(x + SIDE_DX[side], y + SIDE_DY[side], WALL << (side + 2 & 3), impenetrable);
	}

	private final void mark(int x, int y, int flag, boolean impenetrable) {
		// Tiles off the map are skipped, so a wall on the edge marks only its own tile.
		if(x >= 0 && y >= 0 && x < width && y < length) {
			if(impenetrable)
				flag |= flag << IMPENETRABLE_SHIFT;
			clipFlags[x][y] |= flag;
		}
	}
}
