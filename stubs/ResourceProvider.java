/**
 * Stand-in for the client's fetcher of files from the game's file server, which cannot be had
 * here. Asked for a model, it hands over a blank placeholder Model at once, and from then on that
 * model counts as loaded.
 */
class ResourceProvider {

	final void requestModel(int modelId) {
		Model.cache[modelId] = new Model();
	}
}
