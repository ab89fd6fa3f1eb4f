/*
 * Lets a Swing tree view switch between a fixed original tree model and a search-result tree that
 * is built in the background from a content filter. Views get one DelegateTreeModel, which
 * forwards every TreeModel call to whichever model is current and passes on that model's events.
 * When the target model is swapped, it fires a structure change. A filter change starts a
 * SearchLoader worker that runs the query off the event thread, sorts the headers and installs a
 * grouped result tree unless it was aborted first. Clearing the filter or reloading the repository
 * puts the original model back, and while results are shown, revision and removal notices update
 * the matching nodes by UUID.
 */
package se.pelrabex.tree.sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.ui.tree.UIGroupedTreeModel;
import se.pelrabex.tree.model.LoadingTreeNode;
import se.pelrabex.tree.model.ReloadListener;

/**
 * Delegate tree model used to switch between actual model and search model.
**/
public class TreeSearchModel implements ReloadListener {

    private static final Logger LOG = Logger.getLogger(TreeSearchModel.class.getName());

    private final TreeModel originalModel;
    /**
     * The only model handed to views. It points at the original model from construction, so it is
     * never without a delegate.
     */
    private final DelegateTreeModel delegateModel = new DelegateTreeModel();
    private Shell shell;
    /**
     * Stays null until setContentFilter is called; until then search does nothing and reload skips
     * the filter reset.
     */
    private final AtomicReference<ContentFilter> contentFilter = new AtomicReference();
    /**
     * The latest search worker. Starting a new search or a reload aborts it, so a slow, older
     * result cannot replace a newer state.
     */
    private volatile SearchLoader currentLoader;
    /**
     * Raised only while reload resets the filter, so the change event that reset fires does not
     * call back into search or reload.
     */
    private boolean ignoreFilterChange;
    /**
     * Resolves a UUID to the full model for renaming; an empty Optional makes the rename fail with
     * a warning.
     */
    private final Function<UUID, Optional<MTModel>> loadMTModel;

    public TreeSearchModel(TreeModel original, Function<UUID, Optional<MTModel>> loadMTModel) {
        originalModel = original;
        delegateModel.setDelegate(original);
        this.loadMTModel = loadMTModel;
    }

    public void setShell(Shell shell)
    {
        this.shell = shell;
    }

    public TreeModel getFilteredTreeModel()
    {
        return delegateModel;
    }

    /**
     * @return the main unfiltered tree model.
    **/
    public TreeModel getOriginalTreeModel()
    {
        return originalModel;
    }

    public ContentFilter getContentFilter()
    {
        return contentFilter.get();
    }

    /**
     * Each call adds a fresh listener to the given filter. A filtering state starts a search, and
     * any other state restores the original tree through reload.
     */
    public void setContentFilter(ContentFilter contentFilter)
    {
        this.contentFilter.set(contentFilter);
        contentFilter.addChangeListener(evt -> {
            if (!ignoreFilterChange) {
                if (contentFilter.isFiltering()) {
                    search();
                } else {
                    reload(null);
                }
            }
        });
    }

    /**
     * Ignored while the original tree is shown. Otherwise every result node carrying this model's
     * UUID gets the new revision as its user object.
     */
    public void revisionCreated(MTModel model)
    {
        if (delegateModel.getDelegate() != originalModel) {
            delegateModel.revisionCreated(model);
        }
    }

    /**
     * Ignored while the original tree is shown. Otherwise result nodes with this UUID are removed
     * from the result tree.
     */
    public void modelRemoved(String uuid)
    {
        if (delegateModel.getDelegate() != originalModel) {
            delegateModel.modelRemoved(uuid);
        }
    }

    @Override
    public void reload(MTRepository repository)
    {
        // Aborting first stops a running search from installing its result after the original tree
        // has been restored.
        if (currentLoader != null) {
            currentLoader.abort();
        }
        if (contentFilter.get() != null) {
            ignoreFilterChange = true;
            contentFilter.get().reset();
            ignoreFilterChange = false;
        }
        delegateModel.setDelegate(originalModel);
    }

    /**
     * Any running search is aborted even when no filter is set, in which case no new search
     * starts.
     */
    public void search()
    {
        if (currentLoader != null) {
            currentLoader.abort();
        }
        if (contentFilter.get() != null) {
            currentLoader = new SearchLoader(contentFilter.get(), delegateModel, shell, loadMTModel);
            currentLoader.execute();
        }
    }

    /**
     * Runs one filter query on a worker thread and builds the result tree. Its result is applied
     * to the shared delegate only if no later search or reload has aborted it.
     */
    private static class SearchLoader extends SwingWorker<TreeModel, Void> {

        private final ResourceBundle langBundle = ResourceBundle.getBundle("LangBundle", Locale.getDefault());
        private final ContentFilter contentFilter;
        private final Shell shell;
        /**
         * Volatile because abort may be called on a different thread from the one that reads the
         * flag in done. Aborting does not stop the query; it only keeps the result from being
         * installed.
         */
        private volatile boolean aborted = false;
        private final DelegateTreeModel delegate;
        private final Function<UUID, Optional<MTModel>> loadMTModel;

        public SearchLoader(ContentFilter contentFilter, DelegateTreeModel delegate, Shell shell, Function<UUID, Optional<MTModel>> loadMTModel)
        {
            this.delegate = delegate;
            this.contentFilter = contentFilter;
            this.shell = shell;
            this.loadMTModel = loadMTModel;
        }

        public void abort()
        {
            aborted = true;
        }

        @Override
        protected TreeModel doInBackground() throws Exception {
            List<MTModelHeader> models = new ArrayList();
            // Every header the query yields is gathered before sorting, because the sort needs the
            // complete list.
            contentFilter.filterContent().execute().getHeaderIterator(MTModelHeader.class).forEach(models::add);
            Collections.sort(models, new ModelComparator());
            return createSearchResultModel(models);
        }

        /**
         * Runs on the event dispatch thread, where swapping the delegate and notifying views is
         * allowed.
         */
        @Override
        protected void done()
        {
            try {
                if (!aborted) {
                    delegate.setDelegate(get());
                }
            } catch (ExecutionException ex) {
                // A failed query is rethrown unchecked, so it surfaces on the event thread instead
                // of leaving the old tree in place without notice.
                throw new RuntimeException(ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(SearchLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /**
         * Builds a fixed root, adds a single group node with the localized label under it, and
         * adds one child per header in the order already sorted.
         */
        private TreeModel createSearchResultModel(List<MTModelHeader> result)
        {
            LoadingTreeNode root = new LoadingTreeNode("Search result");
            UIGroupedTreeModel treeModel = new UIGroupedTreeModel(root);
            LoadingTreeNode groupNode = new LoadingTreeNode(treeModel.createGroup(langBundle.getString("TreeSearchModel.searchResult")), false);
            root.add(groupNode);
            for (MTModelHeader model : result) {
                LoadingTreeNode node = new LoadingTreeNode(model, false);
                // Parsed once per header. A UUID string that is not in UUID form throws here and
                // fails the whole search.
                UUID modelUUID = UUID.fromString(model.getUUID());
                // A rename proceeds only when the edited value is a String that differs from the
                // node's current title. The check reads the node's current user object, so a
                // second edit is compared against the latest saved title.
                node.setOnEdit(nodeTitle -> {
                    if (nodeTitle instanceof String) {
                        String title = (String) nodeTitle;
                        Object userObject = node.getUserObject();
                        if (userObject instanceof MTModelHeader) {
                            MTModelHeader userModelHeader = (MTModelHeader) userObject;
                            if (!userModelHeader.getTitle().equals(title)) {
                                // Loading and saving run off the event thread. done then puts the
                                // saved model into the node on the event thread.
                                new SwingWorker<Optional<MTModel>, Void>() {
                                    @Override
                                    protected Optional<MTModel> doInBackground() throws Exception {
                                        Optional<MTModel> expanded = loadMTModel.apply(modelUUID);
                                        if (expanded.isPresent()) {
                                            expanded.get().setTitle(title);
                                            expanded.get().save();
                                        }
                                        return expanded;
                                    }

                                    @Override
                                    protected void done() {
                                        try {
                                            get().ifPresentOrElse(node::setUserObject , () -> {
                                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Failed to rename model, store is not set.");
                                                if (shell != null) {
                                                    shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.WARN, "Failed to rename model", "The model might be approved or currently edited by another user."));
                                                }
                                            });
                                        } catch (ExecutionException | InterruptedException ex) {
                                            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
                                            if (shell != null) {
                                                shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.WARN, "Failed to rename model", "The model might be approved or currently edited by another user."));
                                            }
                                        }
                                    }

                                }.execute();
                            }
                        }

                    }
                });
                groupNode.add(node);
            }
            return treeModel;
        }

    }

    /**
     * Orders headers by prefix, then by title ignoring case, then by UUID, so the order is fixed
     * even when prefix and title match. For example, with equal prefixes, "Alpha" sorts before
     * "beta".
     */
    private static class ModelComparator implements Comparator<MTModelHeader> {

        private final AlphaNumComparator stringComp = new AlphaNumComparator();

        @Override
        public int compare(MTModelHeader o1, MTModelHeader o2)
        {
            int result = comparePrefixes(o1.getPrefix(), o2.getPrefix());
            if (result == 0) {
                result = o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
            if (result == 0) {
                result = o1.getUUID().compareTo(o2.getUUID());
            }
            return result;
        }

        private int comparePrefixes(String prefix1, String prefix2)
        {
            // A header with a prefix sorts before one without. Two missing prefixes count as equal
            // and fall through to the title.
            if (prefix1 != null && prefix2 == null) {
                return -1;
            } else if (prefix1 == null && prefix2 != null) {
                return  1;
            } else if (prefix1 != null && prefix2 != null) {
                return stringComp.compare(prefix1, prefix2);
            } else {
                return 0;
            }
        }

    }

    /**
     * Delegate delegates all calls to another tree model, delegate is
     * changeable.
    **/
    private static class DelegateTreeModel implements TreeModel {

        /**
         * The views registered on this wrapper. They are kept apart from the delegate, so they
         * stay registered across swaps.
         */
        private final EventListenerList listeners = new EventListenerList();
        /**
         * One shared instance, so it can be detached from the old delegate when the delegate
         * changes.
         */
        private final TreeModelListener delegateListener = new DelegateTreeModelListener();
        private TreeModel delegate;

        public DelegateTreeModel()
        {
        }

        public TreeModel getDelegate()
        {
            return delegate;
        }

        public void revisionCreated(MTModel model)
        {
            findNodesFor(model.getUUID()).forEach((node) -> {
                node.setUserObject(model);
            });
        }

        public void modelRemoved(String uuid)
        {
            findNodesFor(uuid).forEach((node) -> {
                // removeNodeFromParent fires a removal event, which delegateListener passes on to
                // the views. Delegates of other model types keep the node.
                if (delegate instanceof DefaultTreeModel) {
                    ((DefaultTreeModel) delegate).removeNodeFromParent(node);
                }
            });
        }

        /**
         * Setting the same instance does nothing, which avoids a structure change that would
         * rebuild the view. The listener is moved from the old delegate to the new one before
         * views are told, so the old model's later events are not passed on. A null argument
         * throws.
         */
        public void setDelegate(TreeModel nextDelegate)
        {
            if (delegate == nextDelegate) {
                return;
            }
            if (delegate != null) {
                delegate.removeTreeModelListener(delegateListener);
            }
            nextDelegate.addTreeModelListener(delegateListener);
            delegate = nextDelegate;
            // The event names this wrapper as its source and the new root as its path, so views
            // rebuild the whole tree.
            TreeModelEvent evt = new TreeModelEvent(this, new TreePath(delegate.getRoot()));
            for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                l.treeStructureChanged(evt);
            }
        }

        @Override
        public Object getRoot()
        {
            // Node objects belong to the current delegate, so nodes taken from an earlier delegate
            // do not fit the answers given after a swap.
            return delegate.getRoot();
        }

        @Override
        public Object getChild(Object parent, int index)
        {
            return delegate.getChild(parent, index);
        }

        @Override
        public int getChildCount(Object parent)
        {
            return delegate.getChildCount(parent);
        }

        @Override
        public boolean isLeaf(Object node)
        {
            return delegate.isLeaf(node);
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue)
        {
            delegate.valueForPathChanged(path, newValue);
        }

        @Override
        public int getIndexOfChild(Object parent, Object child)
        {
            return delegate.getIndexOfChild(parent, child);
        }

        @Override
        public void addTreeModelListener(TreeModelListener l)
        {
            listeners.add(TreeModelListener.class, l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l)
        {
            listeners.remove(TreeModelListener.class, l);
        }


        /**
         * Passes each delegate event to the wrapper's listeners unchanged, so the event's source
         * stays the delegate model.
         */
        private class DelegateTreeModelListener implements TreeModelListener {

            public DelegateTreeModelListener()
            {
            }

            @Override
            public void treeNodesChanged(TreeModelEvent e)
            {
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesChanged(e);
                }
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e)
            {
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesInserted(e);
                }
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e)
            {
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesRemoved(e);
                }
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e)
            {
                // Only structure changes shield the other listeners from an exception thrown by
                // one of them; the other event kinds let the exception propagate and skip the
                // remaining listeners.
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    try {
                        l.treeStructureChanged(e);
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Listener threw exception on treeStructureChanged", ex);
                    }
                }
            }

        }

        /**
         * Walks the whole current tree depth-first and collects every node whose header has the
         * given UUID, so duplicates are all found. A root of any other type yields an empty list.
         */
        private List<LoadingTreeNode> findNodesFor(String uuid)
        {
            List<LoadingTreeNode> found = new ArrayList();
            if (getRoot() instanceof LoadingTreeNode) {
                Enumeration wholeTree = ((LoadingTreeNode) getRoot()).depthFirstEnumeration();
                while (wholeTree.hasMoreElements()) {
                    LoadingTreeNode next = (LoadingTreeNode) wholeTree.nextElement();
                    if (next.getUserObject() instanceof MTModelHeader) {
                        MTModelHeader model = (MTModelHeader) next.getUserObject();
                        if (model.getUUID().equals(uuid)) {
                            found.add(next);
                        }
                    }
                }
            }
            return found;
        }

    }

}
