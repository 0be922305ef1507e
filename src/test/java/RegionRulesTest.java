/*
 * Checks the smaller rules that the RegionBuilder jobs rest on, using the same inherited fixture:
 * the two forms of readSmallInt, chunk and loc rotation, collision marks, and how shade, bridges,
 * contours, blending, overlay kinds, low memory and culling shape the built scene. Tests that
 * paint first decode terrain and locs, then call generateTiles. They read the results from the
 * tiles of SceneBuilder, the clipFlags of the planes and the static cullingAreas list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RegionRulesTest extends RegionTestBase {

	@Test
	public void readSmallIntTakesOneOrTwoBytes() {
		Buffer buffer = new Buffer(0, new byte[] { 5, 127, (byte) 0x80, 0, (byte) 0x90, 0x41, (byte) 0xff, (byte) 0xff });
		assertEquals(5, buffer.readSmallInt());
		assertEquals(127, buffer.readSmallInt());
		// 0x80 0x00 is the two-byte form: 0x8000 - 32768 = 0.
		assertEquals(0, buffer.readSmallInt());
		// 0x9041 is 36929, less 32768 gives 4161.
		assertEquals(4161, buffer.readSmallInt());
		assertEquals(32767, buffer.readSmallInt());
	}

	@Test
	public void chunkAndLocRotationsOverFourTurns() {
		int[][] tile = { { 1, 2 }, { 2, 6 }, { 6, 5 }, { 5, 1 } };
		// A 2 by 1 loc at (1, 2), and the same loc turned once by its own rotation (1 by 2).
		int[][] wide = { { 1, 2 }, { 2, 5 }, { 5, 5 }, { 5, 1 } };
		int[][] tall = { { 1, 2 }, { 2, 6 }, { 6, 4 }, { 4, 1 } };
		for(int turn = 0; turn < 4; turn++) {
			// The two take their arguments in different orders, (rotation, y, x) and (x, rotation,
			// check, y); turn 1 gives (y, 7 - x) = (2, 6).
			assertArrayEquals(tile[turn], new int[] { RotationUtils.rotateChunkX(turn, 2, 1, 0), RotationUtils.rotateChunkY(1, turn, 0, 2) });
			// At turn 2 the far edge of the 2-wide footprint becomes its south-west corner: x = 7
			// - 1 - (2 - 1) = 5.
			assertArrayEquals(wide[turn], new int[] { RotationUtils.rotateLocX(0, true, turn, 1, 1, 2, 2),
					RotationUtils.rotateLocY(2, 1, 2, 0, (byte) 0, 1, turn) });
			// Own rotation 1 swaps the sizes to 1 by 2, so at turn 2 x = 7 - 1 = 6 and y = 7 - 2 -
			// (2 - 1) = 4.
			assertArrayEquals(tall[turn], new int[] { RotationUtils.rotateLocX(1, true, turn, 1, 1, 2, 2),
					RotationUtils.rotateLocY(2, 1, 2, 1, (byte) 0, 1, turn) });
		}
	}

	@Test
	public void collisionMarksOfWallsCornersAndObjects() {
		SceneLevel level = levels[0];
		// Every tile starts UNLOADED, so masking it off leaves just the marks added here.
		int mask = ~SceneLevel.UNLOADED;
		level.addWall(0, 5, 0, 5, false, (byte) 0);
		assertEquals(SceneLevel.WALL, level.clipFlags[5][5] & mask);
		assertEquals(SceneLevel.WALL << 2, level.clipFlags[4][5] & mask);
		// An impenetrable post on the north-east corner, and its south-west twin across it.
		level.addWall(1, 7, 3, 7, true, (byte) 0);
		int post = SceneLevel.CORNER << 1;
		assertEquals(post | post << SceneLevel.IMPENETRABLE_SHIFT, level.clipFlags[7][7] & mask);
		post = SceneLevel.CORNER << 3;
		// Corner 1 sits one step +x, +y from (7, 7), so (8, 8) gets the opposite corner, (1 + 2) &
		// 3 = 3.
		assertEquals(post | post << SceneLevel.IMPENETRABLE_SHIFT, level.clipFlags[8][8] & mask);
		// A 2 by 1 loc at rotation 1 stands 1 by 2.
		level.addObject(10, 1, 1, 10, (byte) 0, 2, false);
		assertEquals(SceneLevel.OCCUPIED, level.clipFlags[10][11] & mask);
		assertEquals(0, level.clipFlags[11][10] & mask);
		// A wall on the map's edge marks only its own tile.
		level.addWall(0, 0, 0, 50, false, (byte) 0);
		// The tile across, (-1, 50), is off the map, and mark skips it.
		assertEquals(SceneLevel.WALL, level.clipFlags[0][50] & mask);
	}

	@Test
	public void objectAndWallShadeDarkenTilesAndARefusedObjectNone() {
		OverlayType red = OverlayType.cache[0] = new OverlayType(0xff0000);
		byte[] grass = terrain(new int[] { 82, 1, 1 });
		decodeTerrain(grass);
		region.decodeTerrain(levels, 0, 0, 64, grass, 5, 0);
		for(int id = 0; id < 3; id++) {
			loc(id).modelId = 3;
			LocType.get(id).castsShade = true;
		}
		LocType.get(1).sizeX = LocType.get(1).sizeY = 3;
		Model.cache[3] = new Model();
		Model.cache[3].modelHeight = 200;
		// With the square at x 40: an object at (50, 50), a 3 by 3 object at (102, 50) whose
		// footprint leaves the scene, and a west wall at (60, 50).
		byte[] data = RegionExample.locFile(new int[] { 0, 10, 50, 0, 10, 0 }, new int[] { 1, 62, 50, 0, 10, 0 },
				new int[] { 2, 20, 50, 0, 0, 0 });
		// The x offset 40 puts loc file tiles (10, 50), (62, 50) and (20, 50) at (50, 50), (102,
		// 50) and (60, 50).
		region.decodeLocations(40, levels, data, scene, 0, 0);
		region.generateTiles(scene, levels, 0);
		int plain = scene.tiles[0][30][30].underlayColors[0];
		// Shade 200 / 4 is capped at 30; the vertex keeps 84 less 15 + 3 + 3 from its neighbours.
		assertEquals(RegionJobsTest.relight(red.packedHsl, 63), scene.tiles[0][50][50].underlayColors[0]);
		assertTrue(scene.tiles[0][60][50].underlayColors[0] < plain);
		// x 102 plus size 3 is 105, more than the 104 columns of the scene, so addSceneObject
		// refuses it; the tile is expected to keep the unshaded colour.
		assertTrue(scene.tiles[0][102][50].objects.isEmpty());
		assertEquals(plain, scene.tiles[0][102][50].underlayColors[0]);
	}

	@Test
	public void aBridgeMovesTheTileStackDownAPlane() {
		OverlayType.cache[0] = new OverlayType(0x808080);
		decodeTerrain(terrain(new int[] { 1, 1 }, new int[] { 0, 30, 30, 82, 1, 1 }, new int[] { 1, 30, 30, 51, 82, 1, 20 }));
		loc(0).modelId = 1;
		region.decodeLocations(0, levels, RegionExample.locFile(new int[] { 0, 30, 30, 1, 0, 0 }), scene, 0, 0);
		// Collision of the loc on the bridge goes one level lower.
		assertEquals(SceneLevel.WALL, levels[0].clipFlags[30][30] & 0xff);
		assertEquals(0, levels[1].clipFlags[30][30] & 0xff);
		region.generateTiles(scene, levels, 0);
		SceneBuilder.Tile tile = scene.tiles[0][30][30];
		// The painted plane 0 tile is expected to be the moved plane 1 tile, height -160, with the
		// old plane 0 tile, height 0, kept as its bridge.
		assertEquals(-160, tile.heights[0]);
		assertEquals(key(30, 30, 0), scene.getWallKey(0, 30, 30));
		assertEquals(0, tile.bridge.heights[0]);
		assertNull(scene.tiles[3][30][30].heights);
	}

	@Test
	public void aWallDecorationIsPushedOutByTheWallsContour() {
		loc(0).modelId = 1;
		loc(1).modelId = 1;
		LocType.get(1).contourSize = 32;
		// The decoration (id 0) is placed before the wall at (10, 10), and after it at (20, 20).
		region.decodeLocations(0, levels, RegionExample.locFile(new int[] { 0, 10, 10, 0, 5, 1 }, new int[] { 1, 10, 10, 0, 0, 1 },
				new int[] { 1, 20, 20, 0, 0, 1 }), scene, 0, 0);
		RegionBuilder.addLocation(scene, 0, 0, 20, 20, heights, 1, 0, 1, levels[0], 5);
		for(int at = 10; at <= 20; at += 10) {
			SceneBuilder.Loc decoration = scene.tiles[0][at][at].wallDecoration;
			assertEquals(0, decoration.offsetX);
			// Either order ends at the contour: scaleWallDecoration turns an offset of -16 into
			// -16 * 32 / 16 = -32.
			assertEquals(-32, decoration.offsetY);
		}
	}

	@Test
	public void neighbouringUnderlaysBlend() {
		OverlayType red = OverlayType.cache[0] = new OverlayType(0xff0000);
		OverlayType blue = OverlayType.cache[1] = new OverlayType(0x0000ff);
		decodeTerrain(terrain(new int[] { 1, 1 }, new int[] { 0, 10, 10, 82, 1, 1 }, new int[] { 0, 11, 10, 83, 1, 1 },
				new int[] { 0, 40, 40, 82, 1, 1 }));
		region.generateTiles(scene, levels, 0);
		int blend = scene.tiles[0][10][10].underlayColors[0];
		assertEquals(blend, scene.tiles[0][11][10].underlayColors[0]);
		// The hue of red is (0 + 6) * 256 / 6 & 0xff = 0 and the hue of blue is (4 + 6) * 256 / 6
		// & 0xff = 170; both have chroma 255 and weight 256, so the mean hue 85 packs as 85 / 4 =
		// 21 from bit 10.
		assertEquals((red.hue + blue.hue) / 2 / 4, blend >> 10);
		assertEquals(RegionJobsTest.relight(red.packedHsl, 84), scene.tiles[0][40][40].underlayColors[0]);
	}

	@Test
	public void overlaysPaintTextureNoColourOrPlainColour() {
		OverlayType.cache[0] = new OverlayType(0);
		OverlayType.cache[0].textureId = 5;
		OverlayType.cache[1] = new OverlayType(0xff00ff);
		// Lightness (255 + 192) / 2 = 223 passes steps 179, 192 and 217, so saturation 255 halves
		// to 31 and packs as 31 / 32 = 0.
		OverlayType light = OverlayType.cache[2] = new OverlayType(0xc0e0ff);
		decodeTerrain(terrain(new int[] { 1, 1 }, new int[] { 0, 10, 10, 2, 1, 1, 1 }, new int[] { 0, 11, 10, 2, 2, 1, 1 },
				new int[] { 0, 12, 10, 2, 3, 1, 1 }));
		region.generateTiles(scene, levels, 0);
		SceneBuilder.Tile textured = scene.tiles[0][10][10];
		assertEquals(5, textured.textureId);
		assertEquals(127 - 84, textured.overlayColors[0]);
		assertEquals(Rasterizer.PLACEHOLDER_COLOR, textured.overlayRgb);
		SceneBuilder.Tile none = scene.tiles[0][11][10];
		assertEquals(-1, none.textureId);
		assertEquals(0xbc614e, none.overlayColors[0]);
		assertEquals(0, none.overlayRgb);
		SceneBuilder.Tile plain = scene.tiles[0][12][10];
		assertEquals(-1, plain.textureId);
		assertEquals(RegionJobsTest.relight(light.packedHsl, 84), plain.overlayColors[0]);
		// The RGB of the overlay is expected from its colour relit at 96, not the 84 on its
		// corners.
		assertEquals(Rasterizer.HSL_TO_RGB[RegionJobsTest.relight(light.packedHsl, 96)], plain.overlayRgb);
	}

	@Test
	public void decodeLocationsAndDecodeLocPlacementsAgreeOnTheTile() {
		loc(0).modelId = 1;
		byte[] data = RegionExample.locFile(new int[] { 0, 5, 3, 0, 0, 1 });
		region.decodeLocations(0, levels, data, scene, 0, 0);
		SceneBuilder chunkScene = new SceneBuilder(4, 104, 104);
		// Chunk (0, 0) is copied unturned to (0, 0) onto a fresh scene and plane, so the wall at
		// (5, 3) is expected on the same tile that decodeLocations used.
		region.decodeLocPlacements(0, 0, 0, 0, data, new SceneLevel[] { new SceneLevel(104, 104) }, 3, chunkScene, 0, 0, 0);
		assertEquals(key(5, 3, 0), chunkScene.getWallKey(0, 5, 3));
		assertEquals(chunkScene.getWallKey(0, 5, 3), scene.getWallKey(0, 5, 3));
	}

	@Test
	public void lowMemoryLeavesOutOtherPlanesHiddenTilesAndPlainDecorations() {
		RegionBuilder.lowMemory = true;
		loc(0).modelId = 1;
		LocType flower = loc(1);
		flower.modelId = 2;
		flower.solid = false;
		flags[0][8][8] = 0x10;
		byte[] data = RegionExample.locFile(new int[] { 0, 5, 5, 0, 0, 0 }, new int[] { 0, 6, 6, 1, 0, 0 }, new int[] { 0, 8, 8, 0, 0, 0 },
				new int[] { 1, 9, 9, 0, 22, 0 });
		region.decodeLocations(0, levels, data, scene, 0, 0);
		assertEquals(key(5, 5, 0), scene.getWallKey(0, 5, 5));
		assertEquals(0, scene.getWallKey(1, 6, 6));
		assertEquals(0, scene.getWallKey(0, 8, 8));
		assertNull(scene.tiles[0][9][9].groundDecoration);
		Model.cache[1] = new Model();
		// Model 1 alone makes the file ready, so model 2 of the dropped flower is expected not to
		// count.
		assertTrue(RegionBuilder.checkLocsReady(0, data, 0, false));
	}

	@Test
	public void aLineOfEightWallsMergesIntoACullingArea() {
		LocType wall = loc(0);
		wall.modelId = 1;
		wall.wallVisibility = true;
		int[][] locs = new int[8][];
		for(int i = 0; i < 8; i++)
			locs[i] = new int[] { 0, 10, 40 + i, 0, 0, 0 };
		region.decodeLocations(0, levels, RegionExample.locFile(locs), scene, 0, 0);
		region.generateTiles(scene, levels, 0);
		assertEquals(4, SceneBuilder.cullingAreas.size());
		for(int lod = 0; lod < 4; lod++) {
			SceneBuilder.CullingArea area = SceneBuilder.cullingAreas.get(lod);
			assertEquals(lod, area.lod);
			assertEquals(1, area.type);
			// World units are tiles * 128: x 10 is 1280, and y from 40 to the far edge of the
			// eighth wall at 48 is 5120 to 6144.
			assertArrayEquals(new int[] { 1280, 1280, 5120, 6144, -240, 0 },
					new int[] { area.minX, area.maxX, area.minY, area.maxY, area.topHeight, area.bottomHeight });
		}
		// Seven walls are too few.
		scene = new SceneBuilder(4, 104, 104);
		// The new SceneBuilder has cleared the static cullingAreas list, so the check below counts
		// only the areas of this run.
		makeRegion();
		loc(0).wallVisibility = true;
		region.decodeLocations(0, levels, RegionExample.locFile(java.util.Arrays.copyOf(locs, 7)), scene, 0, 0);
		region.generateTiles(scene, levels, 0);
		assertTrue(SceneBuilder.cullingAreas.isEmpty());
	}
}
