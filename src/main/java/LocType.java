/**
 * A loc (map object) definition, kept under its id in cache, which the caller fills as it fills
 * OverlayType.cache. Ids fit the 15 bits that scene keys give them.
 */
final class LocType {

	/**
	 * 0x8000 entries cover every 15-bit id; a larger id makes get throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static final LocType[] cache = new LocType[0x8000];
	int sizeX = 1;
	int sizeY = 1;
	/**
	 * 16 is the default contour.
	 */
	int contourSize = 16;
	/**
	 * The one model for every type, or -1.
	 */
	int modelId = -1;
	/**
	 * One model id per model type, indexed by type, -1 where it has none; null when modelId serves.
	 */
	int[] modelIds;
	boolean solid;
	boolean interactable;
	/**
	 * The loc is written into the SceneLevel (the collision map).
	 */
	boolean hasCollision;
	boolean impenetrable;
	boolean rotatable;
	boolean castsShade;
	boolean wallVisibility;

	static final LocType get(int id) {
		return cache[id];
	}

	private final int modelFor(int type) {
		if(modelIds != null)
			return modelIds[type];
		return modelId;
	}

	private final int[] models() {
		if(modelIds != null)
			return modelIds;
		// A loc with only modelId uses that one model for every type, so it is checked once.
		return new int[] { modelId };
	}

	/**
	 * The loaded model of that model type, or null where the loc has none or it is not loaded.
	 * Fitting it to the corner heights is the renderer's.
	 */
	final Model getModel(int type, int rotation, int southHeight, int southeastHeight, int northeastHeight, int northwestHeight, int frame) {
		int model = modelFor(type);
		if(model == -1)
			return null;
		return Model.cache[model];
	}

	final boolean isModelReady(int type, byte check) {
		// Only the type picks the model, so rotation, heights and frame are passed as
		// placeholders.
		return getModel(type, 0, 0, 0, 0, 0, -1) != null;
	}

	/**
	 * Every model the loc names is loaded; a loc that names none is ready.
	 */
	final boolean isReady(int check) {
		for(int model : models())
			if(model != -1 && Model.cache[model] == null)
				return false;
		return true;
	}

	/**
	 * Asks the provider for each model the loc names that is not loaded yet.
	 */
	final void requestModels(ResourceProvider provider, int check) {
		for(int model : models())
			if(model != -1 && Model.cache[model] == null)
				provider.requestModel(model);
	}
}
