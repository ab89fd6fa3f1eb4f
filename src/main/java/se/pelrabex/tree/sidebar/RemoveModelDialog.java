/*
 * Shows a modal Swing dialog asking whether to remove a model and whether to also remove objects
 * that no other model uses, then returns the choice as an int code. showDialog builds the dialog
 * over the shell frame and blocks in setVisible until a button handler or the window close
 * disposes it. It then reads the option that the handlers stored.
 */
package se.pelrabex.tree.sidebar;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.SwingConstants;

import se.pelrabex.extensions.ui.Shell;

public class RemoveModelDialog extends javax.swing.JDialog {
    public static final int OPTION_CANCEL = 0;
    public static final int OPTION_REMOVE = 1;
    public static final int OPTION_REMOVE_WITH_OBJECTS = 2;
    /**
     * getBundle throws MissingResourceException during class initialization if no LangBundle is
     * found, and getString throws it for a missing key.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("LangBundle");
    /**
     * Starts as cancel, so closing the window without pressing a button reports OPTION_CANCEL.
     */
    private int mUserOption = OPTION_CANCEL;

    public static int showDialog(Shell shell) {
        RemoveModelDialog removeModelDialog = new RemoveModelDialog(shell.getShellFrame(), true);
        removeModelDialog.setLocationRelativeTo(shell.getShellFrame());
        // Blocks because the dialog is modal, and returns only after dispose, so the next line
        // reads the final choice.
        removeModelDialog.setVisible(true);
        return removeModelDialog.mUserOption;
    }

    private RemoveModelDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();        
        setTitle(langBundle.getString("Remove_Model"));
        // Keeps keyboard focus off the checkbox; it can still be toggled with the mouse.
        mRemoveObjects.setFocusable(false);
    }

    private void initComponents() {

        mRemoveObjects = new javax.swing.JCheckBox();
        buttonPanel = new javax.swing.JPanel();
        mRemove = new javax.swing.JButton();
        mCancel = new javax.swing.JButton();

        // Closing via the title bar only disposes the dialog and leaves mUserOption unchanged.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        mRemoveObjects.setText(langBundle.getString("Remove_all_objects_that_are_not_used_in_any_other_models"));
        mRemoveObjects.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        mRemoveObjects.setHorizontalAlignment(SwingConstants.CENTER);

        mRemove.setText(langBundle.getString("Remove_Model"));
        mRemove.addActionListener(new ActionListener() {
        	@Override
            public void actionPerformed(ActionEvent evt) {
                mRemoveActionPerformed(evt);
            }
        });

        buttonPanel.add(mRemove);

        mCancel.setText(langBundle.getString("Cancel"));
        mCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mCancelActionPerformed(evt);
            }
        });

        buttonPanel.add(mCancel);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The checkbox has a preferred width of 384 and may stretch. The button panel is aligned
        // trailing between standard container gaps.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup().addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(mRemoveObjects, GroupLayout.DEFAULT_SIZE, 384, Short.MAX_VALUE)
                    .addComponent(buttonPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
                .addContainerGap()
            )
        );
        // From top to bottom: a 26-pixel gap, the checkbox fixed at 15 pixels high, an 18-pixel
        // gap, the button panel fixed at 34 pixels, then a flexible bottom gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(26, 26, 26)
                .addComponent(mRemoveObjects, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            )
        );
        // The dialog is not resizable, so pack fixes its final size from these preferred sizes.
        pack();
    }

    private void mRemoveActionPerformed(ActionEvent evt) {
        // A ticked checkbox gives OPTION_REMOVE_WITH_OBJECTS (2); otherwise the result is
        // OPTION_REMOVE (1).
        if (mRemoveObjects.isSelected()) {
        	mUserOption = OPTION_REMOVE_WITH_OBJECTS;
        } else {
        	mUserOption = OPTION_REMOVE;
        }
        // Disposing ends the modal wait in showDialog.
        dispose();
    }


    private void mCancelActionPerformed(ActionEvent evt) {
        mUserOption = OPTION_CANCEL;
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton mCancel;
    private javax.swing.JButton mRemove;
    private javax.swing.JCheckBox mRemoveObjects;
    // End of variables declaration

}
