/**
 * Stand-in for the client's software renderer, which is not rebuilt here: only the colour tables
 * that the region builder reads, computed for real, and the colour of a texture. Texture art is
 * missing, so every texture is a blank placeholder.
 */
final class Rasterizer {

	/**
	 * 65536 * cos(i * pi / 1024).
	 */
	static final int[] COSINE_TABLE = new int[2048];
	/**
	 * The RGB colour of each packed HSL colour: hue / 4 in bits 10-15, saturation / 32 in bits
	 * 7-9, lightness / 2 in bits 0-6.
	 */
	static final int[] HSL_TO_RGB = new int[65536];
	/**
	 * The colour of the blank placeholder that stands in for every texture.
	 */
	static final int PLACEHOLDER_COLOR = 0x808080;

	static {
		for(int i = 0; i < COSINE_TABLE.length; i++)
			COSINE_TABLE[i] = (int) (65536D * Math.cos(i * Math.PI / 1024D));
		for(int i = 0; i < HSL_TO_RGB.length; i++)
			HSL_TO_RGB[i] = hslToRgb((i >> 10) / 64D, (i >> 7 & 7) / 8D, (i & 0x7f) / 128D);
	}

	static final int getTextureColor(int check, int textureId) {
		return PLACEHOLDER_COLOR;
	}

	private static final int hslToRgb(double hue, double saturation, double lightness) {
		double high = lightness < 0.5D ? lightness * (1D + saturation) : lightness + saturation - lightness * saturation;
		double low = 2D * lightness - high;
		return channel(low, high, hue + 1D / 3D) << 16 | channel(low, high, hue) << 8 | channel(low, high, hue - 1D / 3D);
	}

	private static final int channel(double low, double high, double hue) {
		if(hue < 0D)
			hue++;
		if(hue > 1D)
			hue--;
		double value = low;
		if(hue < 1D / 6D)
			value = low + (high - low) * 6D * hue;
		else if(hue < 0.5D)
			value = high;
		else if(hue < 2D / 3D)
			value = low + (high - low) * (2D / 3D - hue) * 6D;
		return Math.min(255, (int) (value * 256D));
	}
}
