/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

/** A panel that a plug-in adds to the side of the application's window. */
public interface Sidebar {

    String getID();

    String getTitle();

    Icon getIcon();

    Icon getMediumIcon();

    Icon getSmallIcon();

    JComponent getContent();

    SidebarSettings getSettings();

    void addActionProvider(ModelingActionProvider provider);

    void removeActionProvider(ModelingActionProvider provider);

    void focusLost();

    void dispose();
}
