/*
 * Tests the sidebar end to end with a fresh fixture for each test: the order of families, types
 * and models, lazy loading and leaves, breakdowns, settings, in-place renaming, search, extensions
 * and the mouse. Most tests bind the default fixture themselves so they can change the store
 * first. A test may also replace the fixture, and the dispose after each test deactivates
 * whichever fixture is then set.
 */
package se.pelrabex.tree.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.tree.Trees.edt;
import static se.pelrabex.tree.Trees.find;
import static se.pelrabex.tree.Trees.path;
import static se.pelrabex.tree.Trees.waitFor;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.tree.model.LoadingTreeNode;
import se.pelrabex.tree.model.TreeController;

class TreeSidebarTest {

    /**
     * Not final because loadsLargeTypesAndBreakdownsWhole replaces it with a fixture built from
     * its own repository.
     */
    private SidebarFixture fixture = new SidebarFixture();

    @AfterEach
    void dispose() {
        fixture.dispose();
    }

    /**
     * Read through the tree model, where a type counts as a leaf until its family has loaded, as
     * the first test shows.
     */
    private boolean isLeaf(String... labels) {
        return edt(() -> fixture.tree.getModel().isLeaf(path(fixture.tree.getModel(), labels).getLastPathComponent()));
    }

    @Test
    void showsCoreFamiliesFirstThenTypesThenModelsInNaturalOrder() {
        ModelExtension core = fixture.store.getExtensions().get(0);
        // Empty is added to the first family of the first extension before binding, so the tree
        // shows a type with no models.
        core.getFamilies().get(0).getModelTypes().add(new ModelType("Core/Empty", "Empty", core));
        fixture.bind();
        assertEquals(List.of("Processes", "Charts", "Maps"), fixture.labels());
        // Flow, defined by another extension, is listed inside the same Processes family.
        assertEquals(List.of("Process", "Activity", "Flow", "Empty"), fixture.labels("Processes"));
        assertTrue(isLeaf("Processes", "Process"));
        fixture.expand("Processes");
        assertFalse(isLeaf("Processes", "Process"));
        assertTrue(isLeaf("Processes", "Empty"));
        fixture.expand("Processes", "Process");
        // Natural order puts A2 before A10.
        assertEquals(List.of("A2 Plan", "A10 Ship", "B1 Approve"), fixture.labels("Processes", "Process"));
    }

    @Test
    void loadsLargeTypesAndBreakdownsWhole() {
        // Twelve models are listed from M12 down to M1, each with Root in its last field, which
        // places it under Root as a breakdown, as the check under Root shows.
        List<String> repository = new ArrayList<>(List.of("Core | Big | Many | | Root"));
        for (int i = 12; i > 0; i--) {
            repository.add("Core | Big | Many | M" + i + " | Model " + i + " | Root");
        }
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            expected.add("M" + i + " Model " + i);
        }
        fixture = new SidebarFixture(repository).bind();
        fixture.showBreakdowns();
        fixture.expand("Big");
        fixture.expand("Big", "Many");
        List<String> all = new ArrayList<>(expected);
        all.add("Root");
        // All thirteen models arrive in one load and sort naturally, so M2 comes before M10 and
        // Root, which has no code, comes last.
        assertEquals(all, fixture.labels("Big", "Many"));
        fixture.expand("Big", "Many", "Root");
        assertEquals(expected, fixture.labels("Big", "Many", "Root"));
    }

    @Test
    void showsBreakdownsOnlyWhenAskedAndNeverAModelOnItsOwnPath() {
        // A symbol on Pack broken down into Ship closes the cycle Ship, Pick, Pack, Ship; the last
        // check shows that Ship is not repeated under its own path.
        fixture.store.breakDown(fixture.store.addSymbol("Ship", fixture.store.model("Pack")), fixture.store.model("Ship"));
        fixture.bind();
        fixture.expand("Processes");
        fixture.expand("Processes", "Process");
        // With breakdowns off, a model row has no children.
        assertTrue(isLeaf("Processes", "Process", "A10 Ship"));

        fixture.showBreakdowns();
        // Turning breakdowns on reloads the tree, so the nodes have to be expanded again.
        fixture.expand("Processes");
        fixture.expand("Processes", "Process");
        fixture.expand("Processes", "Process", "A10 Ship");
        assertEquals(List.of("C1 Pick"), fixture.labels("Processes", "Process", "A10 Ship"));
        fixture.expand("Processes", "Process", "A10 Ship", "C1 Pick");
        assertEquals(List.of("C2 Pack"), fixture.labels("Processes", "Process", "A10 Ship", "C1 Pick"));
        fixture.expand("Processes", "Process", "A10 Ship", "C1 Pick", "C2 Pack");
        assertEquals(List.of(), fixture.labels("Processes", "Process", "A10 Ship", "C1 Pick", "C2 Pack"));
    }

    @Test
    void settingsGoToTheControllerAndTheConfigurationStoreAndComeBackOnBinding() {
        fixture.bind();
        fixture.showBreakdowns();
        Configuration saved = fixture.configs.getConfiguration(TreeConfig.class.getName());
        // The setting is stored under the TreeConfig class name and holds Boolean.TRUE.
        assertEquals(Boolean.TRUE, saved.get(TreeConfig.SHOW_BREAKDOWNS));
        fixture.expand("Processes");
        fixture.expand("Processes", "Process");
        assertFalse(isLeaf("Processes", "Process", "A10 Ship"));

        SidebarFixture restored = new SidebarFixture();
        // A second fixture given the saved configuration must come up with the box selected;
        // waitFor allows the setting to be applied after bind returns.
        restored.configs.addConfiguration(saved);
        restored.bind();
        waitFor(() -> find(restored.sidebar.getSettings().getEditorComponent(), JCheckBox.class).isSelected());
        restored.dispose();
    }

    @Test
    void savingSettingsWithoutAConfigurationStoreStillSwitchesTheTree() {
        TreeController controller = new TreeController();
        edt(() -> {
            // With a null configuration store, saving still switches the controller, as the
            // assertion checks.
            TreeSettings settings = new TreeSettings(controller, null);
            find(settings, JCheckBox.class).setSelected(true);
            settings.saveSettings(settings);
        });
        assertTrue(controller.isShowBreakdowns());
        controller.dispose();
    }

    private void rename(String newTitle, String... labels) {
        edt(() -> {
            fixture.tree.startEditingAtPath(path(fixture.tree.getModel(), labels));
            // The text field is the editor that startEditingAtPath opened; focusLost then ends the
            // edit and keeps the text, which starts the rename.
            find(fixture.tree, JTextField.class).setText(newTitle);
            fixture.sidebar.focusLost();
        });
    }

    @Test
    void renamesAModelInPlaceAndWarnsWhenItIsApproved() {
        fixture.bind();
        fixture.expand("Processes");
        fixture.expand("Processes", "Process");
        // A type row is not editable; only model rows are.
        assertFalse(edt(() -> fixture.tree.isPathEditable(path(fixture.tree.getModel(), "Processes", "Process"))));
        edt(() -> {
            fixture.tree.startEditingAtPath(path(fixture.tree.getModel(), "Processes", "Process", "A10 Ship"));
            // The editor starts from the bare title, Ship, not from the row text A10 Ship.
            assertEquals("Ship", find(fixture.tree, JTextField.class).getText());
        });
        rename("Ship goods", "Processes", "Process", "A10 Ship");
        waitFor(() -> fixture.labels("Processes", "Process").contains("A10 Ship goods"));
        assertEquals("Ship goods", fixture.store.model("Ship goods").getTitle());

        rename("Approved", "Processes", "Process", "B1 Approve");
        // Approve cannot be renamed: the shell gets a warning, and the row and the stored title
        // stay as they were.
        waitFor(() -> fixture.shell.getNotification().startsWith("WARN: Failed to rename model"));
        assertEquals(List.of("A2 Plan", "A10 Ship goods", "B1 Approve"), fixture.labels("Processes", "Process"));
        assertEquals("Approve", fixture.store.model("Approve").getTitle());
    }

    @Test
    void searchShowsTheMatchingModelsInOrderUntilItIsClearedOrTheTreeReloads() throws Exception {
        fixture.bind();
        JTextField search = edt(() -> find(fixture.sidebar.getContent(), JTextField.class));
        edt(() -> search.setText("P"));
        // A non-empty search replaces the families with a single Search result node.
        waitFor(() -> fixture.labels().equals(List.of("Search result")));
        // Matching ignores case, so Ship and Map of places match P through their lowercase p, and
        // the results keep natural order.
        assertEquals(List.of("A2 Plan", "A10 Ship", "B1 Approve", "C1 Pick", "C2 Pack", "Map of places"),
            fixture.labels("Search result"));

        fixture.store.model("Pick").remove();
        // A model removed from the store also leaves the search result, leaving five of the six.
        waitFor(() -> !fixture.labels("Search result").contains("C1 Pick"));
        assertEquals(5, fixture.labels("Search result").size());

        edt(() -> search.setText(""));
        waitFor(() -> fixture.labels().equals(List.of("Processes", "Charts", "Maps")));

        edt(() -> search.setText("P"));
        waitFor(() -> fixture.labels().equals(List.of("Search result")));
        // Saving settings reloads the tree, which ends the search and clears the field.
        fixture.showBreakdowns();
        assertEquals(List.of("Processes", "Charts", "Maps"), fixture.labels());
        assertEquals("", edt(() -> search.getText()));
    }

    @Test
    void renamesASearchResultInPlace() {
        fixture.bind();
        edt(() -> find(fixture.sidebar.getContent(), JTextField.class).setText("ship"));
        waitFor(() -> fixture.labels().equals(List.of("Search result")));
        // The result node is expanded so that its child row exists for the editor.
        edt(() -> fixture.tree.expandPath(path(fixture.tree.getModel(), "Search result")));
        rename("Shipping", "Search result", "A10 Ship");
        waitFor(() -> fixture.labels("Search result").equals(List.of("A10 Shipping")));
        assertEquals("Shipping", fixture.store.model("Shipping").getTitle());
    }

    @Test
    void addingAnExtensionAddsItsFamiliesAndRemovingItTakesItsTypesEverywhere() {
        List<ModelExtension> extensions = fixture.store.getExtensions();
        // Only the first two extensions are bound; the third brings the Charts family and the Flow
        // type.
        fixture.bind(extensions.subList(0, 2));
        assertEquals(List.of("Processes", "Maps"), fixture.labels());
        edt(() -> fixture.sidebar.addModelExtension(extensions.get(2)));
        assertEquals(List.of("Processes", "Charts", "Maps"), fixture.labels());
        assertEquals(List.of("Chart"), fixture.labels("Charts"));

        edt(() -> fixture.sidebar.removeModelExtension(extensions.get(2)));
        assertEquals(List.of("Processes", "Maps"), fixture.labels());
        assertEquals(List.of("Process", "Activity"), fixture.labels("Processes"));
    }

    private static void mouse(Component tree, Rectangle at, int id, int clicks, int button) {
        // The event lands five pixels inside the row's bounds, and the popup flag is set only for
        // button 3, which is what isPopupTrigger then reports for this constructed event.
        tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(), 0, at.x + 5, at.y + 5, clicks,
            button == MouseEvent.BUTTON3, button));
    }

    @Test
    void doubleClickOpensAndMarksTheModelAndRightClickOffersTheProvidersActions() {
        fixture.bind();
        // Each action is named after the model it was asked for, so the menu text shows which
        // model the right click targeted.
        fixture.sidebar.addActionProvider(model -> List.<Action>of(new AbstractAction("Print " + model.getTitle()) {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        }));
        JFrame frame = edt(() -> {
            JFrame window = new JFrame();
            window.add(fixture.sidebar.getContent());
            window.setSize(400, 500);
            // The frame is shown so that the tree is laid out and the popup has a showing
            // component to appear over.
            window.setVisible(true);
            return window;
        });
        fixture.expand("Processes");
        fixture.expand("Processes", "Process");
        edt(() -> {
            TreePath ship = path(fixture.tree.getModel(), "Processes", "Process", "A10 Ship");
            Rectangle bounds = fixture.tree.getPathBounds(ship);
            mouse(fixture.tree, bounds, MouseEvent.MOUSE_CLICKED, 2, MouseEvent.BUTTON1);
            // The shell's frame title ends with the opened model's title.
            assertTrue(((Frame) fixture.shell.getShellFrame()).getTitle().endsWith(" - Ship"));
            Component drawn = fixture.tree.getCellRenderer().getTreeCellRendererComponent(fixture.tree,
                ship.getLastPathComponent(), false, false, true, fixture.tree.getRowForPath(ship), false);
            // The renderer draws the opened model in this scheme color.
            assertEquals(UIColorScheme.PELRABEX_ORANGE_MEDIUM, drawn.getForeground());

            // A button 3 press is the popup trigger here; the menu lands in the frame's layered
            // pane, where find looks for it.
            mouse(fixture.tree, bounds, MouseEvent.MOUSE_PRESSED, 1, MouseEvent.BUTTON3);
            JPopupMenu menu = find(frame.getLayeredPane(), JPopupMenu.class);
            assertEquals("Print Ship", ((JMenuItem) menu.getComponent(0)).getText());
            // The menu is hidden before the frame is disposed.
            menu.setVisible(false);
            frame.dispose();
        });
    }
}
