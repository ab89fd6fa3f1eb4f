/* Stand-in for the host application's UI library: the application cannot be had here. */
package se.pelrabex.mt.ui.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class UIGroupedTreeModel extends DefaultTreeModel {

    public UIGroupedTreeModel(TreeNode root) {
        super(root);
    }

    public Group createGroup(String name) {
        return new Group(name);
    }

    /** The user object of a group node, shown by its name. */
    public static class Group {

        private final String name;

        public Group(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
