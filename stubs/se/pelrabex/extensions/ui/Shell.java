/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui;

import java.awt.Frame;

import se.pelrabex.extensions.store.MTModelHeader;

/** The application's main window, where models are opened for editing. */
public interface Shell {

    Frame getShellFrame();

    void open(MTModelHeader model);

    void close(MTModelHeader model);

    void addNotification(ShellNotification notification);
}
