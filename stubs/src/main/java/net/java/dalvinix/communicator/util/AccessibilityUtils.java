// Stand-in for the communicator's AccessibilityUtils.
package net.java.dalvinix.communicator.util;

import javax.swing.JComponent;

public final class AccessibilityUtils
{
    private AccessibilityUtils()
    {
    }

    /**
     * Sets the name a screen reader gives the component.
     */
    public static void setName(JComponent component, String name)
    {
        component.getAccessibleContext().setAccessibleName(name);
    }
}
