/*
 * Checks that each of the remove-model dialog's three answers comes back from showDialog when its
 * button is pressed the way a user would.
 */
package se.pelrabex.tree.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.tree.Trees.dialog;
import static se.pelrabex.tree.Trees.edt;
import static se.pelrabex.tree.Trees.find;
import static se.pelrabex.tree.Trees.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.host.HostShell;

class RemoveModelDialogTest {

    private static int answer(Consumer<JDialog> answer) {
        AtomicInteger option = new AtomicInteger(-1);
        // showDialog blocks until it is answered, so it is started with invokeLater rather than
        // edt; the wait below counts any value of zero or more as an answer, which leaves -1
        // meaning "none yet".
        SwingUtilities.invokeLater(() -> option.set(RemoveModelDialog.showDialog(new HostShell())));
        waitFor(() -> dialog("Remove Model") != null);
        edt(() -> answer.accept(dialog("Remove Model")));
        waitFor(() -> option.get() >= 0);
        return option.get();
    }

    /**
     * Clicks every button with that text anywhere in the component tree, not only the first one
     * found.
     */
    private static void press(Component component, String text) {
        if (component instanceof JButton && text.equals(((JButton) component).getText())) {
            ((JButton) component).doClick();
        } else if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                press(child, text);
            }
        }
    }

    @Test
    void removeWithAndWithoutItsCheckBoxAndCancelGiveTheirOptions() {
        assertEquals(RemoveModelDialog.OPTION_REMOVE, answer(dialog -> press(dialog, "Remove Model")));
        assertEquals(RemoveModelDialog.OPTION_REMOVE_WITH_OBJECTS, answer(dialog -> {
            find(dialog, JCheckBox.class).doClick();
            press(dialog, "Remove Model");
        }));
        // Cancel still gives OPTION_CANCEL when the check box is ticked.
        assertEquals(RemoveModelDialog.OPTION_CANCEL, answer(dialog -> {
            find(dialog, JCheckBox.class).doClick();
            press(dialog, "Cancel");
        }));
    }
}
