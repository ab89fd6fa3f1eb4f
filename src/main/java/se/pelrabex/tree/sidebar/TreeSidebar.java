/*
 * Tree sidebar component shaped for OSGi declarative services: activate, deactivate and the bind
 * and unbind hooks serve the component runtime, while the Sidebar methods feed the host UI. It
 * owns one TreeController, one TreePanel built over that controller, and one TreeIconFactory
 * shared with the panel. Most hooks may arrive on any thread, so they wrap their work in a
 * Runnable that runs at once on the event dispatch thread and is otherwise queued with
 * invokeLater. The synchronized add and remove methods serialize callers.
 */
package se.pelrabex.tree.sidebar;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.configuration.ConfigurationStore;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.repository.session.RepositorySession;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.tree.TreeIconFactory;
import se.pelrabex.tree.model.TreeController;

public class TreeSidebar implements Sidebar {
    
    private final ResourceBundle langBundle;
    private final TreePanel treePanel;
    private final TreeController treeController;
    private final TreeIconFactory iconFactory;

    /**
     * Track what was already forwarded so a repeated add is ignored.
     */
    private final Set<ModelExtension> extensions;
    private final Set<ModelingRules> modelingRules;

    private final Icon normalIcon;
    private final Icon mediumIcon;
    private final Icon smallIcon;

    /**
     * Written by bindConfigStore and read by getSettings, possibly on different threads; null
     * until a store is bound.
     */
    private final AtomicReference<ConfigurationStore> configStore = new AtomicReference<>();

    public TreeSidebar() {
        extensions = new CopyOnWriteArraySet<>();
        modelingRules = new CopyOnWriteArraySet<>();
	langBundle = ResourceBundle.getBundle("LangBundle", Locale.getDefault());
	treeController = new TreeController();
	iconFactory = new TreeIconFactory();
        // Panel and sidebar share the same controller and icon factory, so changes made here show
        // in the panel.
        treePanel = new TreePanel(treeController);
        treePanel.setTreeIconFactory(iconFactory);
        // Three sizes of the same icon, returned by getIcon, getMediumIcon and getSmallIcon.
        this.normalIcon = new HiDpiIcon(URLS.createURL("icon:t32/document_empty_landscape.png"));
        this.mediumIcon = new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
        this.smallIcon = new HiDpiIcon(URLS.createURL("icon:t16/document_empty_landscape.png"));

    }

    /**
     * Nothing to do on activation; wiring happens in the constructor and through the bind hooks.
     */
    protected void activate(ComponentContext context) {

    }

    protected void deactivate(ComponentContext context) {
        // Disposal happens on the event dispatch thread, the panel before the controller.
        if (SwingUtilities.isEventDispatchThread()) {
            treePanel.dispose();
            treeController.dispose();
        } else {
            SwingUtilities.invokeLater(() -> { treePanel.dispose(); treeController.dispose(); });
        }
    }

    protected void setSession(RepositorySession session) {
        
    }

    /**
     * After the controller learns the extension, the icon cache is emptied and the panel repainted
     * so cached icons are not reused.
     */
    protected synchronized void addModelExtension(final ModelExtension extension) {
        if (extensions.contains(extension)) {
            return;
        }
        extensions.add(extension);
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treeController.addExtension(extension);
                iconFactory.clearCache();
                treePanel.repaint();
            }
        };
        // Example of the shared pattern: called from a runtime thread, the runnable is queued and
        // runs later on the event dispatch thread; called on that thread, it runs before this
        // method returns.
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    /**
     * Forwards to the controller even when the extension was never recorded.
     */
    protected synchronized void removeModelExtension(final ModelExtension extension) {
        extensions.remove(extension);
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treeController.removeExtension(extension);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    /**
     * Same duplicate check as for extensions, keyed on the rules object.
     */
    protected synchronized void addModelingRules(final ModelingRules rules) {
        if (modelingRules.contains(rules)) {
            return;
        }
        modelingRules.add(rules);
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treeController.addModelingRules(rules);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    protected synchronized void removeModelingRules(final ModelingRules rules) {
        modelingRules.remove(rules);
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treeController.removeModelingRules(rules);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    @Override
    public synchronized void addActionProvider(final ModelingActionProvider provider) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treePanel.addActionProvider(provider);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    @Override
    public synchronized void removeActionProvider(final ModelingActionProvider provider) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treePanel.removeActionProvider(provider);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    /**
     * Runs on the calling thread, unlike most hooks here.
     */
    protected void bindBinder(Binder binder) {
        treePanel.setBinder(binder);
    }

    protected void unbindBinder(Binder binder) {
        treePanel.setBinder(null);
    }

    /**
     * Sets the store on the calling thread, while unbindStore clears it on the event dispatch
     * thread.
     */
    protected void bindStore(MTStore store) {
        treeController.setStore(store);
        treePanel.setStore(store);
    }

    /**
     * The store is recorded first so getSettings can save into it even if reading fails below. A
     * stored Boolean under SHOW_BREAKDOWNS reaches the controller through invokeLater, always
     * queued even when already on the event dispatch thread; a missing config or key leaves the
     * controller's value as it is. Any failure, including a non-Boolean value, is only logged.
     */
    protected void bindConfigStore(ConfigurationStore configStore) {
        this.configStore.set(configStore);
        try {
            Configuration config = configStore.getConfiguration(TreeConfig.class.getName());
            if (config != null) {
                final Boolean showBreakdowns = (Boolean)config.get(TreeConfig.SHOW_BREAKDOWNS);
                if (showBreakdowns != null) {
                    SwingUtilities.invokeLater(() -> { treeController.setShowBreakdowns(showBreakdowns); });
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Controller and panel are cleared in one runnable, so the event dispatch thread never sees
     * one with a store and the other without.
     */
    protected void unbindStore(MTStore store) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treeController.setStore(null);
                treePanel.setStore(null);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    protected void bindShell(Shell shell) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treePanel.setShell(shell);
                treeController.setShell(shell);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    /**
     * Clears the shell on the panel only; the controller keeps the one set by bindShell.
     */
    protected void unbindShell(Shell shell) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treePanel.setShell(null);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    protected void bindWidgetFactory(WidgetFactory factory) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treePanel.setWidgetFactory(factory);
                iconFactory.setWidgetFactory(factory);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    /**
     * Both the panel and the icon factory drop the departing factory on the event dispatch thread.
     */
    protected void unbindWidgetFactory(WidgetFactory factory) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treePanel.setWidgetFactory(null);
                iconFactory.setWidgetFactory(null);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    /**
     * The service itself is not kept; its arrival or departure only empties the icon cache and
     * repaints, so cached icons are not reused.
     */
    protected void bindRendererService(RendererService service) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                iconFactory.clearCache();
                treePanel.repaint();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    protected void unbindRendererService(RendererService service) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                iconFactory.clearCache();
                treePanel.repaint();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    protected void setContentSelector(final ContentSelectorFactory contentSelector) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                treePanel.setContentSelector(contentSelector);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            SwingUtilities.invokeLater(swingRunner);
        }
    }

    @Override
    public String getID() {
        return "se.pelrabex.tree.sidebar";
    }

    /**
     * Builds a new settings panel on each call, handing it whatever config store is bound at that
     * moment, which may be null.
     */
    @Override
    public SidebarSettings getSettings() {
        return new TreeSettings(treeController, configStore.get());
    }

    @Override
    public String getTitle() {
        // Title text comes from the language bundle for the default locale.
        return langBundle.getString("Models");
    }

    @Override
    public Icon getIcon() {
        return normalIcon;
    }

    @Override
    public Icon getMediumIcon() {
        return mediumIcon;
    }

    @Override
    public Icon getSmallIcon() {
        return smallIcon;
    }

    @Override
    public JComponent getContent() {
        return treePanel;
    }

    /**
     * Empty; panel and controller are disposed in deactivate instead.
     */
    @Override
    public void dispose() {
        
    }

    @Override
    public void focusLost() {
        if (treePanel != null) {
            treePanel.focusLost();
        }
    }
}
