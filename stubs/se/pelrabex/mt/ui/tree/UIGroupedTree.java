/* Stand-in for the host application's UI library: the application cannot be had here. */
package se.pelrabex.mt.ui.tree;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * A tree whose group nodes head their children; here a plain tree that hides its root, keeps it
 * expanded and draws groups as nodes.
 */
public class UIGroupedTree extends JTree {

    public UIGroupedTree() {
        setRootVisible(false);
        setShowsRootHandles(true);
    }

    public void setShowGroups(boolean showGroups) {
    }

    @Override
    protected TreeModelListener createTreeModelListener() {
        return new TreeModelHandler() {
            @Override
            public void treeNodesInserted(TreeModelEvent e) {
                super.treeNodesInserted(e);
                if (e.getTreePath().getPathCount() == 1) {
                    SwingUtilities.invokeLater(() -> expandPath(e.getTreePath()));
                }
            }
        };
    }
}
