package ui.layout;

/** Where a component sits in a {@link BoundsLayout}: x, y, width, height; -1 means the preferred size. */
public class Bounds
{
    public int x, y, width, height;

    public Bounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
