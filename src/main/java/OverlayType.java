/**
 * A floor definition. Underlays and overlays share one cache: floor id n of the map data (1..255)
 * is cache[n - 1], filled by whoever uses RegionBuilder, as the map data is.
 */
final class OverlayType {

	static final OverlayType[] cache = new OverlayType[255];
	int rgbOverride;
	int hue;
	int saturation;
	int lightness;
	int blendHue;
	int hueWeight;
	int packedHsl;
	int textureId = -1;
	boolean hideUnderlay = true;

	/**
	 * A floor of one RGB colour; 0xff00ff is an overlay with no colour. Hue, saturation and
	 * lightness run 0..255. The hue's weight in underlay blending is the colour's chroma plus one,
	 * so grey floors barely move a blend and the weight is never 0.
	 */
	OverlayType(int rgb) {
		rgbOverride = rgb;
		int red = rgb >> 16 & 0xff;
		int green = rgb >> 8 & 0xff;
		int blue = rgb & 0xff;
		int max = Math.max(red, Math.max(green, blue));
		int min = Math.min(red, Math.min(green, blue));
		int chroma = max - min;
		lightness = (max + min) / 2;
		if(chroma > 0) {
			// Saturation is chroma over max + min in the lower half of lightness, else over 510 -
			// max - min. For 0x3f7f2f: chroma 80 and max + min 174, so 80 * 255 / 174 = 117.
			saturation = chroma * 255 / (max + min <= 255 ? max + min : 510 - max - min);
			double sector;
			if(max == red)
				sector = (green - blue) / (double) chroma;
			else if(max == green)
				sector = 2 + (blue - red) / (double) chroma;
			else
				sector = 4 + (red - green) / (double) chroma;
			// Adding 6 keeps a negative red sector positive, and the mask wraps 256 to 0: pure red
			// gives 6 * 256 / 6 = 256, so hue 0. Pure blue gives 170.
			hue = (int) ((sector + 6) * 256 / 6) & 0xff;
		}
		hueWeight = chroma + 1;
		blendHue = hue * hueWeight / 256;
		// Packed as RegionBuilder.packHsl packs it: saturation halves past each lightness step.
		int packedSaturation = saturation;
		for(int step : new int[] { 179, 192, 217, 243 })
			if(lightness > step)
				packedSaturation /= 2;
		// Hue takes 6 bits, saturation 3 and lightness 7, so the result fits 16 bits.
		packedHsl = (hue / 4 << 10) + (packedSaturation / 32 << 7) + lightness / 2;
	}
}
