/* Stand-in for the host application's UI library: the application cannot be had here. */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

public final class UIColorScheme {

    public static final Color PELRABEX_TEXT_COLOR = new Color(150, 150, 150);
    public static final Color PELRABEX_ORANGE_MEDIUM = new Color(230, 120, 20);
    public static final Color PELRABEX_ORANGE_DESATURATED = new Color(190, 140, 100);
    public static final Color PELRABEX_GRAY_MEDIUM_DARK = new Color(100, 100, 100);

    private UIColorScheme() {
    }
}
