/*
 * Builds a TreeSidebar on an in-memory store, shell and configuration store, and gives tests
 * access to its tree by row labels. bind must run before labels, expand or showBreakdowns, since
 * sidebar and tree are set only there. dispose does nothing when bind never ran.
 */
package se.pelrabex.tree.sidebar;

import static se.pelrabex.tree.Trees.edt;
import static se.pelrabex.tree.Trees.find;
import static se.pelrabex.tree.Trees.path;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTree;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.host.Host;
import se.pelrabex.host.HostShell;
import se.pelrabex.host.HostWidgetFactory;
import se.pelrabex.host.MemoryConfigurationStore;
import se.pelrabex.host.MemoryStore;
import se.pelrabex.host.SearchSelector;
import se.pelrabex.tree.Trees;
import se.pelrabex.tree.model.LoadingTreeNode;

/** A TreeSidebar bound to the stand-in application as its component runtime binds it. */
public class SidebarFixture {

    public final MemoryStore store;
    public final HostShell shell = new HostShell();
    public final MemoryConfigurationStore configs = new MemoryConfigurationStore();
    public TreeSidebar sidebar;
    public JTree tree;

    public SidebarFixture() {
        this(Trees.REPOSITORY);
    }

    public SidebarFixture(List<String> repository) {
        store = MemoryStore.read(repository);
    }

    public SidebarFixture bind() {
        return bind(store.getExtensions());
    }

    public SidebarFixture bind(List<ModelExtension> extensions) {
        edt(() -> {
            sidebar = Host.bindSidebar(store, configs, shell, new HostWidgetFactory(), new SearchSelector(store), extensions);
            // The first JTree found in the content is taken as the sidebar's tree.
            tree = find(sidebar.getContent(), JTree.class);
        });
        return this;
    }

    /** The labels of the children of the node at these labels. */
    public List<String> labels(String... labels) {
        // The path lookup and the reading of children happen in one event dispatch task, so the
        // tree cannot change between them.
        return edt(() -> Trees.labels(tree.getModel(), path(tree.getModel(), labels).getLastPathComponent()));
    }

    public LoadingTreeNode expand(String... labels) {
        return Trees.expand(tree, labels);
    }

    /** Turns breakdowns on in the sidebar's settings and saves them. */
    public void showBreakdowns() {
        edt(() -> {
            TreeSettings settings = (TreeSettings) sidebar.getSettings();
            // The editor's first check box is taken as the breakdowns switch; saving applies it,
            // which the settings tests show reaches both the controller and the configuration
            // store.
            find(settings.getEditorComponent(), JCheckBox.class).setSelected(true);
            settings.saveSettings(settings.getEditorComponent());
        });
    }

    public void dispose() {
        if (sidebar != null) {
            edt(() -> sidebar.deactivate(null));
        }
    }
}
