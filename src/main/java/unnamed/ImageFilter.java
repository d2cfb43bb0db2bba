package unnamed;

/**
 * A filter ready to render: a 4x5 colour matrix, or none for the Original.
 */
public class ImageFilter {

    public boolean isOriginal;
    public float[] matrix;
}
