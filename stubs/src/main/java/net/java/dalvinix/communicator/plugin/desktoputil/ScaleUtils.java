// Stand-in for the communicator's ScaleUtils: sizes scaled to the screen's resolution (96 dpi is 1).
package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

public final class ScaleUtils
{
    private static final double SCALE = GraphicsEnvironment.isHeadless()
        ? 1.0 : Toolkit.getDefaultToolkit().getScreenResolution() / 96.0;

    private ScaleUtils()
    {
    }

    public static int scaleInt(int size)
    {
        return (int) Math.round(size * SCALE);
    }

    /**
     * Gives the component the look and feel's label font, scaled.
     */
    public static void scaleFontAsDefault(Component component)
    {
        component.setFont(UIManager.getFont("Label.font").deriveFont(
            (float) (UIManager.getFont("Label.font").getSize2D() * SCALE)));
    }

    public static Border createEmptyBorder(int top, int left, int bottom, int right)
    {
        return BorderFactory.createEmptyBorder(
            scaleInt(top), scaleInt(left), scaleInt(bottom), scaleInt(right));
    }
}
