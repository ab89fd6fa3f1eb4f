/*
 * Swing tree node that carries a loading flag and a has-loaded flag beside its user object, and
 * hands string edits to a callback instead of storing them. insertSorted keeps children ordered by
 * a caller-supplied comparator, and both it and setLoad go through the DefaultTreeModel so the
 * tree is notified.
 */
package se.pelrabex.tree.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * This tree node marks whether its user object is still loading or has been
 * loaded.
 *
 */
public class LoadingTreeNode extends DefaultMutableTreeNode {

    /**
     * True while the user object's content is still being fetched; hasLoaded turns true on the
     * first setLoad call and never goes back.
     */
    private boolean loading;
    private boolean hasLoaded;
    /**
     * Receives the edited text when setUserObject gets a String; while null, such edits are
     * dropped.
     */
    private Consumer<Object> onEdit;

    public LoadingTreeNode(Object userObject) {
        super(userObject);
        loading = true;
        hasLoaded = false;
    }

    public LoadingTreeNode(Object userObject, boolean isLoading) {
        super(userObject);
        loading = isLoading;
    }

    public void setOnEdit(Consumer<Object> onEdit) {
        this.onEdit = onEdit;
    }

    
    /**
     * Must run on the event dispatch thread. The existing children must already be sorted by comp
     * and all be LoadingTreeNode, or the cast fails. Example with child keys 1, 3, 5 and new key
     * 4: binarySearch returns -3, so insertionPoint is 2 and the node lands between 3 and 5. If an
     * equal key exists and treatAsSet is true, nothing is inserted.
     */
    public void insertSorted(DefaultTreeModel treeModel, LoadingTreeNode newChild, Comparator<LoadingTreeNode> comp, boolean treatAsSet) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Must be called from event dispatch thread");
        }
        List<LoadingTreeNode> childs = new ArrayList<>();
        for (int i = 0; i < this.getChildCount(); i++) {
            childs.add((LoadingTreeNode)this.getChildAt(i));
        }
        int index = Collections.binarySearch(childs, newChild, comp);
        if (index >= 0 && !treatAsSet) {
            // model contains an object that has equal order to our new one
            treeModel.insertNodeInto(newChild, this, index);
        } else if (index < 0) {
            int insertionPoint = -(index + 1);
            treeModel.insertNodeInto(newChild, this, insertionPoint);
        }
    }

    public void setLoad(Boolean loading, DefaultTreeModel treeModel) {
        this.loading = loading;
        treeModel.nodeChanged(this);
        hasLoaded = true;
    }

    public boolean hasLoaded() {
        return hasLoaded;
    }

    public boolean isLoading() {
        return loading;
    }

    
    public boolean containsInPath(Object value) {
        for (TreeNode node : this.getPath()) {
            if (node instanceof LoadingTreeNode &&
                    ((LoadingTreeNode)node).getUserObject().equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setUserObject(Object userObject) {
        if (userObject instanceof String) {
            if (onEdit != null) {
                onEdit.accept(userObject);
            }
        } else {
            super.setUserObject(userObject);
        }
    }
}
