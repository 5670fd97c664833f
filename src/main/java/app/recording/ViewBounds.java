/*
 * Value object for a view's coordinate array, scale and size, compared by content so that equal
 * bounds match in equals and in hash-based collections.
 */
package app.recording;

import java.util.Arrays;

public class ViewBounds {
    public int[] coordinates;
    public float scale;
    public int width;
    public int height;

    public ViewBounds(int[] coordinates, float scale, int width, int height) {
        this.coordinates = coordinates;
        this.scale = scale;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o != null && getClass() == o.getClass()) {
                ViewBounds that = (ViewBounds) o;
                // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f,
                // unlike ==.
                if (Float.compare(that.scale, this.scale) == 0 && this.width == that.width && this.height == that.height) {
                    return Arrays.equals(this.coordinates, that.coordinates);
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(this.coordinates);
        // Both 0.0f and -0.0f add 0 here, which still agrees with equals, since equal objects keep
        // equal hashes.
        return ((((result * 31 + (this.scale != 0.0f ? Float.floatToIntBits(this.scale) : 0)) * 31) + this.width) * 31) + this.height;
    }
}
