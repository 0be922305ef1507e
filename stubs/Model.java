/**
 * Stand-in for the renderer's loaded model: no geometry is rebuilt, and a placeholder model is
 * blank. Loaded models are kept in cache by model id.
 */
class Model extends Renderable {

	static final Model[] cache = new Model[0x10000];
	int modelHeight;
}
