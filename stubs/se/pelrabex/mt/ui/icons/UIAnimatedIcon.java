/* Stand-in for the host application's UI library: the application cannot be had here. */
package se.pelrabex.mt.ui.icons;

import javax.swing.ImageIcon;

/** Shows an animated icon; here a still picture of it. */
public class UIAnimatedIcon extends ImageIcon {

    public UIAnimatedIcon(ImageIcon icon) {
        super(icon.getImage());
    }
}
