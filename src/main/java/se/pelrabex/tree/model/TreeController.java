/*
 * Builds and keeps up to date a lazily loaded Swing tree of models from an MTStore, with one group
 * node per model family under a root, one node per model type under each group, model nodes under
 * types and breakdown models under model nodes. Expanding a node in treeWillExpand submits a
 * SwingWorker to a fixed pool, and the worker's process and done methods insert the results and
 * placeholder children on the event thread. Store callbacks for added, removed, changed and
 * revised models are posted to the event thread and patch matching nodes in place, while
 * repository, workspace, language and extension changes go through reload. reload cancels the
 * tracked workers, empties the tree and caches, notifies ReloadListeners and rebuilds the family
 * and type nodes. The tasks list, hasLoadedChildren, familyNodes and removedWhileLoading are
 * shared between the expansion handlers, the store callbacks and the workers, and shutdown clears
 * them all.
 */
package se.pelrabex.tree.model;

import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;

import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.ui.tree.UIGroupedTreeModel;
import se.pelrabex.tree.sort.TreeSearchModel;

public class TreeController extends MTModelStoreAdapter implements 
    TreeWillExpandListener, MTRepositoryStateListener, MTLanguageListener {
    private static final Logger LOG = Logger.getLogger(
        TreeController.class.getName());
    /**
     * Defining extension ID whose families openTypes always places before every other family,
     * whatever their names.
     */
    private static final UUID CORE_MODELS_ID = 
        UUID.fromString("f81e0670-082e-11e0-81e0-0800200c9a66");
    /**
     * Shortest time a background load takes, in milliseconds; a query that finishes in 120 ms is
     * followed by a 180 ms sleep before the worker returns.
     */
    private static final int MIN_LOAD_DELAY = 300;//ms
    /**
     * Cap for the growing batch size in ModelLoader, where the batches run 5, 50, 500, 500 and so
     * on.
     */
    private static final int MAX_BATCH_SIZE = 500;
    /**
     * User object of placeholder children; a placeholder gives a node a child so it shows as
     * expandable before its real children are loaded, and several methods look for it to know
     * whether loading is still pending.
     */
    public static final String LOADING_NODE = "loading.node";
    /**
     * Held in an AtomicReference because it is read both on the event thread and inside the
     * workers' doInBackground methods on pool threads.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private Shell shell;
    /**
     * Unfiltered tree model that every insertion and removal goes through; searchModel wraps it to
     * give the filtered view.
     */
    private final UIGroupedTreeModel treeModel;
    private final String rootValue  = "models";
    private final LoadingTreeNode root;
    /**
     * Keyed by extension UUID, so adding an extension with a UUID that is already present replaces
     * the earlier one.
     */
    private final Map<UUID, ModelExtension> extensions;
    /**
     * Model types of each family, rebuilt from every registered extension by addExtension;
     * removeExtension edits these lists in place with removeAll.
     */
    private final Map<ModelFamily, List<ModelType>> types;
    /**
     * Group node built for each family by openTypes, used by treeWillExpand to find which family
     * an expanding group belongs to.
     */
    private final Map<ModelFamily, LoadingTreeNode> familyNodes;
    /**
     * Nodes whose children have already been requested, so a second expansion does not start
     * another loader; emptied by shutdown and changed only on the event thread.
     */
    private final Set<LoadingTreeNode> hasLoadedChildren;
    /**
     * Headers removed from a type while a ModelLoader for that type may still be publishing;
     * ModelLoader.process skips them and its done removes the entry for its type.
     */
    private final Map<ModelType, Set<MTModelHeader>> removedWhileLoading;
    /**
     * Not final because shutdown closes this pool and replaces it with a new one.
     */
    private ExecutorService swingWorkerPool = createThreadPool();
    private final EventListenerList listeners = new EventListenerList();
    private final TreeSearchModel searchModel;
    private final Set<ModelingRules> modelingRules;
    /**
     * When false the loaders skip the breakdown query and report every model as having none, so no
     * model node gets a placeholder child.
     */
    private boolean showBreakdowns = false;
    private final TreeSelectionModel treeSelectionModel;
    /**
     * Volatile because store callbacks write it while worker threads read it at the start of
     * doInBackground.
     */
    private volatile boolean workspaceActive = true;

    public TreeController() {
        types = new HashMap<>();
        extensions = new ConcurrentHashMap<>();
        familyNodes = new HashMap<>();
        hasLoadedChildren = new HashSet<>();
        removedWhileLoading = new HashMap<>();
        // root is assigned inside the constructor argument so the tree model is built around the
        // same node the controller keeps.
        treeModel = new UIGroupedTreeModel(root = new LoadingTreeNode(rootValue, false));
        treeModel.nodeStructureChanged(root);
        // The search model gets loadMTModel as a callback for loading a full model by UUID.
        searchModel = new TreeSearchModel(treeModel, this::loadMTModel);
        modelingRules = new HashSet<>();
        treeSelectionModel = new TreeSelectionModel();
        // addReloadListener is final, so this constructor call cannot reach an override; the
        // search model is thereby reset on every reload.
        addReloadListener(searchModel);
    }
    
    /**
     * Sets the content filter used by the search model.
     */
    public void setContentFilter(final ContentFilter contentFilter) {
        searchModel.setContentFilter(contentFilter);
    }
    
    public boolean isShowBreakdowns() {
        return showBreakdowns;
    }
    
    /**
     * Rebuilds the whole tree only when the value changes, since existing model nodes got or
     * skipped breakdown placeholders under the old setting.
     */
    public void setShowBreakdowns(boolean showBreakdowns) {
        if (showBreakdowns != this.showBreakdowns) {
            this.showBreakdowns = showBreakdowns;
            reload();
        }
    }
    
    public void setShell(Shell shell) {
        this.shell = shell;
        this.searchModel.setShell(shell);
    }
    
    /**
     * Stops loading and empties the tree before detaching the three store listeners; the store
     * reference itself stays set.
     */
    public void dispose() {
        shutdown(true);
        if (store.get() != null) {
            store.get().getModelStore().removeMTModelStoreListener(this);
            store.get().removeRepositoryStateListener(this);
            store.get().removeLanguageListener(this);
        }
    }
    
    public TreeModel getTreeModel() {
        // Views should use this filtered model; getOriginalTreeModel returns the unfiltered one.
        return searchModel.getFilteredTreeModel();
    }
    
    public TreeSearchModel getTreeSearchModel() {
        return searchModel;
    }
    
    public TreeModel getOriginalTreeModel() {
        return searchModel.getOriginalTreeModel();
    }
    
    public final void addReloadListener(ReloadListener l) {
        listeners.add(ReloadListener.class, l);
    }
    
    public void removeReloadListener(ReloadListener l) {
        listeners.remove(ReloadListener.class, l);
    }
    
    /**
     * Detaches from the previous store before attaching to the new one, so events are not received
     * twice. A null argument detaches the listeners but leaves the previous store in the
     * reference. reload runs in every case.
     */
    public void setStore(MTStore store) {
        if (this.store.get() != null) {
            this.store.get().removeRepositoryStateListener(this);
            this.store.get().removeLanguageListener(this);
            this.store.get().getModelStore().removeMTModelStoreListener(this);
        }
        if (store != null) {
            this.store.set(store);
            this.store.get().addRepositoryStateListener(this);
            this.store.get().addLanguageListener(this);
            this.store.get().getModelStore().addMTModelStoreListener(this);
        }
        reload();
    }
    
    public void addModelingRules(final ModelingRules rules) {
        modelingRules.add(rules);
    }
    
    public void removeModelingRules(final ModelingRules rules) {
        modelingRules.remove(rules);
    }

    public Collection<ModelingRules> getModelingRules() {
        // Returns a copy, so callers can iterate it while rules are added or removed.
        return new HashSet<>(modelingRules);
    }

    public List<ModelType> getModelTypes() {
        // Flattens the type lists of all families; the order follows HashMap iteration over
        // families.
        return types.values().stream().flatMap(List::stream).collect(Collectors.toList());
    }
    
    public Optional<MTModel> loadMTModel(final UUID uuid) {
        // Needs a store with a current workspace; an unknown UUID gives an empty Optional because
        // findModel's null result is wrapped.
        return Optional.ofNullable(store.get().getCurrentWorkspace().findModel(uuid.toString()));
    }
    
    public void addExtension(ModelExtension extension) {
        // After registering, types is rebuilt from the families of every registered extension;
        // Collectors.toMap throws IllegalStateException if two extensions return equal families.
        extensions.put(extension.getUUID(), extension);
        types.clear();
        types.putAll(extensions.values().stream().map(ext -> ext.getFamilies())
            .flatMap(familyList -> familyList.stream())
            .collect(Collectors.toMap(fam -> fam, fam -> fam.getModelTypes())));
        reload();
    }
    
    /**
     * Drops the extension's families and their group nodes, forgets the loaded state of those
     * groups' type nodes, then removes from every remaining family list the types whose defining
     * extension has this UUID, and finally reloads.
     */
    public void removeExtension(final ModelExtension extension) {
        extensions.remove(extension.getUUID());
        extension.getFamilies().forEach(fam -> types.remove(fam));
        extension.getFamilies().stream().map(fam -> familyNodes.remove(fam))
            .filter(node -> node != null).forEach(node -> {
                for (int i = 0; i < node.getChildCount(); i++) {
                    hasLoadedChildren.remove(node.getChildAt(i));
                }
            });
        types.forEach((fam, mTypes) -> mTypes.removeAll(mTypes.stream()
            .filter(type -> extension.getUUID().equals(type.definedBy().getUUID()))
            .collect(Collectors.toList())));
        reload();
    }
    
    /**
     * Workers started by this controller, kept so shutdown can cancel them; synchronized because
     * workers remove themselves from pool threads while the event thread adds to it.
     */
    private final List<SwingWorker> tasks = Collections.synchronizedList(new ArrayList<>());
    @Override
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        Object last = event.getPath().getLastPathComponent();
        LoadingTreeNode expanding = (LoadingTreeNode) last;
        Object userObject = expanding.getUserObject();
        if (userObject instanceof MTModelHeader) {
            if (!hasLoadedChildren.contains(expanding)) {
                BreakdownLoader loader = new BreakdownLoader();
                loader.init(expanding, (MTModelHeader) userObject);
                swingWorkerPool.submit(loader);
                hasLoadedChildren.add(expanding);
                tasks.add(loader);
            }
        } else if (userObject instanceof ModelType) {
            ModelType type = (ModelType) userObject;
            if (!hasLoadedChildren.contains(expanding)) {
                ModelLoader loader = new ModelLoader();
                // findNodeFor returns the first node in depth-first order whose type ID matches,
                // which can differ from the expanding node only if the same type appears twice.
                loader.init(type, findNodeFor(type));
                swingWorkerPool.submit(loader);
                hasLoadedChildren.add(expanding);
                tasks.add(loader);
            }
        } else if (userObject instanceof UIGroupedTreeModel.Group) {
            if (!hasLoadedChildren.contains(expanding)) {
                List<ModelType> modelTypes = null;
                // Finds the family by identity of its group node; a group with no matching family
                // starts no loader.
                for (Map.Entry<ModelFamily,LoadingTreeNode> entry : familyNodes.entrySet()) {
                    if (entry.getValue() == expanding) {
                        modelTypes = types.get(entry.getKey());
                    }
                }
                if (modelTypes != null) {
                    IsLeafLoader loader = new IsLeafLoader();
                    loader.init(modelTypes);
                    swingWorkerPool.submit(loader);
                    tasks.add(loader);
                }
            }
            // The group is marked even when no family matched, so it is not checked again.
            hasLoadedChildren.add(expanding);
        }
    }

    @Override
    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
        
    }
    
    /**
     * Tree changes are posted to the event thread. A model is inserted only when its type node has
     * no children or has already loaded them; a type node holding just an unloaded placeholder is
     * skipped because its ModelLoader will fetch the model on expansion.
     */
    public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repo) {
        SwingUtilities.invokeLater(() -> {
            ModelType type = model.getType();
            try {
                // If no type node matches, findNodeFor returns a detached node, so the insertion
                // below changes nothing visible.
                LoadingTreeNode typeNode = findNodeFor(type);
                if (typeNode.getChildCount() == 0 || hasLoadedChildren.contains(typeNode)) {
                    LoadingTreeNode newChild = createModelNode(model);
                    MTLanguage lang = store.get().getCurrentLanguage();
                    typeNode.insertSorted(
                        treeModel, newChild, new ModelNodeComparator(lang), true);
                }
            } catch (IllegalArgumentException ex) {
                // An IllegalArgumentException, for example from UUID.fromString in createModelNode
                // on a malformed UUID, is logged at WARNING.
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
            }
        });
    }

    /**
     * Collects every node showing the removed model, including breakdown copies, and the node of
     * its type if that node's only child is a placeholder. The nodes are removed and each header
     * recorded in removedWhileLoading, so a ModelLoader still publishing for this type does not
     * add it back.
     */
    public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo) {
        SwingUtilities.invokeLater(() -> {
            List<DefaultMutableTreeNode> toRemove = new ArrayList<>();
            // One-element array because the lambda below can only capture effectively final
            // locals.
            DefaultMutableTreeNode[] typeToReload = new DefaultMutableTreeNode[1];
            // traverse visits children before their parent, so the whole tree is scanned in
            // post-order.
            traverse(root, node -> {
                Object o = node.getUserObject();
                if (o instanceof MTModelHeader) {
                    if (((MTModelHeader) o).getUUID().equals(modelUUID)) {
                        toRemove.add(node);
                    }
                } else if (o instanceof ModelType) {
                    if (o.equals(type)) {
                        //check if reload node is present
                        if (node.getChildCount() == 1 && node.getChildAt(0) instanceof DefaultMutableTreeNode) {
                            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(0);
                            if (child.getUserObject().equals(LOADING_NODE)) {
                                typeToReload[0] = node;
                            }
                        }
                    }
                }
            });
            toRemove.forEach((node) -> {
                treeModel.removeNodeFromParent(node);
                MTModelHeader removed = (MTModelHeader) node.getUserObject();
                // Creates the type's set on first use; it stays until a ModelLoader for this type
                // finishes or shutdown runs.
                Set<MTModelHeader> removedSet = removedWhileLoading.get(type);
                if (removedSet == null) {
                    removedSet = new HashSet<>();
                    removedWhileLoading.put(type, removedSet);
                }
                removedSet.add(removed);
            });       
            // A type node holding only a placeholder has its model count fetched again, so the
            // placeholder is dropped if the type now has no models.
            if (typeToReload[0] != null) {
                IsLeafLoader loader = new IsLeafLoader();
                loader.init(type);
                swingWorkerPool.submit(loader);
                tasks.add(loader);
            }
            searchModel.modelRemoved(modelUUID);
        });
    }

    /**
     * Acts on the numeric event type: 2 re-sorts every node of the model, 0 starts a
     * BreakdownFinder per top-level node, and 1 removes a placeholder sibling of a nested node.
     * Any other value changes nothing.
     */
    public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
        SwingUtilities.invokeLater(() -> {
            if (event.getEventType() == 2) {
                reinsertModel(model);
            } else if (event.getEventType() == 0) {
                List<LoadingTreeNode> containingNodes = findNodesFor(model);
                // Levels count from the root at 0, groups at 1 and types at 2, so level 3 or less
                // keeps only the model nodes directly under a type; a model shown once at level 3
                // starts one finder.
                containingNodes.stream().filter(node -> node.getLevel() <= 3).forEach(node -> {
                    BreakdownFinder bf = new BreakdownFinder();
                    bf.init(event.getSymbol(), event.getEdge(), model);
                    swingWorkerPool.submit(bf);
                    tasks.add(bf);
                });
            } else if (event.getEventType() == 1) {
                List<LoadingTreeNode> containingNodes = findNodesFor(model);
                // For a nested node whose parent has exactly two children, takes the other child
                // and removes it if it is a placeholder; a parent with children [placeholder,
                // model] keeps only the model.
                containingNodes.stream().filter(node -> node.getLevel() > 3)
                    .filter(node -> node.getParent().getChildCount() == 2)
                    .map(node -> node.getParent().getIndex(node) == 0 ? 
                        node.getParent().getChildAt(1) : node.getParent().getChildAt(0))
                    .filter(other -> other instanceof LoadingTreeNode).map(other -> (LoadingTreeNode) other)
                    .filter(other -> TreeController.LOADING_NODE.equals(other.getUserObject()))
                    .forEach(node -> {
                        treeModel.removeNodeFromParent(node);
                    });
            }
        });
    }

    public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
        SwingUtilities.invokeLater(() -> {
            // Replaces the header in every node of the model and re-sorts them, then tells the
            // search model.
            reinsertModel(model);
            searchModel.revisionCreated(model);
        });
    }

    public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        // Allows background loading again after repositoryClosing cleared the flag.
        workspaceActive = true;
    }

    public void workspaceOpened(MTWorkspaceHeader workspace) {
        SwingUtilities.invokeLater(() -> {
            // Rebuilt on the event thread because reload changes the tree.
            reload();
        });
    }

    public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        // Cleared before waiting for the event thread, so workers already running in
        // doInBackground return early.
        workspaceActive = false;//ASAP
        final Runnable swingRunner = () -> {
            //stop loading and clear the tree
            shutdown(true);
        };
        // shutdown changes the tree, so it runs on the event thread; invokeAndWait blocks the
        // caller until the tree is empty.
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(swingRunner);
            } catch (InterruptedException | InvocationTargetException ex) {
                // An interrupted wait is only logged; the posted shutdown may still run later on
                // the event thread.
                Logger.getLogger(TreeController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void languageAdded(MTLanguage language) {
        SwingUtilities.invokeLater(() -> {
            reload();
        });
    }

    public void languageEdited(MTLanguage language) {
        //won't resort here, that only happens on change
    }

    public void languageRemoved(MTLanguage language) {
        SwingUtilities.invokeLater(() -> {
            reload();
        });
    }

    /**
     * Re-sorts the model children of every type node, the grandchildren of root, for the new
     * language; breakdown levels keep their order.
     */
    public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        final Runnable swingRunner = () -> {
            List<LoadingTreeNode> typeNodes = new ArrayList<>();
            for (int i=0 ; i < root.getChildCount() ; i++ ) {
                for (int j=0 ; j < root.getChildAt(i).getChildCount() ; j++ ) {
                    typeNodes.add((LoadingTreeNode) root.getChildAt(i).getChildAt(j));
                }
            }
            sort(typeNodes, newLanguage);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }
    
    /**
     * Order matters: shutdown cancels workers and empties the tree, listeners then reset against
     * the current repository, and openTypes builds the groups and types again.
     */
    public void reload() {
        shutdown(true);
        fireReload();
        openTypes();
    }
    
    public TreeSelectionModel getTreeSelectionModel() {
        return treeSelectionModel;
    }
    
    private void fireReload() {
        // Listeners receive null when no store is set.
        MTRepository repository = null;
        if (store.get() != null) {
            repository = store.get().getCurrentRepository();
        }
        for (ReloadListener l : listeners.getListeners(ReloadListener.class)) {
            l.reload(repository);
        }
    }
    
    /**
     * Each node of the model is detached, given the new header and reinserted in sorted order. A
     * top-level node goes back under its type node, a deeper node under its current parent. The
     * parent is found before removal, since after removeNodeFromParent getParent returns null.
     */
    private void reinsertModel(MTModelHeader model) {
        ModelNodeComparator comp = new ModelNodeComparator(store.get().getCurrentLanguage());
        List<LoadingTreeNode> found = findNodesFor(model);
        found.forEach(node -> {
            LoadingTreeNode parent = node.getLevel() <= 3 ? findNodeFor(model.getType()) : (LoadingTreeNode) node.getParent();
            treeModel.removeNodeFromParent(node);
            node.setUserObject(model);
            parent.insertSorted(treeModel, node, comp,true);
        });
    }
    
    /**
     * Stops the pool from taking new tasks, cancels each tracked worker without interrupting it,
     * clears every cache and removes the root's children one at a time through the tree model so
     * views get removal events. A new pool is created last so later expansions can submit again.
     */
    private void shutdown(boolean block) {
        swingWorkerPool.shutdown();
        synchronized(tasks) {
            Iterator<SwingWorker> taskIterator = tasks.iterator();
            while (taskIterator.hasNext()) {
                SwingWorker w = taskIterator.next();
                w.cancel(false);
            }
            tasks.clear();
        }
        removedWhileLoading.clear();
        hasLoadedChildren.clear();
        familyNodes.clear();
        while(root.getChildCount() > 0) {
            treeModel.removeNodeFromParent((LoadingTreeNode) root.getChildAt(0));
        }
        swingWorkerPool = createThreadPool();
    }
    
    private static ExecutorService createThreadPool() {
        // Ten threads, so at most ten loaders run at once and further submissions queue.
        return Executors.newFixedThreadPool(10);
    }
    
    /**
     * Builds the root's groups from types. Families with no model types are left out, the core
     * extension's families come first and the rest are ordered by name ignoring case, so core
     * "Basic", "data" and "Process" give Basic, data, Process. Type nodes start without children;
     * placeholders come when the group is expanded and IsLeafLoader counts.
     */
    private void openTypes()  {
        root.removeAllChildren(); 

        treeModel.nodeStructureChanged(root);
        hasLoadedChildren.remove(root);
        familyNodes.clear();
        treeSelectionModel.clear();
        List<ModelFamily> families = types.keySet().stream().filter(fam -> !fam.getModelTypes().isEmpty())
            .sorted((o1,o2) -> {
                if (o1.definedBy().getUUID().equals(CORE_MODELS_ID)) {
                    return o2.definedBy().getUUID().equals(CORE_MODELS_ID) ? 0 : -1;
                } 
                if (o2.definedBy().getUUID().equals(CORE_MODELS_ID)) {
                    return 1;
                }
                return o1.getName().compareToIgnoreCase(o2.getName());
            })
            .collect(Collectors.toList());
        // Pairs each family with its index in the sorted list so the group is inserted at that
        // position under root.
        IntStream.range(0, families.size()).mapToObj(i -> new AbstractMap.SimpleEntry<>(i, families.get(i)))
            .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()))
            .forEach((i,fam) -> {
                LoadingTreeNode extNode = new LoadingTreeNode(
                    treeModel.createGroup(fam.getName()), false);
                familyNodes.put(fam, extNode);
                types.get(fam).forEach((modelType) -> {
                    LoadingTreeNode node = new LoadingTreeNode (modelType, false);
                    // Type nodes are added before the group is inserted, so one insertion event
                    // covers the group and its types.
                    extNode.add(node);
                });
                treeModel.insertNodeInto(extNode, root, i);
            });
    }
    
    /**
     * Checks only the first child, since placeholders are inserted at index 0; after the first
     * model of a load is inserted the later calls usually find nothing to remove.
     */
    private void removeTemporaryLoadNodeIfPresent(LoadingTreeNode parent) {
        if (parent.getChildCount() > 0 && parent.getChildAt(0) instanceof LoadingTreeNode) {
            LoadingTreeNode loaderNode = (LoadingTreeNode) parent.getChildAt(0);
            if (loaderNode.getUserObject() instanceof String && 
                ((String) loaderNode.getUserObject()).equals(LOADING_NODE)) {
                treeModel.removeNodeFromParent(loaderNode);
            }
        }
    }
    
    /**
     * A model may occur at several places in the tree, e.g. as a breakdown.
     * Finds all of its nodes.
     */
    private List<LoadingTreeNode> findNodesFor(MTModelHeader searchingFor) {
        Enumeration wholeTree = root.depthFirstEnumeration();
        List<LoadingTreeNode> found = new ArrayList<>();
        while (wholeTree.hasMoreElements()) {
            LoadingTreeNode next = (LoadingTreeNode) wholeTree.nextElement();
            if (next.getUserObject() instanceof MTModelHeader) {
                MTModelHeader model = (MTModelHeader) next.getUserObject();
                if (model.getUUID().equals(searchingFor.getUUID())) {
                    found.add(next);
                }
            }
        }
        return found;
    }
    
    /**
     * Matches type nodes by ID. When none matches, it returns a new detached "loading..." node, so
     * callers that insert into it or mark it loading leave the visible tree unchanged.
     */
    private LoadingTreeNode findNodeFor(ModelType type) {
        Enumeration wholeTree = root.depthFirstEnumeration();
        while (wholeTree.hasMoreElements()) {
            LoadingTreeNode next = (LoadingTreeNode) wholeTree.nextElement();
            if (next.getUserObject() instanceof ModelType) {
                ModelType modelType = (ModelType) next.getUserObject();
                if (modelType.getID().equals(type.getID())) {
                    return next;
                }
            }
        }
        return new LoadingTreeNode("loading...");
    }
    
    /**
     * For each type node, detaches every child except placeholders, tells the tree model about the
     * removal and the structure change, then reinserts each child in sorted order with a
     * comparator for the given language. Placeholders stay where they were.
     */
    private void sort(List<LoadingTreeNode> typeNodes, MTLanguage language) {
        for (LoadingTreeNode typeNode : typeNodes) {
            List<LoadingTreeNode> modelNodes = new ArrayList<>();
            for (int i=0;i < typeNode.getChildCount();i++) {
                LoadingTreeNode modelNode = (LoadingTreeNode) typeNode.getChildAt(i);
                if (!modelNode.getUserObject().equals(LOADING_NODE)) {
                    modelNodes.add(modelNode);
                }
            }
            List<Integer> removedIndices = new ArrayList<>();
            for (LoadingTreeNode toRemove : modelNodes) {
                removedIndices.add(typeNode.getIndex(toRemove));
                typeNode.remove(toRemove);
            }
            Collections.sort(removedIndices);
            int[] indices = new int[removedIndices.size()];
            for (int i=0;i < removedIndices.size();i++) {
                indices[i] = removedIndices.get(i);
            }
            treeModel.nodesWereRemoved(typeNode, indices, modelNodes.toArray());
            treeModel.nodeStructureChanged(typeNode);
            ModelNodeComparator comp = new ModelNodeComparator(language);
            for (LoadingTreeNode modelNode : modelNodes) {
                typeNode.insertSorted(
                    treeModel, modelNode, comp, true);
            }
        }
    }
    
    private boolean hasBeenRemoved(MTModelHeader header, ModelType type) {
        // Looks up by the header's equals; a type with no recorded removals gives false.
        Set<MTModelHeader> removedSet = removedWhileLoading.get(type);
        return removedSet != null && removedSet.contains(header);
    }
    
    /**
     * Builds a model node whose edit callback renames the model. An edited String differing from
     * the current title makes a worker load the full model, set and save the title, then put the
     * loaded model into the node on the event thread. A missing model or a failure shows a warning
     * notification through shell.
     */
    private LoadingTreeNode createModelNode(MTModelHeader model) {
        // UUID.fromString throws IllegalArgumentException on a malformed UUID, before any node is
        // built.
        final UUID modelUUID = UUID.fromString(model.getUUID());
        LoadingTreeNode node = new LoadingTreeNode(model, false);
        node.setOnEdit(nodeTitle -> {
            if (nodeTitle instanceof String) {
                String title = (String) nodeTitle;
                Object userObject = node.getUserObject();
                if (userObject instanceof MTModelHeader) {
                    MTModelHeader userModelHeader = (MTModelHeader) userObject;
                    if (!userModelHeader.getTitle().equals(title)) {
                        new SwingWorker<Optional<MTModel>, Void>() {
                            @Override
                            protected Optional<MTModel> doInBackground() throws Exception {
                                Optional<MTModel> expanded = TreeController.this.loadMTModel(modelUUID);
                                if (expanded.isPresent()) {
                                    expanded.get().setTitle(title);
                                    expanded.get().save();
                                }
                                return expanded;
                            }

                            @Override
                            protected void done() {
                                try {
                                    get().ifPresentOrElse(node::setUserObject, () -> {
                                        Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to rename model, store is not set.");
                                        shell.addNotification(ShellNotification.newShellNotification(
                                            ShellNotification.Category.WARN, "Failed to rename model", "The model might be approved or currently edited by another user."
                                        ));
                                    });
                                } catch (ExecutionException | InterruptedException ex) {
                                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                                    shell.addNotification(ShellNotification.newShellNotification(
                                        ShellNotification.Category.WARN, "Failed to rename model", "The model might be approved or currently edited by another user."
                                    )); 
                                }
                            }
                        }.execute();
                    }

                }
            }
        });
        return node;
    }
    
    /**
     * Fetches the model counts of the given types and adds a loading node to 
     * every type node that has models. init clears the type nodes.
     */
    public class IsLeafLoader extends SwingWorker<Map<String,Integer>, Void> {
        /**
         * Count lookup below uses typeNodes, which is keyed by type ID.
         */
        private Collection<ModelType> toLoad;
        private Map<String, LoadingTreeNode> typeNodes;
        
        public void init(ModelType type) {
            this.init(Arrays.asList(type));
        }
        
        /**
         * Must run on the event thread, since it changes the tree: each type node is marked
         * loading and all its children, models and placeholders alike, are removed. The children
         * are gathered first so removal does not shift indices during the loop. Collectors.toMap
         * throws if two types share an ID.
         */
        public void init(Collection<ModelType> types) {
            this.toLoad = types;
            this.typeNodes = types.stream().collect(Collectors.toMap(
                Type::getID, type -> TreeController.this.findNodeFor(type)));
            typeNodes.values().forEach(node -> node.setLoad(true, treeModel));
            List<MutableTreeNode> toClear = new ArrayList<>();
            typeNodes.values().forEach(node -> {
                for (int i=0; i < node.getChildCount(); i++) {
                    toClear.add((MutableTreeNode) node.getChildAt(i));
                }
            });
            for (MutableTreeNode child : toClear) {
                TreeController.this.treeModel.removeNodeFromParent(child);
            }
        }
        
        @Override
        protected Map<String,Integer> doInBackground() throws Exception {
            // Returns an empty map when the pool has been shut down or the workspace closed, so
            // done adds no placeholders.
            if (swingWorkerPool.isShutdown()) {
                return Collections.EMPTY_MAP;
            } else if (!workspaceActive) {
                LOG.warning("Trying to check if node is leaf in closed repository, ignoring");
                return Collections.EMPTY_MAP;
            }
            Map<String,Integer> result = new HashMap<>();
            try {
                long start = System.currentTimeMillis();
                MTWorkspace workspace = store.get().getCurrentWorkspace();
                if (workspace != null) {
                    // Fetches counts for the whole workspace, keyed by type ID, and done picks out
                    // the types it holds.
                    result = workspace.findModelCounts();
                }
                long end = System.currentTimeMillis();
                if (end-start < MIN_LOAD_DELAY) {
                    Thread.sleep(MIN_LOAD_DELAY-(end-start));
                }
            } catch (InterruptedException e){}
            tasks.remove(this);
            return result;
        }
        
        /**
         * Runs on the event thread. Each type node leaves the loading state and gets a placeholder
         * at index 0 if its count is above zero: counts {A: 3, B: 0} give a placeholder under A
         * only. On cancellation nothing changes, since cancel is called only by shutdown, which
         * has removed these nodes.
         */
        @Override
        protected void done() {
            try {
                Map<String,Integer> counts = get();
                typeNodes.forEach((typeId, typeNode) -> {
                    typeNode.setLoad(false, treeModel);
                    if (counts.getOrDefault(typeId, 0) > 0) {
                        LoadingTreeNode newChild = new LoadingTreeNode(LOADING_NODE, false);
                        treeModel.insertNodeInto(newChild, typeNode, 0);
                    }
                });
            } catch (InterruptedException | CancellationException e) {
                //cancelled while pool was shutting down
            } catch (ExecutionException ex) {
                // An interrupted cause or a message naming the ConcurrencyException is logged at
                // INFO; any other failure is logged as SEVERE.
                if (ex.getCause() instanceof InterruptedException || 
                    ex.getMessage().contains("oracle.toplink.essentials.exceptions.ConcurrencyException")) {
                    if (ex.getMessage().contains("oracle.toplink.essentials.exceptions.ConcurrencyException")) {
                        Logger.getLogger(TreeController.class.getName()).log(Level.INFO, "Ignored expected exception");
                    } else {
                        Logger.getLogger(TreeController.class.getName()).log(
                            Level.INFO, null, ex);
                    }
                } else {
                    Logger.getLogger(TreeController.class.getName()).log(Level.SEVERE, "", ex);
                }
            }
        }
    }
    
    /**
     * Loads the models of a model type into its node, in growing batches.
     */
    public class ModelLoader extends SwingWorker<Void, Map<MTModelHeader,Boolean>> {
        private ModelType toLoad;
        private LoadingTreeNode expandingNode;
        
        /**
         * Marks the type node loading; done clears it again.
         */
        public void init(ModelType expandingType, 
            LoadingTreeNode expandingNode) {
            this.toLoad = expandingType;
            this.expandingNode = expandingNode;
            if (expandingNode instanceof LoadingTreeNode) {
                expandingNode.setLoad(true, treeModel);
            }
        }
        
        @Override
        protected Void doInBackground() throws Exception {
            // Returns without loading if shutdown has started or the workspace is closed; done
            // still clears the loading state.
            if (swingWorkerPool.isShutdown()) {
                return null;
            } else if (!workspaceActive) {
                LOG.warning("Trying to load models from closed repository, ignoring");
                return null;
            }
            long start = System.currentTimeMillis();
            {
                MTWorkspace workspace = store.get().getCurrentWorkspace();
                MTModelStore modelStore = store.get().getModelStore();
                if (workspace != null) {
                    List<Long> ids = workspace.findModelIDs(toLoad);
                    Iterator<Long> idIterator = ids.iterator();
                    ArrayList<Long> headerIds = new ArrayList<>();
                    // Batches grow tenfold up to MAX_BATCH_SIZE; 620 IDs are fetched as 5, 50, 500
                    // and a remainder of 65, so the first nodes appear after a small query.
                    int batchSize = 5;
                    while (idIterator.hasNext()) {
                        headerIds.add(idIterator.next());
                        if (headerIds.size() >= batchSize) {
                            // Checked before each full batch; on interrupt the worker cancels
                            // itself and returns without sleeping or leaving tasks.
                            if (Thread.interrupted()) {
                                cancel(false);
                                return null;
                            }
                            List<MTModelHeader> headers = modelStore.findModelHeaders(headerIds);
                            publish(findHasBreakdowns(modelStore, headers));
                            headerIds.clear();
                            batchSize *= 10;
                            batchSize = batchSize > MAX_BATCH_SIZE ? MAX_BATCH_SIZE : batchSize;
                        }
                    }
                    // Fetches and publishes the IDs left over from the last partly filled batch.
                    if (!headerIds.isEmpty()) {
                        List<MTModelHeader> headers = modelStore.findModelHeaders(headerIds);
                        publish(findHasBreakdowns(modelStore, headers));
                        headerIds.clear();
                    }
                }
            }
            long end = System.currentTimeMillis();
            if (end-start < MIN_LOAD_DELAY) {
                Thread.sleep(MIN_LOAD_DELAY-(end-start));
            }
            tasks.remove(this);
            return null;
        }
        
        /**
         * Runs on the event thread. Each header not removed meanwhile becomes a sorted node under
         * the type, with a placeholder child if it has breakdowns. The type's initial placeholder
         * is removed once real nodes arrive.
         */
        @Override
        protected void process(List<Map<MTModelHeader,Boolean>> chunks) {
            for (Map<MTModelHeader,Boolean> map : chunks) {
                for (Map.Entry<MTModelHeader,Boolean> entry : map.entrySet()) {
                    LoadingTreeNode modelNode = createModelNode(entry.getKey());
                    if (!hasBeenRemoved(entry.getKey(), toLoad)) {
                        expandingNode.insertSorted(treeModel, modelNode, 
                            new ModelNodeComparator(TreeController.this.store.get().getCurrentLanguage()), true);
                        if (entry.getValue()) {
                            //placeholder child so the model node can be expanded
                            LoadingTreeNode tmpChild = new LoadingTreeNode(LOADING_NODE, false);
                            treeModel.insertNodeInto(tmpChild, modelNode, 0);
                        }
                    }
                    removeTemporaryLoadNodeIfPresent(expandingNode);   
                }
            }
        }
        
        /**
         * Clears this type's removed headers and the loading state before get, so they are reset
         * even when the load failed; a failure that is not a cancellation is logged and rethrown
         * as a RuntimeException on the event thread.
         */
        @Override
        protected void done() {
            try {
                removedWhileLoading.remove(toLoad);
                if (expandingNode instanceof LoadingTreeNode) {
                    expandingNode.setLoad(false, treeModel);
                }
                get();
            } catch (InterruptedException ex) {
                Logger.getLogger(TreeController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                if (!isCancelled()) {
                    Logger.getLogger(TreeController.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException("Tree loading failing, possibly due to MTStore error: ", ex);
                }
            } catch (CancellationException e) {
            }
        }
        
        /**
         * With showBreakdowns on, the store reports which models have breakdowns; otherwise every
         * model maps to false without a query.
         */
        private Map<MTModelHeader,Boolean> findHasBreakdowns(MTModelStore modelStore, List<MTModelHeader> models) {
            if (showBreakdowns) {
                return modelStore.findHasBreakdown(models);
            } else {
                //don't spend time on checking the breakdowns, report none
                Map<MTModelHeader,Boolean> result = new HashMap<>();
                for (MTModelHeader model : models) {
                    result.put(model, false);
                }
                return result;
            }
        }
    }
    
    /**
     * Loads the breakdown models of an expanded model node and inserts them as its children, with
     * placeholders under those that have breakdowns of their own.
     */
    public class BreakdownLoader extends SwingWorker<Void, Map<MTModelHeader,Boolean>> {
        private LoadingTreeNode expandingNode;
        private MTModelHeader expandingModel;
        
        public void init(LoadingTreeNode headerNode, MTModelHeader header) {
            // Marks the node loading; done clears it.
            headerNode.setLoad(true, treeModel);
            this.expandingNode = headerNode;
            this.expandingModel = header;
        }
        
        @Override
        protected Void doInBackground() throws Exception {
            if (swingWorkerPool.isShutdown()) {
                return null;
            } else if (!workspaceActive) {
                LOG.warning("Trying to load breakdowns from closed repository, will abort");
                return null;
            }
            MTModelStore modelStore = store.get().getModelStore();
            long start = System.currentTimeMillis();
            {
                List<MTModelHeader> breakdowns = new ArrayList<>(this.expandingModel.findBreakdowns());
                List<List<MTModelHeader>> partitions = new ArrayList<>();
                // With ten or more breakdowns, they are sorted by title ignoring case in the
                // current language and queried in partitions of ten, so 23 breakdowns give
                // partitions of 10, 10 and 3, each published as it is done. Fewer than ten are
                // queried at once.
                if (breakdowns.size() >= 10) {
                    final MTLanguage currentLang = TreeController.this.store.get().getCurrentLanguage();
                    Collections.sort(breakdowns, new Comparator<MTModelHeader>() {
                        @Override
                        public int compare(MTModelHeader o1, MTModelHeader o2) {
                            return o1.getTitle(currentLang).compareToIgnoreCase(o2.getTitle(currentLang));
                        }
                        
                    });
                    List<MTModelHeader> aPartition = new ArrayList<>();
                    for (int i=0; i < breakdowns.size(); i++) {
                        aPartition.add(breakdowns.get(i));
                        if (aPartition.size() == 10 || i == breakdowns.size()-1) {
                            partitions.add(aPartition);
                            aPartition = new ArrayList<>();
                        }
                    }
                    for (List<MTModelHeader> partition : partitions) {
                        // Checked before each partition; on interrupt the worker cancels itself
                        // and returns without leaving tasks.
                        if (Thread.interrupted()) {
                            cancel(false);
                            return null;
                        }
                        Map<MTModelHeader,Boolean> hasBreakdownMap = 
                                findHasBreakdowns(modelStore, partition);
                        publish(hasBreakdownMap);
                    }
                } else {
                    if (Thread.interrupted()) {
                        cancel(false);
                        return null;
                    }
                    Map<MTModelHeader,Boolean> hasBreakdownMap = findHasBreakdowns(modelStore, breakdowns);
                    publish(hasBreakdownMap);
                }
            }
            long end = System.currentTimeMillis();
            if (end-start < MIN_LOAD_DELAY) {
                Thread.sleep(MIN_LOAD_DELAY-(end-start));
            }
            tasks.remove(this);
            return null;
        }
        
        /**
         * Runs on the event thread. A breakdown for which containsInPath reports true for the
         * expanding node is not inserted, and then gets no placeholder either. The parent's
         * placeholder is removed after each entry.
         */
        @Override
        protected void process(List<Map<MTModelHeader,Boolean>> chunks) {
            for (Map<MTModelHeader,Boolean> map : chunks) {
                for (Map.Entry<MTModelHeader,Boolean> entry : map.entrySet()) {
                    MTModelHeader newBreakdown = entry.getKey();
                    LoadingTreeNode child = createModelNode(newBreakdown);
                    boolean shouldInsert = !expandingNode.containsInPath(newBreakdown);
                    if (shouldInsert) {
                        expandingNode.insertSorted(treeModel, child, 
                            new ModelNodeComparator(TreeController.this.store.get().getCurrentLanguage()), true);
                    }
                    removeTemporaryLoadNodeIfPresent(expandingNode);
                    if (shouldInsert && entry.getValue()) {
                        LoadingTreeNode loadNode = new LoadingTreeNode(LOADING_NODE, false);
                        treeModel.insertNodeInto(loadNode, child, 0);
                    }
                }
            }
        }
        
        @Override
        protected void done() {
            try {
                // Cleared before get(), so a failed or cancelled load does not stay loading.
                expandingNode.setLoad(false, treeModel);
                get();
            } catch (InterruptedException ex) {
                Logger.getLogger(TreeController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                if (!isCancelled()) {
                    Logger.getLogger(TreeController.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException("Tree loading failed, possibly due to MTModelStore", ex);
                }
            } catch (CancellationException e) {
            }
        }
        
        /**
         * Same rule as ModelLoader.findHasBreakdowns: without showBreakdowns no query runs and
         * every model reports false.
         */
        private Map<MTModelHeader,Boolean> findHasBreakdowns(MTModelStore modelStore, List<MTModelHeader> models) {
            if (showBreakdowns) {
                return modelStore.findHasBreakdown(models);
            } else {
                //don't spend time on checking the breakdowns, report none
                Map<MTModelHeader,Boolean> result = new HashMap<>();
                for (MTModelHeader model : models) {
                    result.put(model, false);
                }
                return result;
            }
        }
    }
    
    /**
     * Handles change events of type 0: finds the models where a symbol takes part, or the model
     * holding an edge, and inserts the changed model as a child under every node of those models.
     */
    public class BreakdownFinder extends SwingWorker<Void,Long> {
        private MTEdgeHeader edge;
        private MTSymbolHeader symbol;
        private MTModelHeader model;
        private final ModelNodeComparator comparator;
        
        public BreakdownFinder() {
            // The comparator is fixed to the language current at construction, so a store must be
            // set.
            comparator = new ModelNodeComparator(TreeController.this.store.get().getCurrentLanguage());
        }
        
        public void init(MTSymbolHeader symbol, MTEdgeHeader edge, MTModelHeader model) {
            this.symbol = symbol;
            this.edge = edge;
            this.model = model;
        }

        @Override
        protected Void doInBackground() throws Exception {
            if (swingWorkerPool.isShutdown()) {
                return null;
            } else if (!workspaceActive) {
                LOG.warning("Trying to find breakdowns in closed repository, will return null");
                return null;
            }
            // A symbol takes precedence over an edge; with neither set nothing is published.
            if (symbol != null) {
                for (Long id : symbol.findParticipatesInModelIDs().keySet()) {
                    // Checked before each model ID; on interrupt the worker cancels itself and
                    // returns without leaving tasks.
                    if (Thread.interrupted()) {
                        cancel(false);
                        return null;
                    }
                    publish(id);
                }
            } else if (edge != null) {
                publish(edge.getModelID());
            }
            tasks.remove(this);
            return null;
        }
        
        /**
         * Runs on the event thread. For each published ID it walks the whole tree and, under every
         * model node with that ID that does not already have the changed model in its path by
         * containsInPath, inserts a new sorted node for the changed model.
         */
        @Override
        protected void process(List<Long> chunks) {
            for (Long id : chunks) {
                Enumeration allNodes = root.depthFirstEnumeration();
                while (allNodes.hasMoreElements()) {
                    Object element = allNodes.nextElement();
                    if (element instanceof LoadingTreeNode && 
                        ((LoadingTreeNode) element).getUserObject() instanceof MTModelHeader) {
                        LoadingTreeNode parent = (LoadingTreeNode) element;
                        if (!parent.containsInPath(model)) {
                            Object eUserObject = parent.getUserObject();
                            if (eUserObject instanceof MTModelHeader) {
                                if (id.longValue() == ((MTModelHeader)eUserObject).getID()) {
                                    LoadingTreeNode newNode = createModelNode(model);
                                    parent.insertSorted(
                                        treeModel, newNode, comparator, true);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * Only surfaces failures; a failure that is not a cancellation is logged and rethrown as a
         * RuntimeException on the event thread.
         */
        @Override
        protected void done() {
            try {
                get();
            } catch (InterruptedException ex) {
                Logger.getLogger(TreeController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                if (!isCancelled()) {
                    Logger.getLogger(TreeController.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException("Tree loading failed, possibly due to MTModelStore", ex);
                }
                
            } catch (CancellationException e) {
                //cancel while pool was shutting down
            }
        }
        
    }

    /**
     * Orders nodes holding headers by ModelComparator; any other pair counts as equal when their
     * user objects are equal, and otherwise the first is ordered before the second.
     */
    private class ModelNodeComparator implements Comparator<LoadingTreeNode> {
        private final ModelComparator comp;
        
        public ModelNodeComparator(MTLanguage lang) {
            this.comp = new ModelComparator(lang);
        }
        @Override
        public int compare(LoadingTreeNode o1, LoadingTreeNode o2) {
            if (o1.getUserObject() instanceof MTModelHeader && 
                    o2.getUserObject() instanceof MTModelHeader) {
                return comp.compare((MTModelHeader)o1.getUserObject(), (MTModelHeader)o2.getUserObject());
            }
            return o1.getUserObject().equals(o2.getUserObject()) ? 0 : -1;
        }
        
    }
    
    /**
     * Compares headers by prefix and title in the given language with AlphaNumComparator, breaking
     * ties by UUID string so distinct models do not compare equal.
     */
    private class ModelComparator implements Comparator<MTModelHeader> {
        private final AlphaNumComparator stringComp = new AlphaNumComparator();
        private final MTLanguage lang;
        
        public ModelComparator(MTLanguage lang) {
            this.lang = lang;
        }
        @Override
        public int compare(MTModelHeader o1, MTModelHeader o2) {
            int result = stringComp.compare(modelString(o1), modelString(o2));
            if (result == 0) {
                result = o1.getUUID().compareTo(o2.getUUID());
            }
            return result;
        }
        
        /**
         * Without a language only the UUID is compared; otherwise a prefix "A" and title "Order"
         * give "A Order", and a null prefix gives the title alone.
         */
        private String modelString(MTModelHeader m) {
            if (lang == null) {
                return m.getUUID();
            }
            return m.getPrefix() == null ? m.getTitle(lang) : m.getPrefix() + " " + m.getTitle(lang);
        }
    }
    
    private static interface Visitor {
        public void visited(DefaultMutableTreeNode v);
    }
    
    /**
     * Post-order walk: every DefaultMutableTreeNode child is visited before its parent, and other
     * child types are neither entered nor visited.
     */
    private void traverse(DefaultMutableTreeNode root, Visitor visitor) {
        for (int i=0; i < root.getChildCount(); i++) {
            Object child = root.getChildAt(i);
            if (child instanceof DefaultMutableTreeNode) {
                traverse((DefaultMutableTreeNode) child, visitor);
            }
        }
        visitor.visited(root);
    }
}
