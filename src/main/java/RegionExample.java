import java.io.ByteArrayOutputStream;

/**
 * Builds one region as a client does: a few floor and loc definitions, one map square's terrain
 * and loc files made in code, and then prints what the scene and the collision map hold.
 */
final class RegionExample {

	public static void main(String[] args) {
		// Floor id 1 is cache[0] and floor id 2 is cache[1], as the terrain file names them.
		OverlayType.cache[0] = new OverlayType(0x3f7f2f);
		OverlayType.cache[1] = new OverlayType(0x9f8f6f);
		LocType wall = new LocType();
		wall.modelId = 1;
		wall.solid = wall.hasCollision = wall.castsShade = wall.wallVisibility = true;
		LocType rock = new LocType();
		// One entry per model type; only type 10, the object type, has a model.
		rock.modelIds = new int[23];
		java.util.Arrays.fill(rock.modelIds, -1);
		rock.modelIds[10] = 2;
		rock.sizeX = rock.sizeY = 2;
		rock.solid = rock.hasCollision = true;
		LocType flower = new LocType();
		flower.modelId = 3;
		flower.interactable = true;
		LocType.cache[0] = wall;
		LocType.cache[1] = rock;
		LocType.cache[2] = flower;

		// A wall of eight tiles along x 10, facing west; a 2 by 2 rock; a flower.
		int[][] locList = new int[11][];
		for(int y = 0; y < 8; y++)
			locList[y] = new int[] { 0, 10, 40 + y, 0, 0, 0 };
		locList[8] = new int[] { 1, 30, 30, 0, 10, 0 };
		locList[9] = new int[] { 2, 5, 5, 0, 22, 0 };
		// Two flowers share id 2, so they must follow each other in position order.
		locList[10] = new int[] { 2, 6, 5, 0, 22, 1 };
		byte[] locs = locFile(locList);
		System.out.println("locs ready before their models are asked for: " + RegionBuilder.checkLocsReady(0, locs, 0, false));
		RegionBuilder.decodeLocMeta(new Buffer(0, locs), (byte) -40, new ResourceProvider());
		System.out.println("locs ready after decodeLocMeta: " + RegionBuilder.checkLocsReady(0, locs, 0, false));

		// Heights have one more row and column than flags, since every tile needs four corner
		// heights.
		int[][][] heights = new int[4][105][105];
		byte[][][] flags = new byte[4][104][104];
		RegionBuilder.lowMemory = false;
		RegionBuilder region = new RegionBuilder(false, heights, 104, 104, flags);
		SceneLevel[] levels = new SceneLevel[4];
		for(int plane = 0; plane < 4; plane++)
			levels[plane] = new SceneLevel(104, 104);
		SceneBuilder scene = new SceneBuilder(4, 104, 104);
		// The square's south-west tile lands at (20, 20) of the region.
		region.decodeTerrain(levels, 0, 20, 20, terrainFile(), 5, 0);
		region.decodeLocations(20, levels, locs, scene, 0, 20);
		region.generateTiles(scene, levels, 0);

		int painted = 0;
		int walls = 0;
		int objects = 0;
		int decorations = 0;
		int blocked = 0;
		for(int x = 0; x < 104; x++)
			for(int y = 0; y < 104; y++) {
				SceneBuilder.Tile tile = scene.tiles[0][x][y];
				if(tile.heights != null)
					painted++;
				if(tile.wall != null)
					walls++;
				if(tile.groundDecoration != null)
					decorations++;
				objects += tile.objects.size();
				// UNLOADED is masked off, because every tile the terrain file never reached still
				// carries it.
				if((levels[0].clipFlags[x][y] & ~SceneLevel.UNLOADED) != 0)
					blocked++;
			}
		// (36, 36) is the hill's peak at square tile (16, 16), shifted by the square's offset of
		// 20.
		System.out.println("tiles painted: " + painted + ", top of the hill at height " + heights[0][36][36]);
		System.out.println("walls: " + walls + ", tiles under objects: " + objects + ", ground decorations: " + decorations);
		System.out.println("tiles with collision marks: " + blocked);
		System.out.println("culling areas: " + SceneBuilder.cullingAreas.size());
	}

	/**
	 * A terrain file for one square: a grass underlay everywhere, a path overlay along y 32 and a
	 * hill around (16, 16); the upper planes are empty.
	 */
	private static byte[] terrainFile() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int plane = 0; plane < 4; plane++)
			for(int x = 0; x < 64; x++)
				for(int y = 0; y < 64; y++) {
					// Peak 40 at (16, 16), falling by 3 per tile in x and in y. A value of 1 or
					// less writes no height at all.
					int hill = 40 - Math.abs(x - 16) * 3 - Math.abs(y - 16) * 3;
					if(plane == 0) {
						if(y == 32) {
							// Opcode 2 is overlay shape 0 at rotation 0, and it is followed by
							// floor id 2.
							out.write(2);
							out.write(2);
						}
						// 82 is underlay floor id 1; the blend test uses 83 for floor id 2.
						out.write(82);
					}
					if(plane == 0 && hill > 1) {
						// Opcode 1 takes the next byte as the height; RegionJobsTest reads 10 back
						// as -80. A 0 byte ends the tile.
						out.write(1);
						out.write(hill);
					} else {
						out.write(0);
					}
				}
		return out.toByteArray();
	}

	/**
	 * A loc file from locs given as { id, x, y, plane, type, rotation }, sorted by id and then by
	 * position. Ids and positions are delta-coded; each id's positions end with 0, and so does the
	 * file.
	 */
	static byte[] locFile(int[]... locs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int id = -1;
		int position = 0;
		for(int[] loc : locs) {
			// Ids are delta-coded from the last id. Starting at -1 turns id 0 into a delta of 1,
			// so 0 stays free as the end mark.
			if(loc[0] != id) {
				if(id != -1)
					out.write(0);
				writeSmallInt(out, loc[0] - id);
				id = loc[0];
				position = 0;
			}
			// x and y take 6 bits each (0..63), and plane sits above them: (10, 40, 0) packs to 10
			// + 2560 = 2570.
			int packed = loc[1] + (loc[2] << 6) + (loc[3] << 12);
			// The +1 keeps a repeated position from writing 0, the end mark. A position that falls
			// within one id would write 0 or less.
			writeSmallInt(out, packed - position + 1);
			position = packed;
			// The type sits above the two rotation bits: type 22 at rotation 1 is 89.
			out.write(loc[4] << 2 | loc[5]);
		}
		if(id != -1)
			out.write(0);
		out.write(0);
		return out.toByteArray();
	}

	private static void writeSmallInt(ByteArrayOutputStream out, int value) {
		if(value < 128) {
			out.write(value);
		} else {
			// Big-endian with 32768 added, which readSmallInt takes off again; values must stay
			// below 32768. For 2570: 35338, written as 0x8a then 0x0a.
			out.write(value + 32768 >> 8);
			out.write(value + 32768);
		}
	}
}
