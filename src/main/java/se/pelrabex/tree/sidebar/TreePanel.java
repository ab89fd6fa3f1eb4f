/*
 * Builds the sidebar's Swing content around one JTree. The tree's model and its will-expand
 * listener both come from the TreeController, so expanding a node lets the controller load it. A
 * TreeRenderer draws the nodes and is told which model was last opened. One mouse listener handles
 * both the double click, which opens a model through the shell, and the popup trigger, which fills
 * a menu from the registered providers. The content selector's filter goes to the controller, and
 * the filter's component goes into the wrapper under the tree; dispose detaches what the
 * constructor attached.
 */
package se.pelrabex.tree.sidebar;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.ui.tree.UIGroupedTree;
import se.pelrabex.tree.TreeIconFactory;
import se.pelrabex.tree.TreeRenderer;
import se.pelrabex.tree.model.LoadingTreeNode;
import se.pelrabex.tree.model.TreeController;

/**
 * The sidebar's content: the controller's tree, loaded as it is expanded, with the search field
 * below it. A model's title is renamed in place, a double click opens the model in the shell and
 * a right click offers the action providers' actions for it.
 */
public class TreePanel extends JPanel {

    private final TreeController controller;
    private final TreeRenderer renderer = new TreeRenderer();
    private final JTree tree;
    /**
     * Holds only the filter component; it is emptied and refilled on each setContentSelector call,
     * so a later selector replaces the earlier one.
     */
    private final JPanel wrapper = new JPanel(new BorderLayout());
    /**
     * Copy-on-write, so a provider added or removed while showPopup iterates does not disturb the
     * loop; a provider added twice is kept once.
     */
    private final Set<ModelingActionProvider> providers = new CopyOnWriteArraySet<>();
    /**
     * Null until setShell is called, and while it is null a double click opens nothing.
     */
    private Shell shell;

    private final MouseAdapter mouseListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            MTModelHeader model = modelAt(e);
            // A click off a model (on a family, a type or empty space) gives a null model and does
            // nothing; the repaint lets the renderer mark the newly active model.
            if (model != null && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && shell != null) {
                shell.open(model);
                renderer.setActiveModel(model);
                tree.repaint();
            }
        }

        // The popup trigger comes on press on some platforms and on release on others, so both go
        // to showPopup, which checks isPopupTrigger itself.
        @Override
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }
    };

    public TreePanel(TreeController controller) {
        super(new BorderLayout());
        this.controller = controller;
        // Only a model's title can be edited; the editor starts from the title alone.
        tree = new UIGroupedTree() {
            @Override
            public boolean isPathEditable(TreePath path) {
                // A null path or a node that is not a LoadingTreeNode gives a null user object, so
                // such rows are not editable either.
                return super.isPathEditable(path) && userObject(path) instanceof MTModelHeader;
            }

            @Override
            public String convertValueToText(Object value, boolean selected, boolean expanded,
                    boolean leaf, int row, boolean hasFocus) {
                if (value instanceof LoadingTreeNode
                        && ((LoadingTreeNode) value).getUserObject() instanceof MTModelHeader) {
                    // For a model only the bare title is returned, so editing the row shown as
                    // "A10 Ship" starts from "Ship".
                    return ((MTModelHeader) ((LoadingTreeNode) value).getUserObject()).getTitle();
                }
                return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
            }
        };
        tree.setModel(controller.getTreeModel());
        tree.setCellRenderer(renderer);
        // The edited text reaches the node's onEdit through LoadingTreeNode.setUserObject.
        tree.setEditable(true);
        // Removed again in dispose, so the same controller must stay in this field for that
        // removal to match.
        tree.addTreeWillExpandListener(controller);
        tree.addMouseListener(mouseListener);
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane, BorderLayout.CENTER);
        // Five pixels of top margin separate the filter component from the scroll pane above it.
        wrapper.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        add(wrapper, BorderLayout.SOUTH);
    }

    public void setTreeIconFactory(TreeIconFactory factory) {
        renderer.setTreeIconFactory(factory);
    }

    public void setWidgetFactory(WidgetFactory factory) {
        renderer.setWidgetFactory(factory);
    }

    /**
     * The panel keeps no store: only the controller reads it.
     */
    public void setStore(MTStore store) {
    }

    public void setShell(Shell shell) {
        this.shell = shell;
    }

    /**
     * The panel keeps no binder: nothing in it uses one.
     */
    public void setBinder(Binder binder) {
    }

    /**
     * The filter searches the models; its component is shown below the tree.
     */
    public void setContentSelector(ContentSelectorFactory selector) {
        // The filter is built for MTModel, so the search covers models only, and the controller
        // receives it before its component is shown.
        ContentFilter filter = selector.createContentFilter(MTModel.class);
        controller.setContentFilter(filter);
        // Clearing first keeps repeated calls from stacking filter components in the wrapper.
        wrapper.removeAll();
        wrapper.add(filter.getFilterComponent(), BorderLayout.CENTER);
        // Components were swapped on a panel that may already be laid out, so the layout must be
        // redone.
        revalidate();
    }

    public void addActionProvider(ModelingActionProvider provider) {
        providers.add(provider);
    }

    public void removeActionProvider(ModelingActionProvider provider) {
        providers.remove(provider);
    }

    /**
     * An edit in progress is ended and kept.
     */
    public void focusLost() {
        if (tree.isEditing()) {
            tree.stopEditing();
        }
    }

    /**
     * Only the renderer and the two listeners added in the constructor are released; the provider
     * set and the shell are left as they are.
     */
    public void dispose() {
        renderer.dispose();
        tree.removeTreeWillExpandListener(controller);
        tree.removeMouseListener(mouseListener);
    }

    private void showPopup(MouseEvent e) {
        MTModelHeader model = modelAt(e);
        // Both events of one right click reach here; only the one flagged as the popup trigger
        // passes, and only over a model.
        if (model == null || !e.isPopupTrigger()) {
            return;
        }
        // The row under the pointer is selected first, so the menu visibly belongs to that model
        // and not to the earlier selection.
        tree.setSelectionPath(tree.getPathForLocation(e.getX(), e.getY()));
        JPopupMenu menu = new JPopupMenu();
        // Actions are added in the set's iteration order, and each provider's actions in the order
        // its list gives them.
        for (ModelingActionProvider provider : providers) {
            for (Action action : provider.getActions(model)) {
                menu.add(action);
            }
        }
        // An empty menu is not shown, so a right click with no providers, or with no actions for
        // this model, shows nothing.
        if (menu.getComponentCount() > 0) {
            menu.show(tree, e.getX(), e.getY());
        }
    }

    /**
     * A point below the last row gives a null path, which userObject turns into null.
     */
    private MTModelHeader modelAt(MouseEvent e) {
        Object userObject = userObject(tree.getPathForLocation(e.getX(), e.getY()));
        return userObject instanceof MTModelHeader ? (MTModelHeader) userObject : null;
    }

    /**
     * Both callers treat the null returned for a null path or a foreign node as "not a model".
     */
    private static Object userObject(TreePath path) {
        if (path != null && path.getLastPathComponent() instanceof LoadingTreeNode) {
            return ((LoadingTreeNode) path.getLastPathComponent()).getUserObject();
        }
        return null;
    }
}
