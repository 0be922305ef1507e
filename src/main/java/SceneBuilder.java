import java.util.ArrayList;

/**
 * The scene a region is built into. It keeps what it is given, per plane and tile, so that a
 * region's content can be read back; drawing it is the renderer's.
 */
final class SceneBuilder {

	/**
	 * One placed loc: its key, its data byte (rotation in bits 6-7, type in bits 0-5) and how it
	 * stands.
	 */
	static final class Loc {
		int key;
		byte data;
		int height;
		Renderable renderable;
		Renderable secondary;
		int flags;
		int secondaryFlags;
		int orientation;
		int offsetX;
		int offsetY;
		int sizeX;
		int sizeY;

		Loc(int key, byte data, int height, Renderable renderable) {
			this.key = key;
			this.data = data;
			this.height = height;
			this.renderable = renderable;
		}
	}

	/**
	 * What one tile of one plane holds. Corners run south-west, south-east, north-east,
	 * north-west; heights is null until the tile is painted.
	 */
	static final class Tile {
		int shape;
		int rotation;
		int textureId;
		int[] heights;
		int[] underlayColors;
		int[] overlayColors;
		int underlayRgb;
		int overlayRgb;
		int level;
		Loc wall;
		Loc wallDecoration;
		Loc groundDecoration;
		/**
		 * An object over several tiles is the same Loc instance in each tile's list.
		 */
		final ArrayList<Loc> objects = new ArrayList<Loc>();
		/**
		 * Under a bridge: what stood on plane 0, kept as the water beneath.
		 */
		Tile bridge;
	}

	/**
	 * A culling area that generateTiles merged: type 1 north, 2 east, 4 south, in world units.
	 */
	static final class CullingArea {
		int lod;
		int type;
		int minX;
		int maxX;
		int minY;
		int maxY;
		int topHeight;
		int bottomHeight;
	}

	/**
	 * The culling areas for the renderer, each with its level of detail 0..3. A new scene starts
	 * with none.
	 */
	static final ArrayList<CullingArea> cullingAreas = new ArrayList<CullingArea>();
	final Tile[][][] tiles;
	int ambient;
	int lightX;
	int lightY;
	int lightZ;
	int lightIntensity;

	SceneBuilder(int planes, int sizeX, int sizeY) {
		// Every tile exists from the start, so readers test fields such as heights for null, never
		// the tile itself.
		tiles = new Tile[planes][sizeX][sizeY];
		for(int plane = 0; plane < planes; plane++)
			for(int x = 0; x < sizeX; x++)
				for(int y = 0; y < sizeY; y++)
					tiles[plane][x][y] = new Tile();
		// cullingAreas is static, so building any new scene empties the list for every scene.
		cullingAreas.clear();
	}

	/**
	 * The tile's paint. Shape 0 is an underlay-only tile; above 0 it is the overlay's shape + 1.
	 */
	final void addTile(int plane, int x, int y, int shape, int rotation, int textureId, int southWestHeight, int southEastHeight, int northEastHeight,
			int northWestHeight, int underlaySouthWest, int underlaySouthEast, int underlayNorthEast, int underlayNorthWest, int overlaySouthWest,
			int overlaySouthEast, int overlayNorthEast, int overlayNorthWest, int underlayRgb, int overlayRgb) {
		Tile tile = tiles[plane][x][y];
		tile.shape = shape;
		tile.rotation = rotation;
		tile.textureId = textureId;
		tile.heights = new int[] { southWestHeight, southEastHeight, northEastHeight, northWestHeight };
		tile.underlayColors = new int[] { underlaySouthWest, underlaySouthEast, underlayNorthEast, underlayNorthWest };
		tile.overlayColors = new int[] { overlaySouthWest, overlaySouthEast, overlayNorthEast, overlayNorthWest };
		tile.underlayRgb = underlayRgb;
		tile.overlayRgb = overlayRgb;
	}

	final void setTileLevel(int plane, int x, int y, int level) {
		tiles[plane][x][y].level = level;
	}

	/**
	 * The light that the scene's models are drawn with.
	 */
	final void setLighting(int ambient, int lightY, int lightX, int lightZ, byte check, int intensity) {
		this.ambient = ambient;
		this.lightX = lightX;
		this.lightY = lightY;
		this.lightZ = lightZ;
		lightIntensity = intensity;
	}

	/**
	 * (x, y) is a bridge over water: the tile's stack moves down one plane, the top plane is left
	 * empty, and what stood on plane 0 is kept beneath the bridge.
	 */
	final void setBridge(int check, int x, int y) {
		// Kept before the shift, because the loop overwrites plane 0.
		Tile water = tiles[0][x][y];
		for(int plane = 0; plane < tiles.length - 1; plane++)
			tiles[plane][x][y] = tiles[plane + 1][x][y];
		// A fresh Tile, so the top plane does not share its tile with the plane below.
		tiles[tiles.length - 1][x][y] = new Tile();
		// Plane 0 now holds what was plane 1; the old plane 0 hangs beneath it.
		tiles[0][x][y].bridge = water;
	}

	/**
	 * The bounds come as maxX, maxY, minY, minX.
	 */
	static final void addCullingArea(int check, int maxX, int maxY, int minY, int minX, int topHeight, int bottomHeight, int type, int lod) {
		CullingArea area = new CullingArea();
		area.lod = lod;
		area.type = type;
		area.minX = minX;
		area.maxX = maxX;
		area.minY = minY;
		area.maxY = maxY;
		area.topHeight = topHeight;
		area.bottomHeight = bottomHeight;
		cullingAreas.add(area);
	}

	final void addGroundDecoration(int height, int plane, int key, byte data, byte check, Renderable renderable, int x, int y) {
		tiles[plane][x][y].groundDecoration = new Loc(key, data, height, renderable);
	}

	/**
	 * An object over sizeX by sizeY tiles from (x, y), kept on every tile it covers. A footprint
	 * that leaves the scene is not kept, and the answer is false.
	 */
	final boolean addSceneObject(int x, int plane, int check, int key, int orientation, int y, int sizeY, int height, Renderable renderable, int sizeX,
			byte data) {
		// The footprint's last tile is x + sizeX - 1, so a 3-wide object at x 102 of 104 is
		// refused.
		if(x < 0 || y < 0 || x + sizeX > tiles[plane].length || y + sizeY > tiles[plane][0].length)
			return false;
		Loc object = new Loc(key, data, height, renderable);
		object.orientation = orientation;
		object.sizeX = sizeX;
		object.sizeY = sizeY;
		for(int tileX = x; tileX < x + sizeX; tileX++)
			for(int tileY = y; tileY < y + sizeY; tileY++)
				tiles[plane][tileX][tileY].objects.add(object);
		return true;
	}

	final void addWall(Renderable secondary, byte check, int key, int secondaryFlags, int height, byte data, int plane, Renderable primary, int primaryFlags,
			int x, int y) {
		Loc wall = new Loc(key, data, height, primary);
		wall.flags = primaryFlags;
		wall.secondary = secondary;
		wall.secondaryFlags = secondaryFlags;
		// One wall per tile; a later wall replaces the earlier one.
		tiles[plane][x][y].wall = wall;
	}

	final void addWallDecoration(int key, int plane, int height, int offsetX, int flags, int check, int orientation, byte data, int offsetY, int y, int x,
			Renderable renderable) {
		Loc decoration = new Loc(key, data, height, renderable);
		decoration.offsetX = offsetX;
		decoration.offsetY = offsetY;
		decoration.flags = flags;
		decoration.orientation = orientation;
		// One wall decoration per tile; a later one replaces the earlier one.
		tiles[plane][x][y].wallDecoration = decoration;
	}

	/**
	 * The key of the wall on the tile, 0 where there is none.
	 */
	final int getWallKey(int plane, int x, int y) {
		Loc wall = tiles[plane][x][y].wall;
		// A wall whose key is 0 reads the same as no wall.
		return wall == null ? 0 : wall.key;
	}

	/**
	 * A wall whose contour is not the default 16 stands on the tile. A wall decoration already
	 * there was pushed out by 16, so its offsets are scaled to contourSize.
	 */
	final void scaleWallDecoration(int plane, int x, int y, int contourSize, boolean flag) {
		Loc decoration = tiles[plane][x][y].wallDecoration;
		if(decoration != null) {
			// Multiplying before dividing keeps the precision: 16 at contour 32 becomes 32.
			decoration.offsetX = decoration.offsetX * contourSize / 16;
			decoration.offsetY = decoration.offsetY * contourSize / 16;
		}
	}
}
