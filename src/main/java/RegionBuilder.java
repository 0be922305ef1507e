/**
 * Turns a region's encoded terrain and loc streams into scene data. The constructor takes the
 * caller's height and flag arrays and allocates per-plane overlay, underlay, shape, rotation,
 * shadow and visibility grids. decodeTerrain or decodeLandscape then fill the tile grids, and
 * decodeLocations or decodeLocPlacements add locs to the SceneBuilder and collision levels through
 * addLocationToTile, which also raises shadowLevels and visibilityFlags. generateTiles must run
 * after both, because it reads those grids to shade vertices, blend underlay colours, emit tiles
 * and merge visibility bits into culling areas. The static lowMemory, targetPlane and lowestPlane
 * are shared program-wide and filter or record which planes receive content, while the static
 * helpers check model readiness, request models and place single locs against an explicit height
 * array.
 */
final class RegionBuilder {

	private int unusedFlag85;
	/**
	 * Lowest plane that received a tile or loc. The constructor resets it to 99, and generateTiles
	 * and addLocationToTile lower it; being static, every instance shares it.
	 */
	static int lowestPlane = 99;
	/**
	 * Tile grid width. The per-plane byte grids are regionSizeX by regionSizeY, while the vertex
	 * grids get one extra row and column.
	 */
	private int regionSizeX;
	private int regionSizeY;
	/**
	 * Edge bit for each rotation 0 to 3, passed to SceneBuilder for straight walls, for both
	 * halves of type 2 walls, and for type 4 and 5 wall decorations.
	 */
	private static final int[] WALL_SIDE_FLAGS = {1, 2, 4, 8};
	/**
	 * Overlay rotation per tile, set by decodeTileData to (opcode - 2 + rotation) & 3, so it
	 * already includes any chunk rotation.
	 */
	private byte[][][] tileRotations;
	private static byte checkByte = -40;
	/**
	 * Overlay id per tile, stored as a signed byte. Readers mask it with 0xff, treat 0 as none and
	 * index OverlayType.cache with id - 1.
	 */
	private byte[][][] overlayIds;
	private static int readyCheck = 964;
	/**
	 * Corner bit for each rotation, used for type 1 and type 3 walls.
	 */
	private static final int[] WALL_CORNER_FLAGS = {16, 32, 64, 128};
	/**
	 * Starts at a random value in -16..16, because Math.random() * 33 truncates to 0..32. Each
	 * generateTiles call nudges it by -2..2 and clamps it back into range, and it is added to the
	 * lightness of the underlay shadow colour.
	 */
	private static int lightnessOffset = (int) (Math.random() * 33D) - 16;
	/**
	 * When true, generateTiles and addLocationToTile keep a tile only if its plane-0 bit 2 is set,
	 * or if its 0x10 bit is clear and getTilePlane equals targetPlane. decodeTileData stores every
	 * tile regardless of this setting.
	 */
	static boolean lowMemory = true;
	/**
	 * Per-tile flag bytes, shared with the caller by reference. Bit 1 marks the tile blocked, bit
	 * 2 on plane 1 drops collision and level one plane (bridge), 8 makes getTilePlane return 0,
	 * and 0x10 excludes the tile in low memory. decodeTileData writes opcode - 49, giving 1..32.
	 */
	private byte[][][] tileFlags;
	/**
	 * Unit step per rotation, paired with ROTATION_DY: rotation 0 is (1, 0), 1 is (0, -1), 2 is
	 * (-1, 0) and 3 is (0, 1). Type 5 wall decorations multiply it by the wall's contour size.
	 */
	private static final int[] ROTATION_DX;
	private boolean blockingFlag;
	private static int tmpStamp;
	/**
	 * Plane kept by the low-memory filter: a tile passes when getTilePlane returns this value.
	 */
	static int targetPlane;
	/**
	 * Per-plane vertex grid of culling bits, three per level of detail; lod n uses 1, 2 and 4
	 * shifted left by 3n. Thus 0x249 sets the first bit at all four lods, 0x492 the second and
	 * 0x924 the third. Walls and flat floors set these bits, and generateTiles clears them as it
	 * builds culling areas.
	 */
	private int[][][] visibilityFlags;
	/**
	 * Heights per plane and vertex, taken from the caller without copying; more negative means
	 * higher. Corner reads use x + 1 and y + 1 and the culling pass reads index regionSizeX, so
	 * each plane must be at least regionSizeX + 1 by regionSizeY + 1.
	 */
	private int[][][] tileHeights;
	/**
	 * Overlay shape per tile, set to (opcode - 2) / 4 with range 0..11. generateTiles passes shape
	 * + 1 to addTile, keeping 0 free for plain underlay tiles.
	 */
	private byte[][][] tileShapes;
	/**
	 * Darkness per vertex: 50 under straight and corner walls, up to 30 under shade-casting
	 * models, and 127 inside flattenHeights. generateTiles subtracts a weighted neighbourhood of
	 * these values from vertexShade.
	 */
	private byte[][][] shadowLevels;
	/**
	 * Per-row running totals, indexed by y and cleared for each plane, of underlay hue,
	 * saturation, lightness, hue weight and count. They cover the columns in the current
	 * horizontal window of generateTiles.
	 */
	private int[] hueSums;
	private int[] saturationSums;
	private int[] lightnessSums;
	private int[] weightSums;
	private int[] countSums;
	/**
	 * Hue shift for the underlay shadow colour. It starts in -8..8 (17 values) and drifts by -2..2
	 * per generateTiles call, clamped to -8..8.
	 */
	private static int hueOffset;
	/**
	 * Light level per vertex for the plane being built, rebuilt for each plane. Border vertices
	 * are never written here and stay 0.
	 */
	private int[][] vertexShade;
	private static final int[] ROTATION_DY;
	/**
	 * Underlay id per tile, set by decodeTileData to opcode - 81 (1..174). 0 means none, and id -
	 * 1 indexes OverlayType.cache.
	 */
	private byte[][][] underlayIds;

	static {
		ROTATION_DX = (new int[] { 1, 0, -1, 0 });
		tmpStamp = -588;
		hueOffset = (int) (Math.random() * 17D) - 8;
		ROTATION_DY = (new int[] { 0, -1, 0, 1 });
	}
	
	/**
	 * Scales the lightness of overlay colours. -2 yields the constant 0xBC614E, and -1 yields the
	 * brightness inverted and clamped to 0..127, so textured overlays (overlayHsl -1) receive 127
	 * minus the vertex light: light 96 gives 31. Otherwise the low 7 lightness bits are scaled by
	 * brightness / 128 and clamped to 2..126, keeping the hue and saturation bits. For example
	 * 0x1234 at 96 gives 96 * 52 / 128 = 39, returning 0x1200 + 39.
	 */
	private final int scaleColorWithInvert(int color, int brightness) {
		if(color == -2)
			return 0xBC614E;
		if(color == -1) {
			if(brightness < 0)
				brightness = 0;
			else
			if(brightness > 127)
				brightness = 127;
			return 127 - brightness;
		}
		brightness = brightness * (color & 0x7f) / 128;
		if(brightness < 2)
			brightness = 2;
		else
		if(brightness > 126)
			brightness = 126;
		return (color & 0xff80) + brightness;
	}

	/**
	 * Decodes a full four-plane 64x64 tile stream but stores only the 8x8 chunk at (subX, subY) on
	 * the given plane, rotated by rotation and written at (baseX, baseY) on level. The stream has
	 * no index, so every tile must be read in plane, x, y order to reach the wanted ones.
	 */
	public final void decodeLandscape(int baseX, int level, byte data[], int subX, int plane, int baseY, SceneLevel mapScenes[], int rotation, int subY, int check) {
	    if(check != 14290) {
            unusedFlag85 = 463;
        }
	    // Clears the unloaded bit only on the 8x8 target area of level, and only where coordinates
	    // fall in 1..102.
	    for(int i = 0; i < 8; i++) {
            for(int j = 0; j < 8; j++)
                if(baseX + i > 0 && baseX + i < 103 && baseY + j > 0 && baseY + j < 103)
                    mapScenes[level].clipFlags[baseX + i][baseY + j] &= ~SceneLevel.UNLOADED;
        }

        Buffer buffer = new Buffer(-659, data);
        for(int z = 0; z < 4; z++) {
            for(int x = 0; x < 64; x++) {
                for(int y = 0; y < 64; y++)
                    if(z == plane && x >= subX && x < subX + 8 && y >= subY && y < subY + 8) {
                        // Chunk-local coordinates (x & 7, y & 7) are rotated into the target
                        // chunk. The rotation is also passed on so overlay rotations turn with the
                        // chunk, and offsets of 0 make procedural heights use the target
                        // coordinates directly.
                        decodeTileData(0, baseY + RotationUtils.rotateChunkY(x & 7, rotation, 0, y & 7), rotation, buffer, 0, -18717,
                                baseX + RotationUtils.rotateChunkX(rotation, y & 7, x & 7, 27762), level);
                    } else {
                        // Coordinates of -1 fail the bounds test in decodeTileData, so this tile's
                        // bytes are consumed without being stored.
                        decodeTileData(0, -1, 0, buffer, 0, -18717, -1, 0);
                    }
            }
        }
	}

	/**
	 * Places every loc of a 64x64 loc stream at (x + offsetX, y + offsetY). Ids are delta-coded
	 * from -1 until a 0 delta. Under each id, positions are delta-coded until a 0 delta, and each
	 * position is followed by one attribute byte.
	 */
	public final void decodeLocations(int offsetX, SceneLevel mapScenes[], byte data[], SceneBuilder scene, int check, int offsetY) {
	    Buffer buffer = new Buffer(-659, data);
        if(check != 0) {
            return;
        }
        int id = -1;
        do {
            int offset = buffer.readSmallInt();
            if(offset == 0) {
                break;
            }
            // A first delta of 1 gives id 0; each later delta adds to the previous id.
            id += offset;
            int position = 0;
            do {
                int deltaPosition = buffer.readSmallInt();
                if(deltaPosition == 0) {
                    break;
                }
                // Deltas are stored plus one so that 0 can end the list; a delta of 1 repeats the
                // previous position.
                position += deltaPosition - 1;
                // Position packs x in bits 0-5, y in bits 6-11 and the plane above them: plane 1,
                // y 2, x 3 is 4096 + 128 + 3 = 4227.
                int x = position & 0x3f;
                int y = position >> 6 & 0x3f;
                int z = position >> 12;
                int attributes = buffer.readUnsignedByte();
                // The attribute byte holds the type in its upper six bits and the orientation in
                // its lower two: 0x2A gives type 10, orientation 2.
                int type = attributes >> 2;
                int orientation = attributes & 3;
                int localY = y + offsetY;
                int localX = x + offsetX;
                // Only tiles 1..102 are used, so corner reads at x + 1 and y + 1 stay inside the
                // grids.
                if(localY > 0 && localX > 0 && localY < 103 && localX < 103) {
                    int tileZ = z;
                    // Under a bridge (plane-1 bit 2), collision goes one level down. From plane 0
                    // that gives -1 and a null collision level, which addLocationToTile accepts;
                    // the loc is still drawn on plane z.
                    if((tileFlags[1][localX][localY] & 2) == 2) {
                        tileZ--;
                    }
                    SceneLevel mapScene = null;
                    if(tileZ >= 0) {
                        mapScene = mapScenes[tileZ];
                    }
                    addLocationToTile(orientation, scene, localX, localY, id, mapScene, -282, type, z);
                }
            } while (true);
        } while (true);
	}

	/**
	 * offsetX and offsetY only shift the procedural noise sampled for tiles that carry no explicit
	 * height.
	 */
	public final void decodeTerrain(SceneLevel mapScenes[], int offsetX, int baseY, int baseX, byte data[], int check, int offsetY) {
        // Tile (x, y) of the 64x64 block lands at (baseX + x, baseY + y). Bit 24 of the inner
        // clip flags is cleared first on all four planes.
        for(int z = 0; z < 4; z++) {
            for(int x = 0; x < 64; x++)
                for(int y = 0; y < 64; y++)
                    if(baseX + x > 0 && baseX + x < 103 && baseY + y > 0 && baseY + y < 103)
                        mapScenes[z].clipFlags[baseX + x][baseY + y] &= ~SceneLevel.UNLOADED;

        }
        Buffer buffer = new Buffer(-659, data);
        // Every tile is read in plane, x, y order to match the stream layout. Tiles landing
        // outside 0..103 are still consumed by decodeTileData but not stored.
        for(int z = 0; z < 4; z++) {
            for(int x = 0; x < 64; x++) {
                for(int y = 0; y < 64; y++) {
                    decodeTileData(offsetY, baseY + y, 0, buffer, offsetX, -18717, baseX + x, z);
                }
            }
        }

        if(check != 5) {
            for(int i = 1; i > 0; i++);
        }
	}

	// Cosine interpolation between start and end, t running from 0 to size.
	private static final int interpolate(int start, int end, int t, int size) {
		// Shift binds looser than minus, so weight is (0x10000 - cosine) / 2 in 16.16 fixed point.
		// The table index is t * 1024 / size, so t 1 of 4 reads index 256.
		int weight = 0x10000 - Rasterizer.COSINE_TABLE[(t * 1024) / size] >> 1;
		// Weighted sum of the two ends in 16.16 fixed point, with each product shifted down by 16
		// separately.
		return (start * (0x10000 - weight) >> 16) + (end * weight >> 16);
	}

	/**
	 * Converts the decoded grids into scene content. It marks blocked tiles, shades vertices,
	 * blends underlay colours and emits one tile per coloured interior tile. It then sets tile
	 * levels and bridges and builds culling areas. It must follow terrain and loc decoding,
	 * because walls and models feed shadowLevels and visibilityFlags.
	 */
	public final void generateTiles(SceneBuilder scene, SceneLevel mapScenes[], int check) {
	    if(check != 0)
            readyCheck = 129;
        // Tiles with flag bit 1 become blocked in collision, one level lower under a bridge; a
        // bridged plane-0 tile gives -1 and is skipped.
        for(int z = 0; z < 4; z++)
            for(int x = 0; x < 104; x++)
                for(int y = 0; y < 104; y++)
                    if((tileFlags[z][x][y] & 1) == 1) {
                        int tileZ = z;
                        if((tileFlags[1][x][y] & 2) == 2)
                            tileZ--;
                        if(tileZ >= 0)
                            mapScenes[tileZ].markBlocked(y, -704, x);
                    }

        // Applies a random step of -2..2 to the shared hue offset and then clamps it; the offset
        // persists across calls and instances.
        hueOffset += (int) (Math.random() * 5D) - 2;
        if(hueOffset < -8)
            hueOffset = -8;
        if(hueOffset > 8)
            hueOffset = 8;
        lightnessOffset += (int) (Math.random() * 5D) - 2;
        if(lightnessOffset < -16)
            lightnessOffset = -16;
        if(lightnessOffset > 16)
            lightnessOffset = 16;
        for(int plane = 0; plane < 4; plane++) {
            byte shadows[][] = shadowLevels[plane];
            // Fixed light direction (-50, -10, -50). Its length sqrt(5100) truncates to 71, so
            // lightDirStrength is 768 * 71 >> 8 = 213.
            int ambient = 96;
            int lightValue = 768;
            int lightX = -50;
            int lightY = -10;
            int lightZ = -50;
            int lightLength = (int) Math.sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ);
            int lightDirStrength = lightValue * lightLength >> 8;
            for(int y = 1; y < regionSizeY - 1; y++) {
                for(int x = 1; x < regionSizeX - 1; x++) {
                    // Height differences across neighbouring vertices give the slope. The
                    // unnormalised normal is (sx, 256, sz) with length len.
                    int sx = tileHeights[plane][x + 1][y] - tileHeights[plane][x - 1][y];
                    int sz = tileHeights[plane][x][y + 1] - tileHeights[plane][x][y - 1];
                    int len = (int) Math.sqrt(sx * sx + 0x10000 + sz * sz);
                    // On flat ground sx = sz = 0 and len is 256. The dot term becomes -10 * 256 /
                    // 213 = -12, so shade is 96 - 12 = 84.
                    int shade = ambient + (lightX * ((sx << 8) / len) + lightY * (0x10000 / len) + lightZ * ((sz << 8) / len))
                            / lightDirStrength;
                    // Blurs shadowLevels with weights 1/2 centre, 1/4 west and south, and 1/8 east
                    // and north. A lone wall value of 50 at the centre therefore takes 25 off the
                    // shade.
                    int shadow = (shadows[x - 1][y] >> 2) + (shadows[x + 1][y] >> 3) + (shadows[x][y - 1] >> 2) + (shadows[x][y + 1] >> 3)
                            + (shadows[x][y] >> 1);
                    // Interior vertices only; the later tile loop reads the zero border for its
                    // outermost corners.
                    vertexShade[x][y] = shade - shadow;
                }
            }
            // The column window restarts from empty for each plane.
            for(int k = 0; k < regionSizeY; k++) {
                hueSums[k] = 0;
                saturationSums[k] = 0;
                lightnessSums[k] = 0;
                weightSums[k] = 0;
                countSums[k] = 0;
            }
            // Blend underlay colours over a sliding 11x11 window.
            for(int x = -5; x < regionSizeX + 5; x++) {
                // Adding column x + 5 and removing column x - 5 leaves each row sum covering
                // columns x - 4 through x + 5 after this step.
                for(int y = 0; y < regionSizeY; y++) {
                    int addX = x + 5;
                    if(addX >= 0 && addX < regionSizeX) {
                        int addId = underlayIds[plane][addX][y] & 0xff;
                        if(addId > 0) {
                            // Underlay ids also index OverlayType.cache. blendHue and hueWeight
                            // feed the weighted hue average, while saturation and lightness feed
                            // plain averages.
                            OverlayType addedType = OverlayType.cache[addId - 1];
                            hueSums[y] += addedType.blendHue;
                            saturationSums[y] += addedType.saturation;
                            lightnessSums[y] += addedType.lightness;
                            weightSums[y] += addedType.hueWeight;
                            countSums[y]++;
                        }
                    }
                    int removeX = x - 5;
                    if(removeX >= 0 && removeX < regionSizeX) {
                        int removeId = underlayIds[plane][removeX][y] & 0xff;
                        if(removeId > 0) {
                            OverlayType removedType = OverlayType.cache[removeId - 1];
                            hueSums[y] -= removedType.blendHue;
                            saturationSums[y] -= removedType.saturation;
                            lightnessSums[y] -= removedType.lightness;
                            weightSums[y] -= removedType.hueWeight;
                            countSums[y]--;
                        }
                    }
                }

                // Tiles are emitted only for interior columns 1..regionSizeX - 2, whose corner
                // reads stay inside the grids.
                if(x >= 1 && x < regionSizeX - 1) {
                    int hueSum = 0;
                    int saturationSum = 0;
                    int lightnessSum = 0;
                    int weightSum = 0;
                    int countSum = 0;
                    // Slides the same way along y over the row sums, so after each step the window
                    // spans rows y - 4 through y + 5. Combined with the column window, each tile
                    // sees a 10 by 10 block of underlays.
                    for(int y = -5; y < regionSizeY + 5; y++) {
                        int addY = y + 5;
                        if(addY >= 0 && addY < regionSizeY) {
                            hueSum += hueSums[addY];
                            saturationSum += saturationSums[addY];
                            lightnessSum += lightnessSums[addY];
                            weightSum += weightSums[addY];
                            countSum += countSums[addY];
                        }
                        int removeY = y - 5;
                        if(removeY >= 0 && removeY < regionSizeY) {
                            hueSum -= hueSums[removeY];
                            saturationSum -= saturationSums[removeY];
                            lightnessSum -= lightnessSums[removeY];
                            weightSum -= weightSums[removeY];
                            countSum -= countSums[removeY];
                        }
                        // && binds tighter than ||. A tile is built when not in low memory, when
                        // its plane-0 bit 2 is set, or when its 0x10 bit is clear and its level
                        // equals targetPlane.
                        if(y >= 1 && y < regionSizeY - 1 && (!lowMemory || (tileFlags[0][x][y] & 2) != 0 || (tileFlags[plane][x][y] & 0x10) == 0
                                && getTilePlane(false, plane, x, y) == targetPlane)) {
                            if(plane < lowestPlane)
                                lowestPlane = plane;
                            int underlay = underlayIds[plane][x][y] & 0xff;
                            int overlay = overlayIds[plane][x][y] & 0xff;
                            // Tiles with neither an underlay nor an overlay produce nothing.
                            if(underlay > 0 || overlay > 0) {
                                // Corner heights and lights are ordered south-west, south-east,
                                // north-east, north-west.
                                int tileSouthWest = tileHeights[plane][x][y];
                                int tileSouthEast = tileHeights[plane][x + 1][y];
                                int tileNorthEast = tileHeights[plane][x + 1][y + 1];
                                int tileNorthWest = tileHeights[plane][x][y + 1];
                                int lightSouthWest = vertexShade[x][y];
                                int lightSouthEast = vertexShade[x + 1][y];
                                int lightNorthEast = vertexShade[x + 1][y + 1];
                                int lightNorthWest = vertexShade[x][y + 1];
                                // -1 marks no underlay, so scaleColor returns its constant instead
                                // of a colour.
                                int underlayHsl = -1;
                                int shadowHsl = -1;
                                if(underlay > 0) {
                                    // Hue is averaged over the hueWeight sum; saturation and
                                    // lightness are averaged over the count. underlay > 0 puts
                                    // this tile's own entry in the window, so countSum is at least
                                    // 1.
                                    int h = hueSum * 256 / weightSum;
                                    int s = saturationSum / countSum;
                                    int l = lightnessSum / countSum;
                                    // Base underlay colour before lighting; addTile later receives
                                    // it scaled by each corner's own light.
                                    underlayHsl = packHsl(h, s, l);
                                    // The shadow colour shifts hue by hueOffset with wrap-around,
                                    // so (250 + 8) & 0xff = 2. Lightness is shifted by
                                    // lightnessOffset and clamped to 0..255.
                                    h = h + hueOffset & 0xff;
                                    l += lightnessOffset;
                                    if(l < 0)
                                        l = 0;
                                    else if(l > 255)
                                        l = 255;
                                    shadowHsl = packHsl(h, s, l);
                                }
                                // On planes above 0, a tile stays flat unless it lacks an underlay
                                // yet has a nonzero shape, or has an overlay whose hideUnderlay is
                                // false. Flat tiles whose four corners share one height get 0x924,
                                // the floor culling bit at every lod.
                                if(plane > 0) {
                                    boolean flat = true;
                                    if(underlay == 0 && tileShapes[plane][x][y] != 0)
                                        flat = false;
                                    if(overlay > 0 && !OverlayType.cache[overlay - 1].hideUnderlay)
                                        flat = false;
                                    if(flat && tileSouthWest == tileSouthEast && tileSouthWest == tileNorthEast && tileSouthWest == tileNorthWest)
                                        visibilityFlags[plane][x][y] |= 0x924;
                                }
                                // Shadow colour is the shifted underlay HSL at brightness 96,
                                // converted to RGB, or 0 when there is no underlay.
                                int shadowColor = 0;
                                if(underlayHsl != -1)
                                    shadowColor = Rasterizer.HSL_TO_RGB[scaleColor(shadowHsl, 96)];
                                // Reaching here with overlay 0 implies underlay > 0, so
                                // underlayHsl is a real colour. Shape 0 and texture -1 mark a
                                // plain tile.
                                if(overlay == 0) {
                                    scene.addTile(plane, x, y, 0, 0, -1, tileSouthWest, tileSouthEast, tileNorthEast, tileNorthWest,
                                            scaleColor(underlayHsl, lightSouthWest), scaleColor(underlayHsl, lightSouthEast), scaleColor(underlayHsl, lightNorthEast),
                                            scaleColor(underlayHsl, lightNorthWest), 0, 0, 0, 0, shadowColor, 0);
                                } else {
                                    // The stored shape is shifted up by one because addTile's
                                    // shape 0 is reserved for plain tiles.
                                    int shape = tileShapes[plane][x][y] + 1;
                                    byte orientation = tileRotations[plane][x][y];
                                    OverlayType overlayType = OverlayType.cache[overlay - 1];
                                    int textureId = overlayType.textureId;
                                    int overlayHsl;
                                    int overlayRgb;
                                    // Textured overlay: the RGB comes from the texture, and
                                    // overlayHsl -1 makes each corner's overlay colour the
                                    // inverted light.
                                    if(textureId >= 0) {
                                        overlayRgb = Rasterizer.getTextureColor(0, textureId);
                                        overlayHsl = -1;
                                    } else if(overlayType.rgbOverride == 0xff00ff) {
                                        overlayRgb = 0;
                                        overlayHsl = -2;
                                        textureId = -1;
                                    } else {
                                        // Plain colour overlay: corners use the packed hue,
                                        // saturation and lightness, while the RGB comes from
                                        // packedHsl at brightness 96.
                                        overlayHsl = packHsl(overlayType.hue, overlayType.saturation, overlayType.lightness);
                                        overlayRgb = Rasterizer.HSL_TO_RGB[scaleColorWithInvert(overlayType.packedHsl, 96)];
                                    }
                                    scene.addTile(plane, x, y, shape, orientation, textureId, tileSouthWest, tileSouthEast, tileNorthEast,
                                            tileNorthWest, scaleColor(underlayHsl, lightSouthWest), scaleColor(underlayHsl, lightSouthEast),
                                            scaleColor(underlayHsl, lightNorthEast), scaleColor(underlayHsl, lightNorthWest),
                                            scaleColorWithInvert(overlayHsl, lightSouthWest), scaleColorWithInvert(overlayHsl, lightSouthEast),
                                            scaleColorWithInvert(overlayHsl, lightNorthEast), scaleColorWithInvert(overlayHsl, lightNorthWest),
                                            shadowColor, overlayRgb);
                                }
                            }
                        }
                    }
                }
            }

            // Records each interior tile's effective level from getTilePlane.
            for(int y = 1; y < regionSizeY - 1; y++) {
                for(int x = 1; x < regionSizeX - 1; x++)
                    scene.setTileLevel(plane, x, y, getTilePlane(false, plane, x, y));

            }
        }
        scene.setLighting(64, -10, -50, -50, (byte) 11, 768);
        // Every tile with plane-1 bit 2 set is registered as a bridge.
        for(int x = 0; x < regionSizeX; x++) {
            for(int y = 0; y < regionSizeY; y++)
                if((tileFlags[1][x][y] & 2) == 2) {
                    scene.setBridge(6, x, y);
                }
        }

        // Merge runs of flagged tiles into culling areas, one flag set per level of detail.
        int northFlag = 1;
        int eastFlag = 2;
        int southFlag = 4;
        // The bits move up three places per lod: lod 1 uses 8, 16 and 32, and lod 3 uses 512, 1024
        // and 2048.
        for(int lod = 0; lod < 4; lod++) {
            if(lod > 0) {
                northFlag <<= 3;
                eastFlag <<= 3;
                southFlag <<= 3;
            }
            // Runs start on planes 0..lod and may grow down to plane 0 and up to plane lod.
            for(int startPlane = 0; startPlane <= lod; startPlane++) {
                // The bounds are inclusive because visibilityFlags has one extra row and column of
                // vertices.
                for(int y = 0; y <= regionSizeY; y++) {
                    for(int x = 0; x <= regionSizeX; x++) {
                        // The first bit marks an edge at constant x, so the run grows along y at
                        // this x.
                        if((visibilityFlags[startPlane][x][y] & northFlag) != 0) {
                            int minY = y;
                            int maxY = y;
                            int minZ = startPlane;
                            int maxZ = startPlane;
                            for(; minY > 0 && (visibilityFlags[startPlane][x][minY - 1] & northFlag) != 0; minY--)
                                ;
                            for(; maxY < regionSizeY && (visibilityFlags[startPlane][x][maxY + 1] & northFlag) != 0; maxY++)
                                ;
                            // Grows the run downwards while the plane below has the bit on every
                            // vertex of the run.
                            extendDown:
                            for(; minZ > 0; minZ--) {
                                for(int yy = minY; yy <= maxY; yy++) {
                                    if((visibilityFlags[minZ - 1][x][yy] & northFlag) == 0)
                                        break extendDown;
                                }

                            }

                            // Grows the run upwards, up to plane lod, while the plane above has
                            // the bit on every vertex.
                            extendUp:
                            for(; maxZ < lod; maxZ++) {
                                for(int yy = minY; yy <= maxY; yy++) {
                                    if((visibilityFlags[maxZ + 1][x][yy] & northFlag) == 0)
                                        break extendUp;
                                }

                            }

                            // Area counts planes times vertices, and at least 8 is needed, such as
                            // 2 planes by 4 or 1 plane by 8. Runs that are too small keep their
                            // bits and may be found again from another start.
                            int area = (maxZ + 1 - minZ) * (maxY - minY + 1);
                            if(area >= 8) {
                                // Heights grow more negative upwards. The top is therefore the
                                // highest plane's height raised by 240, and the bottom is the
                                // lowest plane's height.
                                int northY = tileHeights[maxZ][x][minY] - 240;
                                int southY = tileHeights[minZ][x][minY];
                                // Passes x * 128 twice with y bounds minY * 128 and (maxY + 1) *
                                // 128, as kind 1.
                                SceneBuilder.addCullingArea(-496, x * 128, 128 + maxY * 128, minY * 128, x * 128, northY, southY, 1, lod);
                                // Clearing the bit across the whole block stops later starts from
                                // reusing it.
                                for(int zz = minZ; zz <= maxZ; zz++) {
                                    for(int yy = minY; yy <= maxY; yy++)
                                        visibilityFlags[zz][x][yy] &= ~northFlag;

                                }

                            }
                        }
                        // The second bit marks an edge at constant y, so the run grows along x.
                        if((visibilityFlags[startPlane][x][y] & eastFlag) != 0) {
                            int minX = x;
                            int maxX = x;
                            int minZ = startPlane;
                            int maxZ = startPlane;
                            for(; minX > 0 && (visibilityFlags[startPlane][minX - 1][y] & eastFlag) != 0; minX--)
                                ;
                            // The x run mirrors the y run above. The result passes minX * 128 and
                            // (maxX + 1) * 128 with y * 128 twice, as kind 2.
                            for(; maxX < regionSizeX && (visibilityFlags[startPlane][maxX + 1][y] & eastFlag) != 0; maxX++)
                                ;
                            extendDown:
                            for(; minZ > 0; minZ--) {
                                for(int xx = minX; xx <= maxX; xx++) {
                                    if((visibilityFlags[minZ - 1][xx][y] & eastFlag) == 0)
                                        break extendDown;
                                }

                            }

                            extendUp:
                            for(; maxZ < lod; maxZ++) {
                                for(int xx = minX; xx <= maxX; xx++) {
                                    if((visibilityFlags[maxZ + 1][xx][y] & eastFlag) == 0)
                                        break extendUp;
                                }

                            }

                            int area = (maxZ + 1 - minZ) * (maxX - minX + 1);
                            if(area >= 8) {
                                int northY = tileHeights[maxZ][minX][y] - 240;
                                int southY = tileHeights[minZ][minX][y];
                                SceneBuilder.addCullingArea(-496, maxX * 128 + 128, y * 128, y * 128, minX * 128, northY, southY, 2, lod);
                                for(int zz = minZ; zz <= maxZ; zz++) {
                                    for(int xx = minX; xx <= maxX; xx++)
                                        visibilityFlags[zz][xx][y] &= ~eastFlag;

                                }

                            }
                        }
                        // The third bit marks flat floor. Its run first grows along y at this x
                        // and stays on the start plane.
                        if((visibilityFlags[startPlane][x][y] & southFlag) != 0) {
                            int minX = x;
                            int maxX = x;
                            int minY = y;
                            int maxY = y;
                            for(; minY > 0 && (visibilityFlags[startPlane][x][minY - 1] & southFlag) != 0; minY--)
                                ;
                            for(; maxY < regionSizeY && (visibilityFlags[startPlane][x][maxY + 1] & southFlag) != 0; maxY++)
                                ;
                            // Widens the strip westwards while every row of the next column
                            // carries the bit.
                            extendWest:
                            for(; minX > 0; minX--) {
                                for(int yy = minY; yy <= maxY; yy++) {
                                    if((visibilityFlags[startPlane][minX - 1][yy] & southFlag) == 0)
                                        break extendWest;
                                }

                            }

                            // Widens the strip eastwards in the same way.
                            extendEast:
                            for(; maxX < regionSizeX; maxX++) {
                                for(int yy = minY; yy <= maxY; yy++) {
                                    if((visibilityFlags[startPlane][maxX + 1][yy] & southFlag) == 0)
                                        break extendEast;
                                }

                            }

                            // At least 4 tiles are needed, such as 2 by 2. The area is a kind 4
                            // horizontal rectangle at the height of its south-west vertex.
                            if((maxX - minX + 1) * (maxY - minY + 1) >= 4) {
                                int height = tileHeights[startPlane][minX][minY];
                                SceneBuilder.addCullingArea(-496, maxX * 128 + 128, maxY * 128 + 128, minY * 128, minX * 128, height, height, 4, lod);
                                for(int xx = minX; xx <= maxX; xx++) {
                                    for(int yy = minY; yy <= maxY; yy++)
                                        visibilityFlags[startPlane][xx][yy] &= ~southFlag;

                                }

                            }
                        }
                    }

                }

            }

        }
    }
	
	/**
	 * Smooths computeNoise over a 3 by 3 neighbourhood with weights 1/16 per corner, 1/8 per side
	 * and 1/4 for the centre. Uniform noise of 128 gives 512 / 16 + 512 / 8 + 128 / 4 = 128.
	 */
	private static final int smoothedNoise(int x, int y) {
		int sum = computeNoise(x - 1, y - 1) + computeNoise(x + 1, y - 1) + computeNoise(x - 1, y + 1) + computeNoise(x + 1, y + 1);
		int sides = computeNoise(x - 1, y) + computeNoise(x + 1, y) + computeNoise(x, y - 1) + computeNoise(x, y + 1);
		int center = computeNoise(x, y);
		return sum / 16 + sides / 8 + center / 4;
	}

	/**
	 * Keeps the caller's heights and flags by reference and allocates the other grids. Tile grids
	 * are regionSizeX by regionSizeY, and vertex grids are one larger in each direction.
	 * lowestPlane is static, so constructing a builder resets it for every user.
	 */
	public RegionBuilder(boolean flag, int heights[][][], int sizeY, int sizeX, byte flags[][][]) {
        blockingFlag = false;
        lowestPlane = 99;
        regionSizeX = sizeX;
        regionSizeY = sizeY;
        tileHeights = heights;
        tileFlags = flags;
        underlayIds = new byte[4][regionSizeX][regionSizeY];
        if(flag)
            throw new NullPointerException();
        overlayIds = new byte[4][regionSizeX][regionSizeY];
        tileShapes = new byte[4][regionSizeX][regionSizeY];
        tileRotations = new byte[4][regionSizeX][regionSizeY];
        visibilityFlags = new int[4][regionSizeX + 1][regionSizeY + 1];
        shadowLevels = new byte[4][regionSizeX + 1][regionSizeY + 1];
        vertexShade = new int[regionSizeX + 1][regionSizeY + 1];
        hueSums = new int[regionSizeY];
        saturationSums = new int[regionSizeY];
        lightnessSums = new int[regionSizeY];
        weightSums = new int[regionSizeY];
        countSums = new int[regionSizeY];
    }
	
	/**
	 * Like decodeLocations, but keeps only locs inside the 8x8 chunk at (chunkX, chunkY) on
	 * chunkPlane. It rotates them by chunkRotation and places them at (offsetX, offsetY) on plane.
	 */
	public final void decodeLocPlacements(int chunkX, int chunkPlane, int plane, int chunkRotation, byte[] data, SceneLevel[] levels, int check, SceneBuilder scene, 
	        int offsetX, int chunkY, int offsetY) {
	    Buffer buffer = new Buffer(-659, data);
        int id = -1;
        if(check != 3) {
            for(int i = 1; i > 0; i++) {
                ;
            }
        }
        do {
            int offset = buffer.readSmallInt();
            if(offset == 0) {
                break;
            }
            id += offset;
            int position = 0;
            do {
                int deltaPosition = buffer.readSmallInt();
                if(deltaPosition == 0) {
                    break;
                }
                position += deltaPosition - 1;
                int localX = position & 0x3f;
                int localY = position >> 6 & 0x3f;
                int locPlane = position >> 12;
                int attributes = buffer.readUnsignedByte();
                int type = attributes >> 2;
                int rotation = attributes & 3;
                // Other locs are skipped; their attribute byte has already been read, so the
                // stream stays aligned.
                if(locPlane == chunkPlane && localY >= chunkY && localY < chunkY + 8 && localX >= chunkX && localX < chunkX + 8) {
                    LocType location = LocType.get(id);
                    // The rotation uses the loc's footprint and its own rotation, so a multi-tile
                    // loc's anchor lands on the correct corner after the chunk turns.
                    int translatedX = offsetX + RotationUtils.rotateLocX(rotation, true, chunkRotation, localX & 7, location.sizeY, location.sizeX, localY & 7);
                    int translatedY = offsetY + RotationUtils.rotateLocY(localY & 7, location.sizeY, location.sizeX, rotation, (byte) -18, localX & 7, chunkRotation);
                    if(translatedX > 0 && translatedY > 0 && translatedX < 103 && translatedY < 103) {
                        int levelIndex = plane;
                        // Bridge tiles move collision one level down; plane 0 under a bridge
                        // yields a null level.
                        if((tileFlags[1][translatedX][translatedY] & 2) == 2) {
                            levelIndex--;
                        }
                        SceneLevel level = null;
                        if(levelIndex >= 0) {
                            level = levels[levelIndex];
                        }
                        // + binds tighter than &, so the final orientation is (rotation +
                        // chunkRotation) & 3; for example 3 and 2 give 1.
                        addLocationToTile(rotation + chunkRotation & 3, scene, translatedX, translatedY, id, level, -282, type, plane);
                    }
                }
            } while (true);
        } while (true);
	}

	/**
	 * Reads one tile's opcodes. Opcodes 2..49 set the overlay and carry an extra byte, 50..81 set
	 * flags, and 82..255 set the underlay. Opcode 0 or 1 ends the tile after setting its height.
	 * Tiles outside 0..103 are read the same way but not stored.
	 */
	private final void decodeTileData(int offsetY, int localY, int rotation, Buffer buffer, int offsetX, int check, int localX, int plane) {
	    if(check != -18717) {
            return;
        }
		if(localX >= 0 && localX < 104 && localY >= 0 && localY < 104) {
            do {
                // Flags are reset before reading attributes, so a tile without a flag opcode ends
                // with 0, and only the last flag opcode counts.
                tileFlags[plane][localX][localY] = 0;
                do {
                    int opcode = buffer.readUnsignedByte();
                    if(opcode == 0) {
                        if(plane == 0) {
                            // computeTerrainHeight returns 10..60, so default plane 0 heights run
                            // from -80 to -480.
                            tileHeights[0][localX][localY] = -computeTerrainHeight(932731 + localX + offsetX, 556238 + localY + offsetY) * 8;
                        } else {
                            // Upper planes with no explicit height sit 240 above the plane below.
                            tileHeights[plane][localX][localY] = tileHeights[plane - 1][localX][localY] - 240;
                        }
                        return;
                    }
                    if(opcode == 1) {
                        // The explicit height byte is scaled by 8 and negated, so 30 gives -240 on
                        // plane 0, or 240 above the plane below elsewhere. A byte of 1 counts as
                        // 0.
                        int height = buffer.readUnsignedByte();
                        if(height == 1) {
                            height = 0;
                        }
                        if(plane == 0) {
                            tileHeights[0][localX][localY] = -height * 8;
                            return;
                        }
                        tileHeights[plane][localX][localY] = tileHeights[plane - 1][localX][localY] - height * 8;
                        return;
                    }
                    // Overlay opcodes encode shape and rotation: opcode 7 gives shape (7 - 2) / 4
                    // = 1 and rotation (5 + rotation) & 3.
                    if(opcode <= 49) {
                        overlayIds[plane][localX][localY] = buffer.readByte();
                        tileShapes[plane][localX][localY] = (byte) ((opcode - 2) / 4);
                        tileRotations[plane][localX][localY] = (byte) (opcode - 2 + rotation & 3);
                    } else if(opcode <= 81) {
                        // Flag byte 1..32 from opcodes 50..81.
                        tileFlags[plane][localX][localY] = (byte) (opcode - 49);
                    } else {
                        // Underlay 1..174 from opcodes 82..255.
                        underlayIds[plane][localX][localY] = (byte) (opcode - 81);
                    }
                } while (true);
            } while (true);
		} else {
            // Mirrors the byte layout exactly: opcode 1 and overlay opcodes each carry one more
            // byte and the rest carry none. This lets the next tile start on the correct byte.
            do {
                int opcode = buffer.readUnsignedByte();
                if(opcode == 0)
                    break;
                if(opcode == 1) {
                    buffer.readUnsignedByte();
                    break;
                }
                if(opcode <= 49)
                    buffer.readUnsignedByte();
            } while (true);
            return;
        }
	}

	/**
	 * Integer hash of a lattice point. x + 57y is mixed by a shift-xor and a cubic polynomial with
	 * wrapping int arithmetic, then masked non-negative. The result is bits 19..26, a value in
	 * 0..255.
	 */
	private static final int computeNoise(int x, int y) {
		int noise = x + y * 57;
		noise = noise << 13 ^ noise;
		int rand = noise * (noise * noise * 15731 + 789221) + 1376312589 & 0x7fffffff;
		rand >>= 19;
		return rand & 0xff;
	}

	private static final int interpolatedNoise(int x, int y, int scale) {
		int intX = x / scale;
		// scale must be a power of two for the mask to give the remainder; the callers use 4, 2
		// and 1. x 13 at scale 4 gives cell 3 and fraction 1. Division truncates toward zero, so
		// the two agree only for non-negative coordinates; computeTerrainHeight adds large positive
		// offsets.
		int fracX = x & scale - 1;
		int intY = y / scale;
		int fracY = y & scale - 1;
		// Takes smoothed noise at the four surrounding lattice points, blends along x on both
		// rows, then blends the two results along y.
		int v1 = smoothedNoise(intX, intY);
		int v2 = smoothedNoise(intX + 1, intY);
		int v3 = smoothedNoise(intX, intY + 1);
		int v4 = smoothedNoise(intX + 1, intY + 1);
		int i1 = interpolate(v1, v2, fracX, scale);
		int i2 = interpolate(v3, v4, fracX, scale);
		return interpolate(i1, i2, fracY, scale);
	}

	/**
	 * Static placement against an explicit height array and level. Unlike addLocationToTile, it
	 * applies no low-memory filter and writes no shadows or visibility bits.
	 */
	public static final void addLocation(SceneBuilder scene, int level, int id, int localY, int localX, int heights[][][], int check, 
            int plane, int rotation, SceneLevel mapScene, int type) {
		int southHeight = heights[plane][localX][localY];
		int southeastHeight = heights[plane][localX + 1][localY];
		int checkQuotient = 87 / check;
		int northeastHeight = heights[plane][localX + 1][localY + 1];
		int northwestHeight = heights[plane][localX][localY + 1];
		// Average of the four corner heights, shifted down by 2.
		int height = southHeight + southeastHeight + northeastHeight + northwestHeight >> 2;
		LocType locType = LocType.get(id);
		// The key packs x in bits 0-6, y in bits 7-13 and the id from bit 14, plus 0x40000000; x
		// 10, y 20, id 3 gives 10 + 2560 + 49152 + 0x40000000. Non-solid locs add 0x80000000,
		// which sets the sign bit.
		int info = localX + (localY << 7) + (id << 14) + 0x40000000;
		if(!locType.solid)
			info += 0x80000000;
		// The data byte holds the rotation in its top two bits and the type below: rotation 2 with
		// type 10 is 138, stored as -118.
		byte data = (byte) ((rotation << 6) + type);
		if(type == 22) {
			Renderable renderable = null;
			// Locs with a model id or a model list get an AnimatedLoc; all others use a static
			// model from getModel.
			if((locType.modelId != -1) || (locType.modelIds != null)) {
				renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, rotation, southHeight, 22, true, southeastHeight, northeastHeight,
						id);
			} else {
				renderable = locType.getModel(22, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
			}

			scene.addGroundDecoration(height, level, info, data, (byte) 6, renderable, localX, localY);
			// mapScene is used without a null check whenever the loc has collision (and, for type
			// 22, solid).
			if(locType.hasCollision && locType.solid) {
				mapScene.markBlocked(localY, -704, localX);
			}
			return;
		} else if((type != 10) && (type != 11)) {
			// Types 12 and up are placed as 1 by 1 scene objects.
			if(type >= 12) {
				Renderable renderable = null;
				if((locType.modelId != -1) || (locType.modelIds != null)) {
					renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, rotation, southHeight, type, true, southeastHeight, northeastHeight,
							id);
				} else {
					renderable = locType.getModel(type, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
				}

				scene.addSceneObject(localX, level, 778, info, 0, localY, 1, height, renderable, 1, data);
				if(locType.hasCollision) {
					mapScene.addObject(localY, rotation, locType.sizeY, localX, (byte) 116, locType.sizeX, locType.impenetrable);
				}
				return;
			}
			// Type 0 is a straight wall on the edge selected by WALL_SIDE_FLAGS[rotation].
			if(type == 0) {
				Renderable renderable = null;
				if((locType.modelId != -1) || (locType.modelIds != null)) {
					renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, rotation, southHeight, 0, true, southeastHeight, northeastHeight,
							id);
				} else {
					renderable = locType.getModel(0, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
				}

				scene.addWall(null, (byte) 2, info, 0, height, data, level, renderable, WALL_SIDE_FLAGS[rotation], localX, localY);
				if(locType.hasCollision) {
					mapScene.addWall(rotation, localX, type, localY, locType.impenetrable, (byte) -70);
				}
				return;
			}
			// Types 1 and 3 are corner pieces that use WALL_CORNER_FLAGS.
			if(type == 1) {
				Renderable renderable = null;
				if((locType.modelId != -1) || (locType.modelIds != null)) {
					renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, rotation, southHeight, 1, true, southeastHeight, northeastHeight,
							id);
				} else {
					renderable = locType.getModel(1, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
				}

				scene.addWall(null, (byte) 2, info, 0, height, data, level, renderable, WALL_CORNER_FLAGS[rotation], localX, localY);
				if(locType.hasCollision) {
					mapScene.addWall(rotation, localX, type, localY, locType.impenetrable, (byte) -70);
				}
				return;
			}
			// Type 2 builds two walls. The primary uses model rotation 4 + rotation on side
			// rotation, and the secondary sits on the next side, (rotation + 1) & 3, so rotation 3
			// pairs with 0.
			if(type == 2) {
				int rot = rotation + 1 & 3;
				Renderable primary = null;
				Renderable secondary = null;
				if((locType.modelId != -1) || (locType.modelIds != null)) {
					primary = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, 4 + rotation, southHeight, 2, true, southeastHeight, northeastHeight,
							id);
					secondary = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, rot, southHeight, 2, true, southeastHeight, northeastHeight,
							id);
				} else {
					primary = locType.getModel(2, 4 + rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
					secondary = locType.getModel(2, rot, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
				}

				scene.addWall(secondary, (byte) 2, info, WALL_SIDE_FLAGS[rot], height, data, level,
						primary, WALL_SIDE_FLAGS[rotation], localX, localY);
				if(locType.hasCollision) {
					mapScene.addWall(rotation, localX, type, localY, locType.impenetrable, (byte) -70);
				}
				return;
			}
			if(type == 3) {
				Renderable renderable = null;
				if((locType.modelId != -1) || (locType.modelIds != null)) {
					renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, rotation, southHeight, 3, true, southeastHeight, northeastHeight,
							id);
				} else {
					renderable = locType.getModel(3, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
				}

				scene.addWall(null, (byte) 2, info, 0, height, data, level, renderable, WALL_CORNER_FLAGS[rotation], localX, localY);
				if(locType.hasCollision) {
					mapScene.addWall(rotation, localX, type, localY, locType.impenetrable, (byte) -70);
				}
				return;
			}
			// Type 9 is placed as a 1 by 1 scene object.
			if(type == 9) {
				Renderable renderable = null;
				if((locType.modelId != -1) || (locType.modelIds != null)) {
					renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, rotation, southHeight, type, true, southeastHeight, northeastHeight,
							id);
				} else {
					renderable = locType.getModel(type, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
				}

				scene.addSceneObject(localX, level, 778, info, 0, localY, 1, height, renderable, 1, data);
				if(locType.hasCollision) {
					mapScene.addObject(localY, rotation, locType.sizeY, localX, (byte) 116, locType.sizeX, locType.impenetrable);
				}
				return;
			}
			// For rotatable locs the corner heights turn with the loc, because the decorations
			// below always request model rotation 0. Rotation 1 shifts each corner one place,
			// rotation 2 swaps opposite corners, and rotation 3 shifts the other way.
			if(locType.rotatable) {
				if(rotation == 1) {
					int temp = northwestHeight;
					northwestHeight = northeastHeight;
					northeastHeight = southeastHeight;
					southeastHeight = southHeight;
					southHeight = temp;
				} else if(rotation == 2) {
					int temp = northwestHeight;
					northwestHeight = southeastHeight;
					southeastHeight = temp;
					temp = northeastHeight;
					northeastHeight = southHeight;
					southHeight = temp;
				} else if(rotation == 3) {
					int temp = northwestHeight;
					northwestHeight = southHeight;
					southHeight = southeastHeight;
					southeastHeight = northeastHeight;
					northeastHeight = temp;
				}

			}
			// All wall decorations use model type 4 at rotation 0, so the facing is passed
			// separately. Types 4 and 5 pass WALL_SIDE_FLAGS[rotation] and rotation * 512; types 6, 7
			// and 8 pass 256, 512 or 768 with the raw rotation.
			if(type == 4) {
				Renderable renderable = null;
				if((locType.modelId != -1) || (locType.modelIds != null)) {
					renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, 0, southHeight, 4, true, southeastHeight, northeastHeight, id);
				} else {
					renderable = locType.getModel(4, 0, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
				}

				scene.addWallDecoration(info, level, height, 0, WALL_SIDE_FLAGS[rotation], 8, rotation * 512, data, 0, localY, localX,
						renderable);
				return;
			}
			// Type 5 is pushed out by the existing wall's contourSize, or by 16 when there is no
			// wall. The wall's id is recovered from its key with >> 14 & 0x7fff, and rotation 1
			// with 16 gives an offset of (0, -16).
			if(type == 5) {
				int displacement = 16;
				int wallKey = scene.getWallKey(level, localX, localY);
				if(wallKey > 0) {
					displacement = LocType.get(wallKey >> 14 & 0x7fff).contourSize;
				}
				Renderable renderable = null;
				if((locType.modelId != -1) || (locType.modelIds != null)) {
					renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, 0, southHeight, 4, true, southeastHeight, northeastHeight, id);
				} else {
					renderable = locType.getModel(4, 0, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
				}

				scene.addWallDecoration(info, level, height, ROTATION_DX[rotation] * displacement, WALL_SIDE_FLAGS[rotation], 8, rotation * 512, data,
						ROTATION_DY[rotation] * displacement, localY, localX, renderable);
				return;
			}
			if(type == 6) {
				Renderable renderable = null;
				if((locType.modelId != -1) || (locType.modelIds != null)) {
					renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, 0, southHeight, 4, true, southeastHeight, northeastHeight, id);
				} else {
					renderable = locType.getModel(4, 0, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
				}

				scene.addWallDecoration(info, level, height, 0, 256, 8, rotation, data, 0, localY, localX, renderable);
				return;
			}
			if(type == 7) {
				Renderable renderable = null;
				if((locType.modelId != -1) || (locType.modelIds != null)) {
					renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, 0, southHeight, 4, true, southeastHeight, northeastHeight, id);
				} else {
					renderable = locType.getModel(4, 0, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
				}

				scene.addWallDecoration(info, level, height, 0, 512, 8, rotation, data, 0, localY, localX, renderable);
				return;
			}
			if(type == 8) {
				Renderable renderable = null;
				if((locType.modelId != -1) || (locType.modelIds != null)) {
					renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, 0, southHeight, 4, true, southeastHeight, northeastHeight, id);
				} else {
					renderable = locType.getModel(4, 0, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
				}

				scene.addWallDecoration(info, level, height, 0, 768, 8, rotation, data, 0, localY, localX, renderable);
			}
			return;
		} else {
			Renderable renderable = null;
			if((locType.modelId != -1) || (locType.modelIds != null)) {
				renderable = new AnimatedLoc(northwestHeight, (byte) 8, locType.modelId, rotation, southHeight, 10, true, southeastHeight, northeastHeight,
						id);
			} else {
				renderable = locType.getModel(10, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
			}

			if(renderable != null) {
				int orientation = 0;
				if(type == 11) {
					orientation += 256;
				}
				int sizeX;
				int sizeY;
				// Odd rotations swap the footprint, so a 2 by 3 loc at rotation 1 occupies 3 by 2.
				if((rotation == 1) || (rotation == 3)) {
					sizeX = locType.sizeY;
					sizeY = locType.sizeX;
				} else {
					sizeX = locType.sizeX;
					sizeY = locType.sizeY;
				}
				scene.addSceneObject(localX, level, 778, info, orientation, localY, sizeY, height, renderable, sizeX, data);
			}
			// Collision is added even when no model was produced.
			if(locType.hasCollision) {
				mapScene.addObject(localY, rotation, locType.sizeY, localX, (byte) 116, locType.sizeX, locType.impenetrable);
			}
			return;
		}
	}

	/**
	 * Reports whether a loc's model is ready. It first folds type 11 into 10 and types 5..8 into
	 * 4, the same model types the placement methods request.
	 */
	public static final boolean checkLocModel(int check, int id, int type) {
		if(check < 7 || check > 7) {
            throw new NullPointerException();
        }

		LocType locType = LocType.get(id);
		if(type == 11) {
			type = 10;
		}
		if(type >= 5 && type <= 8) {
			type = 4;
		}
		return locType.isModelReady(type, (byte) -26);
	}

	/**
	 * Returns false if any loc that would be placed is not ready. For each id, only the first
	 * position inside 1..102 that passes the low-memory test is checked. Later positions for that
	 * id just have their bytes read, and an empty stream returns true.
	 */
	public static final boolean checkLocsReady(int offsetY, byte data[], int offsetX, boolean flag) {
	    boolean ready = true;
	    if(flag) {
            tmpStamp = -358;
        }
        Buffer buffer = new Buffer(-659, data);
        int id = -1;
        do {
            int offset = buffer.readSmallInt();
            if(offset == 0)
                break;
            id += offset;
            int position = 0;
            boolean hasPosition = false;
            do {
                if(hasPosition) {
                    int deltaPosition = buffer.readSmallInt();
                    if(deltaPosition == 0)
                        break;
                    buffer.readUnsignedByte();
                } else {
                    int deltaPosition = buffer.readSmallInt();
                    if(deltaPosition == 0)
                        break;
                    position += deltaPosition - 1;
                    int localX = position & 0x3f;
                    int localY = position >> 6 & 0x3f;
                    int type = buffer.readUnsignedByte() >> 2;
                    int areaY = localY + offsetY;
                    int areaX = localX + offsetX;
                    if(areaY > 0 && areaX > 0 && areaY < 103 && areaX < 103) {
                        LocType location = LocType.get(id);
                        // Mirrors addLocationToTile: in low memory, type 22 ground decorations
                        // count only when solid or interactable.
                        if(type != 22 || !lowMemory || location.solid || location.interactable) {
                            ready &= location.isReady(readyCheck);
                            hasPosition = true;
                        }
                    }
                }
            } while (true);
        } while (true);
        return ready;
	}

	/**
	 * Sums three noise octaves, each centred on 128: full weight at scale 4, half at scale 2 and a
	 * quarter at scale 1. The total is scaled by 0.3, offset by 35 and clamped to 10..60, so noise
	 * of 128 everywhere gives 35.
	 */
	private static final int computeTerrainHeight(int x, int y) {
		int noiseValue = interpolatedNoise(x + 45365, y + 91923, 4) - 128 + (interpolatedNoise(x + 10294, y + 37821, 2) - 128 >> 1)
				+ (interpolatedNoise(x, y, 1) - 128 >> 2);
		noiseValue = (int) (noiseValue * 0.3D) + 35;
		if(noiseValue < 10)
			noiseValue = 10;
		else
		if(noiseValue > 60)
			noiseValue = 60;
		return noiseValue;
	}

	/**
	 * Effective level of a tile. Flag 8 forces 0; otherwise a plane above 0 whose plane-1 bit 2 is
	 * set drops by one, so plane 2 on a bridge gives 1.
	 */
	public int getTilePlane(boolean flag, int plane, int x, int y) {
	    if(flag) {
            for(int i = 1; i > 0; i++);
        }
		if((tileFlags[plane][x][y] & 8) != 0)
			return 0;
		if(plane > 0 && (tileFlags[1][x][y] & 2) != 0)
			return plane - 1;
		else
			return plane;
	}

	/**
	 * Same lightness scaling as scaleColorWithInvert, except that -1 yields the constant 0xBC614E.
	 * Underlay corners of overlay-only tiles take this path.
	 */
	private static final int scaleColor(int color, int brightness) {
        if(color == -1)
            return 0xbc614e;
        brightness = brightness * (color & 0x7f) / 128;

        if(brightness < 2)
            brightness = 2;
        else
        if(brightness > 126)
            brightness = 126;

        return (color & 0xff80) + brightness;
    }

	/**
	 * Instance placement used by the decoders. It applies the low-memory filter and updates
	 * lowestPlane. It also records the shadows and visibility bits that generateTiles later reads.
	 * mapScene may be null and is checked before any collision is added.
	 */
	private final void addLocationToTile(int rotation, SceneBuilder scene, int x, int y, int id, SceneLevel mapScene, int check, int type, int plane) {
		// Same tile filter as generateTiles, so locs are kept only on tiles that will be drawn.
		if(lowMemory && (tileFlags[0][x][y] & 2) == 0) {
            if((tileFlags[plane][x][y] & 0x10) != 0) {
                return;
            }
            if(getTilePlane(false, plane, x, y) != targetPlane) {
                return;
            }
        }

		if(plane < lowestPlane) {
			lowestPlane = plane;
		}
		int southHeight = tileHeights[plane][x][y];
		int southeastHeight = tileHeights[plane][x + 1][y];
		int northeastHeight = tileHeights[plane][x + 1][y + 1];
		int northwestHeight = tileHeights[plane][x][y + 1];
		int height = southHeight + southeastHeight + northeastHeight + northwestHeight >> 2;
		// Key and data byte are packed as in addLocation.
		LocType location = LocType.get(id);
		int info = x + (y << 7) + (id << 14) + 0x40000000;
		if(check >= 0) {
			tmpStamp = 455;
		}
		if(!location.solid) {
			info += 0x80000000;
		}
		byte data = (byte) ((rotation << 6) + type);
		Renderable renderable = null;
		if(type == 22) {
			// In low memory, ground decorations appear only if solid or interactable.
			if(!lowMemory || location.solid || location.interactable) {
				if(location.modelId == -1 && location.modelIds == null) {
                    renderable = location.getModel(22, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, rotation, southHeight, 22, true, southeastHeight, northeastHeight, id);
                }
                scene.addGroundDecoration(height, plane, info, data, (byte) 6, renderable, x, y);
                if(location.hasCollision && location.solid && mapScene != null) {
                    mapScene.markBlocked(y, -704, x);
                }
            }
			return;
		}
		if(type == 10 || type == 11) {
            if(location.modelId == -1 && location.modelIds == null) {
                renderable = location.getModel(10, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
            } else {
                renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, rotation, southHeight, 10, true, southeastHeight, northeastHeight, id);
            }
            if(renderable != null) {
                int orientation = 0;
                if(type == 11) {
                    orientation += 256;
                }
                int sizeX;
                int sizeY;
                if(rotation == 1 || rotation == 3) {
                    sizeX = location.sizeY;
                    sizeY = location.sizeX;
                } else {
                    sizeX = location.sizeX;
                    sizeY = location.sizeY;
                }
                // Shadows are cast only when the scene accepted the object and the loc casts
                // shade.
                if(scene.addSceneObject(x, plane, 778, info, orientation, y, sizeY, height, renderable, sizeX, data)
                        && location.castsShade) {
                    Model model;
                    // When the renderable is not itself a Model, the static model is fetched to
                    // read its height.
                    if(renderable instanceof Model) {
                        model = (Model) renderable;
                    } else {
                        model = location.getModel(10, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                    }
                    if(model != null) {
                        // Darken the covered tiles according to the model's height, capped at 30.
                        for(int dx = 0; dx <= sizeX; dx++) {
                            for(int dy = 0; dy <= sizeY; dy++) {
                                // The loops are inclusive and cover the (sizeX + 1) by (sizeY + 1)
                                // footprint vertices. A modelHeight of 200 gives 50, capped to 30,
                                // and darker existing values are kept.
                                int shade = model.modelHeight / 4;
                                if(shade > 30) {
                                    shade = 30;
                                }
                                if(shade > shadowLevels[plane][x + dx][y + dy]) {
                                    shadowLevels[plane][x + dx][y + dy] = (byte) shade;
                                }
                            }
                        }
                    }
                }
            }
            // Collision uses the unswapped sizes together with rotation.
            if(location.hasCollision && mapScene != null) {
                mapScene.addObject(y, rotation, location.sizeY, x, (byte) 116, location.sizeX, location.impenetrable);
            }
		} else {
            if(type >= 12) {
                if(location.modelId == -1 && location.modelIds == null) {
                    renderable = location.getModel(type, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, rotation, southHeight, type, true, southeastHeight, northeastHeight, id);
                }
                scene.addSceneObject(x, plane, 778, info, 0, y, 1, height, renderable, 1, data);
                // Types 12..17 other than 13 on upper planes mark the tile with 0x924, the floor
                // culling bit at every lod.
                if(type >= 12 && type <= 17 && type != 13 && plane > 0) {
                    visibilityFlags[plane][x][y] |= 0x924;
                }
                if(location.hasCollision && mapScene != null) {
                    mapScene.addObject(y, rotation, location.sizeY, x, (byte) 116, location.sizeX, location.impenetrable);
                }
                return;
            }
            if(type == 0) {
                if(location.modelId == -1 && location.modelIds == null) {
                    renderable = location.getModel(0, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, rotation, southHeight, 0, true, southeastHeight, northeastHeight, id);
                }
                scene.addWall(null, (byte) 2, info, 0, height, data, plane, renderable, WALL_SIDE_FLAGS[rotation], x, y);
                // Each rotation darkens the two vertices of one edge. For wallVisibility locs it
                // also sets that edge's culling bit: 0 is the west edge (x), 1 north (y + 1), 2
                // east (x + 1) and 3 south (y). 0x249 marks constant-x edges and 0x492 constant-y
                // edges.
                if(rotation == 0) {
                    if(location.castsShade) {
                        shadowLevels[plane][x][y] = 50;
                        shadowLevels[plane][x][y + 1] = 50;
                    }
                    if(location.wallVisibility) {
                        visibilityFlags[plane][x][y] |= 0x249;
                    }
                } else if(rotation == 1) {
                    if(location.castsShade) {
                        shadowLevels[plane][x][y + 1] = 50;
                        shadowLevels[plane][x + 1][y + 1] = 50;
                    }
                    if(location.wallVisibility) {
                        visibilityFlags[plane][x][y + 1] |= 0x492;
                    }
                } else if(rotation == 2) {
                    if(location.castsShade) {
                        shadowLevels[plane][x + 1][y] = 50;
                        shadowLevels[plane][x + 1][y + 1] = 50;
                    }
                    if(location.wallVisibility) {
                        visibilityFlags[plane][x + 1][y] |= 0x249;
                    }
                } else if(rotation == 3) {
                    if(location.castsShade) {
                        shadowLevels[plane][x][y] = 50;
                        shadowLevels[plane][x + 1][y] = 50;
                    }
                    if(location.wallVisibility) {
                        visibilityFlags[plane][x][y] |= 0x492;
                    }
                }
                if(location.hasCollision && mapScene != null) {
                    mapScene.addWall(rotation, x, type, y, location.impenetrable, (byte) -70);
                }
                // A contour size other than 16 resizes the decorations on this wall tile.
                if(location.contourSize != 16) {
                    scene.scaleWallDecoration(plane, x, y, location.contourSize, blockingFlag);
                }
                return;
            }
            if(type == 1) {
                if(location.modelId == -1 && location.modelIds == null) {
                    renderable = location.getModel(1, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, rotation, southHeight, 1, true, southeastHeight, northeastHeight, id);
                }
                scene.addWall(null, (byte) 2, info, 0, height, data, plane, renderable, WALL_CORNER_FLAGS[rotation], x, y);
                // A corner shades one vertex: rotation 0 north-west, 1 north-east, 2 south-east
                // and 3 south-west.
                if(location.castsShade) {
                    if(rotation == 0) {
                        shadowLevels[plane][x][y + 1] = 50;
                    } else if(rotation == 1) {
                        shadowLevels[plane][x + 1][y + 1] = 50;
                    } else if(rotation == 2) {
                        shadowLevels[plane][x + 1][y] = 50;
                    } else if(rotation == 3) {
                        shadowLevels[plane][x][y] = 50;
                    }
                }
                if(location.hasCollision && mapScene != null) {
                    mapScene.addWall(rotation, x, type, y, location.impenetrable, (byte) -70);
                }
                return;
            }
            if(type == 2) {
                int rot = rotation + 1 & 3;
                Renderable primary = null;
                Renderable secondary = null;
                if(location.modelId == -1 && location.modelIds == null) {
                    primary = location.getModel(2, 4 + rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                    secondary = location.getModel(2, rot, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    primary = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, 4 + rotation, southHeight, 2, true, southeastHeight, northeastHeight, id);
                    secondary = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, rot, southHeight, 2, true, southeastHeight, northeastHeight, id);
                }
                scene.addWall(secondary, (byte) 2, info, WALL_SIDE_FLAGS[rot], height, data, plane,
                        primary, WALL_SIDE_FLAGS[rotation], x, y);
                // Type 2 covers edges r and r + 1: rotation 0 west and north, 1 north and east, 2
                // east and south, 3 south and west. It writes no shadows.
                if(location.wallVisibility) {
                    if(rotation == 0) {
                        visibilityFlags[plane][x][y] |= 0x249;
                        visibilityFlags[plane][x][y + 1] |= 0x492;
                    } else if(rotation == 1) {
                        visibilityFlags[plane][x][y + 1] |= 0x492;
                        visibilityFlags[plane][x + 1][y] |= 0x249;
                    } else if(rotation == 2) {
                        visibilityFlags[plane][x + 1][y] |= 0x249;
                        visibilityFlags[plane][x][y] |= 0x492;
                    } else if(rotation == 3) {
                        visibilityFlags[plane][x][y] |= 0x492;
                        visibilityFlags[plane][x][y] |= 0x249;
                    }
                }
                if(location.hasCollision && mapScene != null) {
                    mapScene.addWall(rotation, x, type, y, location.impenetrable, (byte) -70);
                }
                if(location.contourSize != 16) {
                    scene.scaleWallDecoration(plane, x, y, location.contourSize, blockingFlag);
                }
                return;
            }
            if(type == 3) {
                if(location.modelId == -1 && location.modelIds == null) {
                    renderable = location.getModel(3, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, rotation, southHeight, 3, true, southeastHeight, northeastHeight, id);
                }
                scene.addWall(null, (byte) 2, info, 0, height, data, plane, renderable, WALL_CORNER_FLAGS[rotation], x, y);
                // Same single-vertex shading as type 1; type 3 sets no culling bits.
                if(location.castsShade) {
                    if(rotation == 0) {
                        shadowLevels[plane][x][y + 1] = 50;
                    } else if(rotation == 1) {
                        shadowLevels[plane][x + 1][y + 1] = 50;
                    } else if(rotation == 2) {
                        shadowLevels[plane][x + 1][y] = 50;
                    } else if(rotation == 3) {
                        shadowLevels[plane][x][y] = 50;
                    }
                }
                if(location.hasCollision && mapScene != null) {
                    mapScene.addWall(rotation, x, type, y, location.impenetrable, (byte) -70);
                }
                return;
            }
            if(type == 9) {
                if(location.modelId == -1 && location.modelIds == null) {
                    renderable = location.getModel(type, rotation, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, rotation, southHeight, type, true, southeastHeight, northeastHeight, id);
                }
                scene.addSceneObject(x, plane, 778, info, 0, y, 1, height, renderable, 1, data);
                if(location.hasCollision && mapScene != null) {
                    mapScene.addObject(y, rotation, location.sizeY, x, (byte) 116, location.sizeX, location.impenetrable);
                }
                return;
            }
            // Corner heights turn with the loc as in addLocation.
            if(location.rotatable) {
                if(rotation == 1) {
                    int i = northwestHeight;
                    northwestHeight = northeastHeight;
                    northeastHeight = southeastHeight;
                    southeastHeight = southHeight;
                    southHeight = i;
                } else if(rotation == 2) {
                    int i = northwestHeight;
                    northwestHeight = southeastHeight;
                    southeastHeight = i;
                    i = northeastHeight;
                    northeastHeight = southHeight;
                    southHeight = i;
                } else if(rotation == 3) {
                    int i = northwestHeight;
                    northwestHeight = southHeight;
                    southHeight = southeastHeight;
                    southeastHeight = northeastHeight;
                    northeastHeight = i;
                }
            }
            if(type == 4) {
                if(location.modelId == -1 && location.modelIds == null) {
                    renderable = location.getModel(4, 0, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, 0, southHeight, 4, true, southeastHeight, northeastHeight, id);
                }
                scene.addWallDecoration(info, plane, height, 0, WALL_SIDE_FLAGS[rotation], 8, rotation * 512, data, 0, y, x,
                        renderable);
                return;
            }
            if(type == 5) {
                int displacement = 16;
                // The displacement follows the existing wall's contour size, 16 if there is none,
                // as in addLocation.
                int wallKey = scene.getWallKey(plane, x, y);
                if(wallKey > 0) {
                    displacement = LocType.get(wallKey >> 14 & 0x7fff).contourSize;
                }
                if(location.modelId == -1 && location.modelIds == null) {
                    renderable = location.getModel(4, 0, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, 0, southHeight, 4, true, southeastHeight, northeastHeight, id);
                }
                scene.addWallDecoration(info, plane, height, ROTATION_DX[rotation] * displacement, WALL_SIDE_FLAGS[rotation], 8, rotation * 512, data,
                        ROTATION_DY[rotation] * displacement, y, x, renderable);
                return;
            }
            if(type == 6) {
                if(location.modelId == -1 && location.modelIds == null) {
                    renderable = location.getModel(4, 0, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, 0, southHeight, 4, true, southeastHeight, northeastHeight, id);
                }
                scene.addWallDecoration(info, plane, height, 0, 256, 8, rotation, data, 0, y, x, renderable);
                return;
            }
            if(type == 7) {
                if(location.modelId == -1 && location.modelIds == null) {
                    renderable = location.getModel(4, 0, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, 0, southHeight, 4, true, southeastHeight, northeastHeight, id);
                }
                scene.addWallDecoration(info, plane, height, 0, 512, 8, rotation, data, 0, y, x, renderable);
                return;
            }
            if(type == 8) {
                if(location.modelId == -1 && location.modelIds == null) {
                    renderable = location.getModel(4, 0, southHeight, southeastHeight, northeastHeight, northwestHeight, -1);
                } else {
                    renderable = new AnimatedLoc(northwestHeight, (byte) 8, location.modelId, 0, southHeight, 4, true, southeastHeight, northeastHeight, id);
                }
                scene.addWallDecoration(info, plane, height, 0, 768, 8, rotation, data, 0, y, x, renderable);
            }
		}
	}

	// Packs hue, saturation and lightness into a 16-bit HSL value, desaturating bright colours.
	private final int packHsl(int hue, int saturation, int lightness) {
        // Each threshold passed halves saturation again; lightness 200 passes 179 and 192, so
        // saturation is quartered.
        if(lightness > 179)
            saturation /= 2;
        if(lightness > 192)
            saturation /= 2;
        if(lightness > 217)
            saturation /= 2;
        if(lightness > 243)
            saturation /= 2;
        // The layout is hue / 4 in bits 10-15, saturation / 32 in bits 7-9 and lightness / 2 in
        // bits 0-6. For example h 128, s 64, l 100 gives 32768 + 256 + 50 = 33074. The scaleColor
        // methods rely on this by treating the low 7 bits as lightness.
        return (hue / 4 << 10) + (saturation / 32 << 7) + lightness / 2;
    }


	/**
	 * Levels plane 0 over a rectangle of (width + 1) by (length + 1) vertices from (x, y). Each
	 * vertex is fully shadowed (127), and edge vertices copy the height of their outside
	 * neighbour. Later copies win at corners, so (x, y) ends with the height from (x, y - 1),
	 * while inner vertices keep their heights.
	 */
	public final void flattenHeights(int length, int x, int y, int check, int width) {
		if(check < 0) {
			for(int i = y; i <= y + length; i++) {
				for(int j = x; j <= x + width; j++)
					if(j >= 0 && j < regionSizeX && i >= 0 && i < regionSizeY) {
						shadowLevels[0][j][i] = 127;
						if(j == x && j > 0)
							tileHeights[0][j][i] = tileHeights[0][j - 1][i];
						if(j == x + width && j < regionSizeX - 1)
							tileHeights[0][j][i] = tileHeights[0][j + 1][i];
						if(i == y && i > 0)
							tileHeights[0][j][i] = tileHeights[0][j][i - 1];
						if(i == y + length && i < regionSizeY - 1)
							tileHeights[0][j][i] = tileHeights[0][j][i + 1];
					}

			}

		}
	}

	/**
	 * Walks a loc stream and asks the provider for each listed loc's models, discarding the
	 * positions.
	 */
	public static final void decodeLocMeta(Buffer buffer, byte check, ResourceProvider provider) {
	    int id = -1;
	    if(check != checkByte)
            for(int i = 1; i > 0; i++);
        do {
            int offset = buffer.readSmallInt();
            if(offset == 0)
                break;
            // Ids are delta-coded from -1 as in decodeLocations, and each listed loc's models are
            // requested once.
            LocType loc = LocType.get(id += offset);
            loc.requestModels(provider, 1);
            do {
                int deltaPosition = buffer.readSmallInt();
                if(deltaPosition == 0)
                    break;
                // The attribute byte is read only to keep the stream aligned.
                buffer.readUnsignedByte();
            } while (true);
        } while (true);
	}
}
