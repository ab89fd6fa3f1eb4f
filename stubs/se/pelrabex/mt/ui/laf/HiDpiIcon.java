/* Stand-in for the host application's UI library: the application cannot be had here. */
package se.pelrabex.mt.ui.laf;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/** An icon from the application's art, which is not here: a blank placeholder. */
public class HiDpiIcon extends ImageIcon {

    public HiDpiIcon(URL url) {
        super(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), url.toString());
    }
}
