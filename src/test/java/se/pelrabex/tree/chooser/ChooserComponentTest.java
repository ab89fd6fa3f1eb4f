/*
 * Tests the single and multi model choosers that the bound ChooserComponent registers with the
 * widget factory, against an in-memory store read from the shared repository. Each test drives the
 * chooser's tree on the event dispatch thread and then reads the result through the callback that
 * chosen waits on. A fresh component is bound before each test and deactivated after it, so
 * registrations do not carry over between tests.
 */
package se.pelrabex.tree.chooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.tree.Trees.edt;
import static se.pelrabex.tree.Trees.expand;
import static se.pelrabex.tree.Trees.find;
import static se.pelrabex.tree.Trees.path;
import static se.pelrabex.tree.Trees.waitFor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.widgets.ChooserCallback;
import se.pelrabex.host.Host;
import se.pelrabex.host.HostWidgetFactory;
import se.pelrabex.host.MemoryStore;
import se.pelrabex.host.SearchSelector;
import se.pelrabex.tree.Trees;

/** The choosers that a ChooserComponent, bound as the application binds it, registers. */
class ChooserComponentTest {

    /**
     * Field initialisers run for each test instance, so each test starts from the unchanged
     * repository.
     */
    private final MemoryStore store = MemoryStore.read(Trees.REPOSITORY);
    private final HostWidgetFactory widgets = new HostWidgetFactory();
    private ChooserComponent component;

    @BeforeEach
    void bind() {
        // Binding builds Swing widgets, so it runs on the event dispatch thread.
        edt(() -> component = Host.bindChoosers(store, widgets, new SearchSelector(store), store.getExtensions()));
    }

    @AfterEach
    void deactivate() {
        edt(() -> component.deactivate(null));
    }

    /**
     * findChosenValue and findChosenValues answer through a callback that may fire later. Null
     * therefore marks "no answer yet": an empty list is a real answer, so emptiness cannot serve
     * as the signal.
     */
    private static List<MTModelHeader> chosen(Consumer<ChooserCallback<MTModelHeader>> find) {
        AtomicReference<List<MTModelHeader>> chosen = new AtomicReference<>();
        edt(() -> find.accept(chosen::set));
        waitFor(() -> chosen.get() != null);
        return chosen.get();
    }

    @Test
    void singleChooserGivesTheSelectedModelAndItsFilterKeepsRefusedOnesUnselectedUntilReset() {
        ModelChooserPanel chooser = (ModelChooserPanel) widgets.getChooserWidget(MTModelHeader.class);
        JTree tree = find(chooser, JTree.class);
        // Nothing is selected yet, so the chooser answers an empty list.
        assertEquals(List.of(), chosen(chooser::findChosenValue));
        // The family is expanded and loaded before its type because path looks children up only
        // among nodes already loaded.
        expand(tree, "Processes");
        expand(tree, "Processes", "Process");
        edt(() -> tree.setSelectionPath(path(tree.getModel(), "Processes", "Process", "A10 Ship")));
        assertEquals(List.of(store.model("Ship")), chosen(chooser::findChosenValue));

        edt(() -> {
            // Selecting B1 Approve under this filter gives an empty result, as the next assertion
            // checks, while A2 Plan passes the filter.
            chooser.setFilter(model -> !model.isRevisionLocked());
            tree.setSelectionPath(path(tree.getModel(), "Processes", "Process", "B1 Approve"));
        });
        assertEquals(List.of(), chosen(chooser::findChosenValue));
        edt(() -> tree.setSelectionPath(path(tree.getModel(), "Processes", "Process", "A2 Plan")));
        assertEquals(List.of(store.model("Plan")), chosen(chooser::findChosenValue));

        // After reset the test expands the tree again before looking paths up, and Approve can
        // then be chosen.
        edt(chooser::reset);
        expand(tree, "Processes");
        expand(tree, "Processes", "Process");
        edt(() -> tree.setSelectionPath(path(tree.getModel(), "Processes", "Process", "B1 Approve")));
        assertEquals(List.of(store.model("Approve")), chosen(chooser::findChosenValue));
    }

    /** Checks or unchecks the node's box, as a click on it in the tree does. */
    private static void check(JTree tree, String... labels) {
        edt(() -> {
            // The check box is the cell editor's component for the node; building it needs the
            // node's row, so the node's parent must already be expanded.
            TreePath path = path(tree.getModel(), labels);
            ((AbstractButton) tree.getCellEditor().getTreeCellEditorComponent(tree, path.getLastPathComponent(),
                false, false, false, tree.getRowForPath(path))).doClick();
        });
    }

    @Test
    void multiChooserGivesTheCheckedTypesModelsAndTheCheckedModelsOnceThroughItsFilter() {
        ModelChooserPanel chooser = (ModelChooserPanel) widgets.getMultiChooserWidget(MTModelHeader.class);
        JTree tree = find(chooser, JTree.class);
        expand(tree, "Processes");
        // Checking the type Activity brings in both its models, Pick and Pack; checking C1 Pick as
        // well still gives each model once, hence two results.
        check(tree, "Processes", "Activity");
        expand(tree, "Processes", "Activity");
        check(tree, "Processes", "Activity", "C1 Pick");
        List<MTModelHeader> chosen = chosen(chooser::findChosenValues);
        assertEquals(2, chosen.size());
        assertEquals(Set.of(store.model("Pick"), store.model("Pack")), new HashSet<>(chosen));

        // With Pack filtered out, only Pick remains.
        edt(() -> chooser.setFilter(model -> !model.getTitle().equals("Pack")));
        assertEquals(List.of(store.model("Pick")), chosen(chooser::findChosenValues));

        // The second click unchecks C1 Pick, after which the chooser gives an empty list.
        check(tree, "Processes", "Activity", "C1 Pick");
        assertEquals(List.of(), chosen(chooser::findChosenValues));

        // Preselecting Ship makes it the chosen value.
        edt(() -> chooser.setPreselectedValues(List.of(store.model("Ship"))));
        assertEquals(List.of(store.model("Ship")), chosen(chooser::findChosenValues));

        // Once the store is unbound, the chooser answers an empty list.
        edt(() -> component.unbindStore(store));
        assertEquals(List.of(), chosen(chooser::findChosenValues));
    }
}
