/*
 * Runs each job that RegionBuilder offers on the region, heights, tile flags, planes and scene
 * inherited from RegionTestBase, feeding it files made by terrain() and RegionExample.locFile.
 * Each test first fills the LocType, OverlayType and Model caches it relies on, then reads back
 * heights, flags, collision marks and what SceneBuilder kept. Every generateTiles call follows the
 * decoders of its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One test for each job that RegionBuilder offers its caller.
 */
public class RegionJobsTest extends RegionTestBase {

	@Test
	public void decodeTerrainReadsHeightsFloorsAndFlags() {
		OverlayType.cache[0] = new OverlayType(0x40a040);
		OverlayType.cache[1] = new OverlayType(0x808080);
		// Tile (x, y) of the square lands at (20 + x, 10 + y).
		byte[] data = terrain(new int[] { 0 }, new int[] { 0, 3, 4, 1, 10 }, new int[] { 0, 5, 6, 15, 2, 51, 82, 1, 1 });
		// The third argument is the y offset and the fourth the x offset, as the mapping (20 + x,
		// 10 + y) shows; RegionExample passes 20, 20, which cannot tell them apart.
		region.decodeTerrain(levels, 0, 10, 20, data, 5, 0);
		// Square tile (3, 4) lands at (23, 14); its height 10 after opcode 1 is expected scaled by
		// 8 and negated, giving -80.
		assertEquals(-80, heights[0][23][14]);
		assertEquals(-80 - 240, heights[1][23][14]);
		assertEquals(0, heights[0][25][16]);
		assertEquals(2, flags[0][25][16]);
		// Square tile (20, 30) has no listed height, so a generated one is expected: a multiple of
		// 8 from -480 to -80.
		int noise = heights[0][40][40];
		assertTrue(noise >= -480 && noise <= -80 && noise % 8 == 0);
		assertEquals(noise - 240, heights[1][40][40]);
		// The square covers (20, 10) to (83, 73) on every plane, so its first tile and its last
		// tile on plane 3 lose UNLOADED, while (84, 10), one past its east edge, keeps only that
		// mark.
		assertEquals(0, levels[0].clipFlags[20][10] & SceneLevel.UNLOADED);
		assertEquals(0, levels[3].clipFlags[83][73] & SceneLevel.UNLOADED);
		assertEquals(SceneLevel.UNLOADED, levels[0].clipFlags[84][10]);
		region.generateTiles(scene, levels, 0);
		// Opcode 15: overlay shape 3, passed as 4, rotation 1.
		SceneBuilder.Tile tile = scene.tiles[0][25][16];
		assertEquals(4, tile.shape);
		assertEquals(1, tile.rotation);
		assertNull(scene.tiles[0][26][16].heights);
	}

	@Test
	public void decodeLandscapeCopiesOneChunkTurned() {
		OverlayType.cache[0] = new OverlayType(0x808080);
		// The chunk at (8, 16) of plane 0 goes to (40, 48) on plane 1, turned once. The overlay
		// tile before it and the tiles after it are read past.
		byte[] data = terrain(new int[] { 0 }, new int[] { 0, 0, 0, 2, 1, 0 }, new int[] { 0, 8, 16, 3, 1, 1, 1 },
				new int[] { 0, 9, 18, 1, 10 }, new int[] { 0, 63, 63, 1, 50 }, new int[] { 2, 9, 18, 1, 60 });
		region.decodeLandscape(40, 1, data, 8, 0, 48, levels, 1, 16, 14290);
		// Chunk tile (1, 2) lands at (2, 6), and (3, 3) at (3, 4).
		assertEquals(-80, heights[1][42][54]);
		assertEquals(-240, heights[1][43][52]);
		assertEquals(0, heights[1][60][60]);
		assertEquals(0, heights[2][42][54]);
		assertEquals(0, levels[1].clipFlags[47][55] & SceneLevel.UNLOADED);
		assertEquals(SceneLevel.UNLOADED, levels[1].clipFlags[48][48]);
		assertEquals(SceneLevel.UNLOADED, levels[0].clipFlags[40][48]);
		region.generateTiles(scene, levels, 0);
		// Chunk tile (0, 0) lands at (0, 7), its overlay rotation 1 turned to 2.
		SceneBuilder.Tile tile = scene.tiles[1][40][55];
		assertEquals(1, tile.shape);
		assertEquals(2, tile.rotation);
	}

	@Test
	public void decodeLocationsPlacesLocsIntoSceneAndCollisionMap() {
		for(int id = 0; id < 4; id++)
			loc(id).modelId = 7;
		LocType.get(1).sizeX = 2;
		flags[1][27][32] = 2;
		byte[] data = RegionExample.locFile(new int[] { 0, 5, 3, 0, 0, 1 }, new int[] { 0, 7, 2, 1, 10, 0 },
				new int[] { 1, 10, 10, 0, 10, 0 }, new int[] { 2, 12, 12, 0, 22, 0 }, new int[] { 3, 5, 3, 0, 4, 2 });
		// The first argument is the x offset and the last the y offset, so square tile (5, 3)
		// lands at (25, 33).
		region.decodeLocations(20, levels, data, scene, 0, 30);
		// Under a bridge at (27, 32) the plane 1 object blocks on the level below.
		assertTrue((levels[0].clipFlags[27][32] & SceneLevel.OCCUPIED) != 0);
		// A wall on the north side of (25, 33) blocks from both sides.
		assertEquals(key(25, 33, 0), scene.getWallKey(0, 25, 33));
		assertTrue((levels[0].clipFlags[25][33] & SceneLevel.WALL << 1) != 0);
		assertTrue((levels[0].clipFlags[25][34] & SceneLevel.WALL << 3) != 0);
		SceneBuilder.Loc object = scene.tiles[0][30][40].objects.get(0);
		assertEquals(key(30, 40, 1), object.key);
		assertSame(object, scene.tiles[0][31][40].objects.get(0));
		assertTrue((levels[0].clipFlags[31][40] & SceneLevel.OCCUPIED) != 0);
		assertEquals(0, levels[0].clipFlags[32][40] & SceneLevel.OCCUPIED);
		assertEquals(key(32, 42, 2), scene.tiles[0][32][42].groundDecoration.key);
		SceneBuilder.Loc decoration = scene.tiles[0][25][33].wallDecoration;
		assertEquals(key(25, 33, 3), decoration.key);
		// For rotation 2 the expected flag is 4, that is 1 << 2, and the orientation 1024, that is
		// 2 * 512.
		assertEquals(4, decoration.flags);
		assertEquals(1024, decoration.orientation);
	}

	@Test
	public void decodeLocPlacementsTurnsTheChunksLocs() {
		for(int id = 0; id < 3; id++)
			loc(id).modelId = 7;
		LocType.get(0).sizeX = 2;
		// The 2 by 1 object at chunk tile (1, 1) lands at (1, 5) standing 1 by 2; the west wall at
		// (2, 4) lands at (4, 5) facing north; the loc at (0, 0) is outside the chunk.
		byte[] data = RegionExample.locFile(new int[] { 0, 9, 17, 0, 10, 0 }, new int[] { 1, 0, 0, 0, 10, 0 },
				new int[] { 2, 10, 20, 0, 0, 0 });
		// For the 2 by 1 object at chunk tile (1, 1), rotateLocX at one turn gives y = 1, and
		// rotateLocY, one turn further, gives 7 - 1 - (2 - 1) = 5; the wall at chunk tile (2, 4)
		// goes to (4, 7 - 2) = (4, 5).
		region.decodeLocPlacements(8, 0, 0, 1, data, levels, 3, scene, 40, 16, 48);
		SceneBuilder.Loc object = scene.tiles[0][41][53].objects.get(0);
		assertEquals(key(41, 53, 0), object.key);
		// The data byte holds the loc's own rotation, turned from 0 to 1, in bits 6-7 and its type
		// 10 in bits 0-5.
		assertEquals((1 << 6) + 10, object.data);
		assertSame(object, scene.tiles[0][41][54].objects.get(0));
		assertEquals(key(44, 53, 2), scene.getWallKey(0, 44, 53));
		assertTrue((levels[0].clipFlags[44][53] & SceneLevel.WALL << 1) != 0);
		int occupied = 0;
		for(int[] column : levels[0].clipFlags)
			for(int flag : column)
				if((flag & SceneLevel.OCCUPIED) != 0)
					occupied++;
		assertEquals(2, occupied);
	}

	@Test
	public void generateTilesPaintsTheSceneAndBlocksFloors() {
		OverlayType red = OverlayType.cache[0] = new OverlayType(0xff0000);
		decodeTerrain(terrain(new int[] { 1, 1 }, new int[] { 0, 10, 10, 82, 1, 1 }, new int[] { 0, 20, 20, 50, 1, 1 }));
		region.generateTiles(scene, levels, 0);
		assertTrue((levels[0].clipFlags[20][20] & SceneLevel.FLOOR_BLOCKED) != 0);
		assertEquals(0, levels[0].clipFlags[10][10] & SceneLevel.FLOOR_BLOCKED);
		// A lone underlay on flat ground keeps its own colour, lit at 84 on every corner.
		SceneBuilder.Tile tile = scene.tiles[0][10][10];
		int lit = relight(red.packedHsl, 84);
		for(int corner = 0; corner < 4; corner++)
			assertEquals(lit, tile.underlayColors[corner]);
		assertEquals(0, tile.shape);
		assertNull(scene.tiles[0][11][11].heights);
		assertEquals(2, scene.tiles[2][10][10].level);
		assertEquals(64, scene.ambient);
		assertEquals(768, scene.lightIntensity);
	}

	@Test
	public void addLocationPlacesOneLocAtRunTime() {
		// The corners of tile (5, 3) are 0, -8, -16 and -24, whose mean -48 / 4 = -12 is the
		// wall's expected height.
		heights[0][6][3] = -8;
		heights[0][6][4] = -16;
		heights[0][5][4] = -24;
		loc(4).modelId = 1;
		// A corner wall (type 2) at rotation 3 stands on the south and west sides.
		RegionBuilder.addLocation(scene, 0, 4, 3, 5, heights, 1, 0, 3, levels[0], 2);
		assertEquals(key(5, 3, 4), scene.getWallKey(0, 5, 3));
		SceneBuilder.Loc wall = scene.tiles[0][5][3].wall;
		assertEquals(-12, wall.height);
		assertEquals(8, wall.flags);
		assertEquals(1, wall.secondaryFlags);
		// Sides 3 and 0 of (5, 3) are south and west; across them (5, 2) gets north, WALL << 1,
		// and (4, 3) gets east, WALL << 2, as SceneLevel.addSide gives.
		assertEquals(SceneLevel.WALL << 3 | SceneLevel.WALL, levels[0].clipFlags[5][3] & 0xff);
		assertEquals(SceneLevel.WALL << 1, levels[0].clipFlags[5][2] & 0xff);
		assertEquals(SceneLevel.WALL << 2, levels[0].clipFlags[4][3] & 0xff);
	}

	@Test
	public void checkLocModelMapsTypesOntoModelTypes() {
		LocType loc = loc(1);
		loc.modelIds = new int[23];
		java.util.Arrays.fill(loc.modelIds, -1);
		loc.modelIds[10] = 20;
		loc.modelIds[4] = 21;
		// Type 11 is expected to use model type 10, model 20, so the check fails until that model
		// is in Model.cache.
		assertFalse(RegionBuilder.checkLocModel(7, 1, 11));
		Model.cache[20] = new Model();
		assertTrue(RegionBuilder.checkLocModel(7, 1, 11));
		assertFalse(RegionBuilder.checkLocModel(7, 1, 6));
		Model.cache[21] = new Model();
		assertTrue(RegionBuilder.checkLocModel(7, 1, 8));
		// Model type 0 holds -1, so getModel gives null and isModelReady false, even with models
		// loaded.
		assertFalse(RegionBuilder.checkLocModel(7, 1, 0));
	}

	@Test
	public void checkLocsReadyCountsLocsInsideTheRegion() {
		loc(0).modelId = 5;
		loc(1).modelId = 6;
		// Loc 1 stands on the outer ring, so its model is never counted.
		byte[] data = RegionExample.locFile(new int[] { 0, 10, 10, 0, 10, 0 }, new int[] { 1, 0, 0, 0, 10, 0 });
		assertFalse(RegionBuilder.checkLocsReady(0, data, 0, false));
		Model.cache[5] = new Model();
		assertTrue(RegionBuilder.checkLocsReady(0, data, 0, false));
	}

	@Test
	public void decodeLocMetaAsksForEveryListedLocsModels() {
		loc(2).modelId = 8;
		loc(3).modelId = 10;
		// The id delta from loc 2 to loc 200 is 198, at least 128, so locFile writes it in two
		// bytes and readSmallInt takes its long form.
		loc(200).modelIds = new int[] { -1, 9 };
		byte[] data = RegionExample.locFile(new int[] { 2, 1, 1, 0, 10, 0 }, new int[] { 2, 4, 1, 0, 10, 0 },
				new int[] { 200, 3, 3, 0, 1, 0 });
		// Loc 2 appears twice and the model list of loc 200 holds a -1; models 8 and 9 are
		// expected loaded afterwards, while loc 3, in no entry, is not asked for.
		RegionBuilder.decodeLocMeta(new Buffer(0, data), (byte) -40, new ResourceProvider());
		assertNotNull(Model.cache[8]);
		assertNotNull(Model.cache[9]);
		assertNull(Model.cache[10]);
		assertTrue(RegionBuilder.checkLocsReady(0, data, 0, false));
	}

	@Test
	public void getTilePlaneFollowsTileFlags() {
		flags[2][5][5] = 8;
		flags[1][6][6] = 2;
		// Flag 8 is expected to drop its tile to plane 0; flag 2 on plane 1 lowers planes 1 and 3
		// at that tile by one, and plane 0 stays 0.
		assertEquals(0, region.getTilePlane(false, 2, 5, 5));
		assertEquals(2, region.getTilePlane(false, 3, 6, 6));
		assertEquals(0, region.getTilePlane(false, 1, 6, 6));
		assertEquals(0, region.getTilePlane(false, 0, 6, 6));
		assertEquals(2, region.getTilePlane(false, 2, 7, 7));
	}

	@Test
	public void flattenHeightsMeetsTheEdgesAround() {
		for(int x = 0; x < 104; x++)
			for(int y = 0; y < 104; y++)
				heights[0][x][y] = x * 100 + y;
		region.flattenHeights(2, 10, 20, 1, 2);
		assertEquals(1020, heights[0][10][20]);
		// With -1 the edge vertices of the block from (10, 20) to (12, 22) take the height just
		// outside, as (10, 21) takes 921 from (9, 21), while the centre (11, 21) keeps 1121.
		region.flattenHeights(2, 10, 20, -1, 2);
		assertEquals(921, heights[0][10][21]);
		assertEquals(1321, heights[0][12][21]);
		assertEquals(1119, heights[0][11][20]);
		assertEquals(1123, heights[0][11][22]);
		assertEquals(1019, heights[0][10][20]);
		assertEquals(1121, heights[0][11][21]);
	}

	/**
	 * A packed HSL colour with its lightness scaled by brightness / 128.
	 */
	static int relight(int color, int brightness) {
		// Bits 7-15, hue and saturation, are kept and only the low 7 lightness bits scale, so
		// lightness 100 at brightness 84 becomes 8400 / 128 = 65.
		return (color & 0xff80) + brightness * (color & 0x7f) / 128;
	}
}
