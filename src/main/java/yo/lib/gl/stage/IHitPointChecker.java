/*
 * Lets callers, such as stage input handling, test a point against drawn content.
 */
package yo.lib.gl.stage;

/**
 * Something that can tell whether a point in global (stage) coordinates hits its visible content.
 */
public interface IHitPointChecker {
    boolean hitTestPoint(float globalX, float globalY);
}
