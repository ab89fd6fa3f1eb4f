/* Stand-in for the host application: its main window. */
package se.pelrabex.host;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JLabel;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;

/** Shows the open model in the frame's title and the last notification at the frame's foot. */
public class HostShell implements Shell {

    private static final String TITLE = "Modeling application stand-in";
    private final JFrame frame = new JFrame(TITLE);
    private final JLabel notification = new JLabel(" ");
    private MTModelHeader open;

    public HostShell() {
        frame.add(notification, BorderLayout.SOUTH);
    }

    @Override
    public Frame getShellFrame() {
        return frame;
    }

    @Override
    public void open(MTModelHeader model) {
        open = model;
        frame.setTitle(TITLE + " - " + model.getTitle());
    }

    @Override
    public void close(MTModelHeader model) {
        if (model.equals(open)) {
            open = null;
            frame.setTitle(TITLE);
        }
    }

    @Override
    public void addNotification(ShellNotification shellNotification) {
        notification.setText(shellNotification.toString());
    }

    public String getNotification() {
        return notification.getText();
    }
}
