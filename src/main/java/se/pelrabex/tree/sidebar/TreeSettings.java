/*
 * Settings panel with one checkbox for showing breakdowns in the tree. It starts from the
 * controller's current value. saveSettings applies the choice to the controller first, then stores
 * it as a fresh TreeConfig under the TreeConfig class name, which TreeSidebar reads back when a
 * configuration store is bound. Nothing changes until save, so discarding needs no work.
 */
package se.pelrabex.tree.sidebar;

import java.awt.Font;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import se.pelrabex.extensions.configuration.ConfigurationStore;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.tree.model.TreeController;

public class TreeSettings extends JPanel implements SidebarSettings{

    private final ResourceBundle langBundle;
    private final TreeController controller;
    private final ConfigurationStore configStore;


    /** Creates new form TreeSettings */
    public TreeSettings(TreeController controller, ConfigurationStore configStore) {
        this.controller = controller;
	this.configStore = configStore;
	// Must load before initComponents, which reads the checkbox label from this bundle.
	langBundle = ResourceBundle.getBundle("LangBundle", Locale.getDefault());
        initComponents();
	// Only valid after initComponents, which creates the checkbox.
	cbShowBreakdowns.setSelected(controller.isShowBreakdowns());
    }

    @Override
    public JComponent getEditorComponent() {
        return this;
    }

    @Override
    public void saveSettings(JComponent editorComponent) {
        // The controller is updated even if persisting below fails.
        controller.setShowBreakdowns(cbShowBreakdowns.isSelected());
	TreeConfig config;
        try {
            // Built fresh on each save and holding only the show-breakdowns key.
            config = new TreeConfig(TreeConfig.class.getName());
            config.put(TreeConfig.SHOW_BREAKDOWNS, cbShowBreakdowns.isSelected());
            configStore.addConfiguration(config);
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    @Override
    public void discardSettings(JComponent editorComponent) {
        // do nothing
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        cbShowBreakdowns = new JCheckBox();

        cbShowBreakdowns.setFont(new Font("Tahoma", Font.PLAIN, 14));
        cbShowBreakdowns.setText(langBundle.getString("TreeSettings.showBreakdowns"));
        cbShowBreakdowns.setFocusPainted(false);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The checkbox sits in the top-left corner with standard container gaps; the trailing gap
        // stretches to fill the rest.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(cbShowBreakdowns)
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(cbShowBreakdowns)
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }


    private JCheckBox cbShowBreakdowns;
}
