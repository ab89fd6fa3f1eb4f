/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui;

import javax.swing.JComponent;

public interface SidebarSettings {

    JComponent getEditorComponent();

    void saveSettings(JComponent editorComponent);

    void discardSettings(JComponent editorComponent);
}
