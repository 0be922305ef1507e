/**
 * Stand-in for the renderer's animated loc, whose model the renderer builds as it draws. It keeps
 * what it is given.
 */
final class AnimatedLoc extends Renderable {

	int id;
	int type;
	int rotation;
	int modelId;
	int southHeight;
	int southeastHeight;
	int northeastHeight;
	int northwestHeight;

	AnimatedLoc(int northwestHeight, byte check, int modelId, int rotation, int southHeight, int type, boolean flag, int southeastHeight, int northeastHeight,
			int id) {
		this.id = id;
		this.type = type;
		this.rotation = rotation;
		this.modelId = modelId;
		this.southHeight = southHeight;
		this.southeastHeight = southeastHeight;
		this.northeastHeight = northeastHeight;
		this.northwestHeight = northwestHeight;
	}
}
