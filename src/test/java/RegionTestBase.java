import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;

/**
 * What a caller of RegionBuilder makes: the height and flag arrays, the builder, four collision
 * maps and one scene, with empty definition caches.
 */
abstract class RegionTestBase {

	int[][][] heights = new int[4][105][105];
	byte[][][] flags = new byte[4][104][104];
	RegionBuilder region;
	SceneLevel[] levels = new SceneLevel[4];
	SceneBuilder scene = new SceneBuilder(4, 104, 104);

	@Before
	public final void makeRegion() {
		// The caches are static, so entries one test registers, as loc does, would otherwise reach
		// the next test.
		Arrays.fill(OverlayType.cache, null);
		Arrays.fill(LocType.cache, null);
		Arrays.fill(Model.cache, null);
		RegionBuilder.lowMemory = false;
		RegionBuilder.targetPlane = 0;
		region = new RegionBuilder(false, heights, 104, 104, flags);
		for(int plane = 0; plane < 4; plane++)
			levels[plane] = new SceneLevel(104, 104);
	}

	static LocType loc(int id) {
		LocType loc = new LocType();
		loc.solid = true;
		loc.hasCollision = true;
		LocType.cache[id] = loc;
		return loc;
	}

	/**
	 * The scene key of a solid loc.
	 */
	static int key(int x, int y, int id) {
		// x takes bits 0-6, y bits 7-13 and id bits 14 up, so x and y stay below 128; key(1, 2, 3)
		// is 0x4000C101.
		return x + (y << 7) + (id << 14) + 0x40000000;
	}

	/**
	 * A terrain file: every tile holds the bytes of others, but those given as { plane, x, y,
	 * bytes... }.
	 */
	static byte[] terrain(int[] others, int[]... tiles) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int plane = 0; plane < 4; plane++)
			for(int x = 0; x < 64; x++)
				for(int y = 0; y < 64; y++) {
					int[] bytes = others;
					int start = 0;
					// When several tiles name the same place, the last one wins.
					for(int[] tile : tiles)
						if(tile[0] == plane && tile[1] == x && tile[2] == y) {
							bytes = tile;
							// Skips the plane, x and y.
							start = 3;
						}
					for(int i = start; i < bytes.length; i++)
						out.write(bytes[i]);
				}
		return out.toByteArray();
	}

	/**
	 * Decodes a terrain file into the square at the region's origin.
	 */
	final void decodeTerrain(byte[] data) {
		region.decodeTerrain(levels, 0, 0, 0, data, 5, 0);
	}
}
