package ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Absolute layout: each component is placed at the {@link Bounds} it was added with. The container's
 * preferred size is width x height where set (above 0), else the extent of its components.
 */
public class BoundsLayout implements LayoutManager2
{
    public int width = 0;
    public int height = 0;
    private final Map<Component, Bounds> bounds = new HashMap<Component, Bounds>();

    public void addLayoutComponent(Component comp, Object constraints)
    {
        if (constraints instanceof Bounds) bounds.put(comp, (Bounds) constraints);
    }

    public void addLayoutComponent(String name, Component comp) {}

    public void removeLayoutComponent(Component comp)
    {
        bounds.remove(comp);
    }

    private Dimension size(Component c, Bounds b)
    {
        Dimension p = c.getPreferredSize();
        return new Dimension(b.width < 0 ? p.width : b.width, b.height < 0 ? p.height : b.height);
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        int w = 0, h = 0;
        for (Component c : parent.getComponents())
        {
            Bounds b = bounds.get(c);
            if (b == null) continue;
            Dimension d = size(c, b);
            w = Math.max(w, b.x + d.width);
            h = Math.max(h, b.y + d.height);
        }
        Insets in = parent.getInsets();
        return new Dimension((width > 0 ? width : w) + in.left + in.right, (height > 0 ? height : h) + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container target)
    {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void layoutContainer(Container parent)
    {
        Insets in = parent.getInsets();
        for (Component c : parent.getComponents())
        {
            Bounds b = bounds.get(c);
            if (b == null) continue;
            Dimension d = size(c, b);
            c.setBounds(in.left + b.x, in.top + b.y, d.width, d.height);
        }
    }

    public float getLayoutAlignmentX(Container target) { return 0.5f; }

    public float getLayoutAlignmentY(Container target) { return 0.5f; }

    public void invalidateLayout(Container target) {}
}
