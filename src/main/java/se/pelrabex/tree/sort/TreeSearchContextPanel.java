/*
 * Shows the categories and statuses of a repository as two check lists and turns the checked
 * entries into a TreeSearchContext filter. Each reload starts a background worker that fetches
 * both header lists off the event thread, and its done step rebuilds the panel through dataLoaded.
 * The isDisposed flag, locked on its own monitor, is shared by dispose and the worker, so a
 * disposed panel neither fetches nor rebuilds. clearContext reuses the last repository passed to
 * reload.
 */
package se.pelrabex.tree.sort;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UICheckList;
import se.pelrabex.mt.ui.layouts.UIBoundedFlowLayout;
import se.pelrabex.mt.ui.search.UIContextListener;
import se.pelrabex.mt.ui.search.UIContextPanel;
import se.pelrabex.tree.model.ReloadListener;

public class TreeSearchContextPanel
    extends UIContextPanel<TreeSearchContext>
    implements ReloadListener {
    /**
     * Holds the listeners registered through addContextListener and removeContextListener.
     */
    private final EventListenerList listeners = new EventListenerList();
    /**
     * These lists have empty titles so that the selection getters work before the first load;
     * dataLoaded replaces both.
     */
    private UICheckList categoryList = new UICheckList("",
                                                       new ImageIcon(URLS.createURL("icon:o16/pin2.png")));
    private UICheckList statusList = new UICheckList("",
                                                     new ImageIcon(URLS.createURL("icon:o16/pin.png")));
    /**
     * Kept even when null, so clearContext after a null reload clears the lists without fetching
     * anything.
     */
    private MTRepository lastRepository;
    /**
     * Set by dispose; the worker checks it before fetching and again before rebuilding the panel.
     */
    private final AtomicBoolean isDisposed = new AtomicBoolean(false);
    private UICheckList.Formatter formatter =
        new UICheckList.Formatter() {
        // Shows a header by its title, any other object by toString, and null as an empty string.
        public String toString(Object obj) {
            if (obj instanceof MTCategoryHeader)
                return ((MTCategoryHeader)obj).getTitle();
            else if (obj instanceof MTStatusHeader)
                return ((MTStatusHeader)obj).getTitle();

            return obj != null ? obj.toString() : "";
        }
    };

    @Override
    public void reload(MTRepository repository) {
        // A null repository starts no worker, so the panel keeps whatever it last showed.
        if (repository != null)
            new DataLoader(repository).execute();

        lastRepository = repository;
    }

    @Override
    public TreeSearchContext getContext() {
        final List<MTCategoryHeader> categories = getSelectedCategories();
        final List<MTStatusHeader> statuses = getSelectedStatuses();

        // When neither list has a checked entry there is no filter, so callers get null rather
        // than an empty context.
        return categories.isEmpty() && statuses.isEmpty() ? null
                                                          : new TreeSearchContext(getSelectedCategories(),
                                                                                  getSelectedStatuses());
    }

    public void addContextListener(UIContextListener l) {
        listeners.add(UIContextListener.class, l);
    }

    public void removeContextListener(UIContextListener l) {
        listeners.remove(UIContextListener.class, l);
    }

    public void clearContext() {
        // Clears both lists, then reloads from the last repository, which rebuilds them from
        // freshly fetched data.
        statusList.clear();
        categoryList.clear();
        reload(lastRepository);
    }

    public void dispose() {
        // Takes the monitor that the worker holds while fetching, so dispose waits for a fetch
        // already under way to finish.
        synchronized (isDisposed) {
            isDisposed.set(true);
        }
    }

    private List<MTStatusHeader> getSelectedStatuses() {
        return statusList.getSelectedItems();
    }

    private List<MTCategoryHeader> getSelectedCategories() {
        return categoryList.getSelectedItems();
    }

    /**
     * Called from done on the event thread; it discards every child component and builds them
     * again from the fetched headers.
     */
    private void dataLoaded(List<MTCategoryHeader> categories,
                            List<MTStatusHeader> statuses) {
        removeAll();

        ResourceBundle resource =
            ResourceBundle.getBundle("LangBundle", Locale.getDefault());

        // With nothing to choose, a single message label is shown instead of the lists.
        if (categories.isEmpty() && statuses.isEmpty())
            add(new JLabel(resource.getString("no_category_or_status")));
        else {
            setLayout(new UIBoundedFlowLayout(500));
            // New lists replace the fields, so earlier checked entries are lost and getContext
            // sees only selections made after this load.
            categoryList =
                    new UICheckList(resource.getString("category"), new ImageIcon(URLS.createURL("icon:o16/pin2.png")));
            statusList =
                    new UICheckList(resource.getString("status"), new ImageIcon(URLS.createURL("icon:o16/pin.png")));

            // Each list is added to the panel only when it has entries.
            if (!categories.isEmpty()) {
                add(categoryList);
                categoryList.setFormatter(formatter);

                DefaultListModel categoryModel = new DefaultListModel();

                for (MTCategoryHeader category : categories)
                    categoryModel.addElement(category);

                categoryList.setModel(categoryModel);
            }

            if (!statuses.isEmpty()) {
                add(statusList);
                statusList.setFormatter(formatter);

                DefaultListModel statusModel = new DefaultListModel();

                for (MTStatusHeader status : statuses)
                    statusModel.addElement(status);

                statusList.setModel(statusModel);
            }
        }

        // Lays the panel out again because its children changed.
        revalidate();
    }

    /**
     * Fetches both header lists for one repository; reload creates a new instance each time
     * because a SwingWorker runs only once.
     */
    private class DataLoader
        extends SwingWorker<Void, Void> {
        private MTRepository repository;
        /**
         * Volatile because these are written on the worker thread and read in done on the event
         * thread.
         */
        private volatile List<MTCategoryHeader> categories;
        private volatile List<MTStatusHeader> statuses;

        public DataLoader(MTRepository repository) {
            this.repository = repository;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Holding the lock across the check and both fetches stops dispose from completing
            // between them.
            synchronized (isDisposed) {
                if (isDisposed.get()) {
                    // Cancelling makes get in done throw CancellationException, which is logged
                    // instead of rebuilding the panel.
                    cancel(true);
                    return null;
                }

                categories = repository.findCategoryHeaders();
                statuses = repository.findStatusHeaders();
                return null;
            }
        }

        @Override
        protected void done() {
            try {
                get();

                // Disposal may happen after the fetch ended, so the flag is checked again before
                // the panel is touched.
                if (!isDisposed.get())
                    dataLoaded(categories,
                               statuses);
            } catch (ExecutionException e) {
                // A failed fetch surfaces as an unchecked exception on the event thread.
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                Logger.getLogger(DataLoader.class.getName()).log(Level.SEVERE,
                                                                 null, e);
            } catch (CancellationException e) {
                Logger.getLogger(DataLoader.class.getName()).log(Level.SEVERE,
                                                                 "The tree search was cancelled while loading status and categories");
            }
        }
    }
}
