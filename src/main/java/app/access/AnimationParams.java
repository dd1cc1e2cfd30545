/*
 * Immutable value holder: the constructor stores six floats once and each getter returns its field
 * unchanged, so a caller reads the start and end values for alpha, x and y.
 */
package app.access;

/** Alpha and translation of one menu view's show or hide animation. */
public class AnimationParams {
    private final float fromAlpha;
    private final float toAlpha;
    private final float fromX;
    private final float toX;
    private final float fromY;
    private final float toY;

    /**
     * Arguments go in from/to pairs: alpha, then x, then y. Swapping the x pair and the y pair
     * still compiles, so the mistake goes unnoticed.
     */
    public AnimationParams(float fromAlpha, float toAlpha, float fromX, float toX, float fromY, float toY) {
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
    }

    public float getFromAlpha() {
        return fromAlpha;
    }

    public float getToAlpha() {
        return toAlpha;
    }

    public float getFromX() {
        return fromX;
    }

    public float getToX() {
        return toX;
    }

    public float getFromY() {
        return fromY;
    }

    public float getToY() {
        return toY;
    }
}
