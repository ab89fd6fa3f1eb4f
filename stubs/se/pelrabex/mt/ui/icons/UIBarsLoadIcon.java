/* Stand-in for the host application's UI library: the application cannot be had here. */
package se.pelrabex.mt.ui.icons;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** A loading icon; here a still, blank picture of the given size. */
public class UIBarsLoadIcon extends ImageIcon {

    public UIBarsLoadIcon(Dimension size, int bars) {
        super(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB));
    }

    public void start() {
    }

    public void stop() {
    }
}
