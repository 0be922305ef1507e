/**
 * Stand-in for the renderer's base type of what a scene holds; the renderer is not rebuilt.
 */
abstract class Renderable {
}
