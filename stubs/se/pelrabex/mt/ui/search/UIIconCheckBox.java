/* Stand-in for the host application's UI library: the application cannot be had here. */
package se.pelrabex.mt.ui.search;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/** A check box that shows a static icon between its box and its text. */
public class UIIconCheckBox extends JCheckBox {

    public void setStaticIcon(Icon staticIcon) {
        Icon box = UIManager.getIcon("CheckBox.icon");
        setIcon(staticIcon == null ? null : new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                box.paintIcon(c, g, x, y + (getIconHeight() - box.getIconHeight()) / 2);
                staticIcon.paintIcon(c, g, x + box.getIconWidth() + 4, y + (getIconHeight() - staticIcon.getIconHeight()) / 2);
            }

            @Override
            public int getIconWidth() {
                return box.getIconWidth() + 4 + staticIcon.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return Math.max(box.getIconHeight(), staticIcon.getIconHeight());
            }
        });
    }
}
