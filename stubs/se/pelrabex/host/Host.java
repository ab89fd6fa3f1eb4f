/* Stand-in for the host application: the start, which does the application's part and no more. */
package se.pelrabex.host;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.configuration.ConfigurationStore;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.tree.chooser.ChooserComponent;
import se.pelrabex.tree.sidebar.TreeSidebar;

/**
 * Reads the repository file named on the command line, binds the plug-in's components to the
 * store and the application's services as the component runtime does, activates them and shows
 * one window: the sidebar, its settings and the registered model choosers.
 */
public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: Host REPOSITORY_FILE");
            System.exit(2);
        }
        MemoryStore store = MemoryStore.read(Files.readAllLines(Path.of(args[0])));
        SwingUtilities.invokeAndWait(() -> start(store));
    }

    private static void start(MemoryStore store) {
        HostShell shell = new HostShell();
        HostWidgetFactory widgets = new HostWidgetFactory();
        SearchSelector selector = new SearchSelector(store);

        TreeSidebar sidebar = bindSidebar(store, new MemoryConfigurationStore(), shell, widgets, selector, store.getExtensions());
        sidebar.addActionProvider(model -> List.<Action>of(new AbstractAction("Open") {
            @Override
            public void actionPerformed(ActionEvent e) {
                shell.open(model);
            }
        }));
        bindChoosers(store, widgets, selector, store.getExtensions());

        JFrame frame = (JFrame) shell.getShellFrame();
        JPanel side = new JPanel(new BorderLayout());
        side.add(new JLabel(sidebar.getTitle(), sidebar.getIcon(), JLabel.LEADING), BorderLayout.NORTH);
        side.add(sidebar.getContent(), BorderLayout.CENTER);
        frame.add(side, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING));
        buttons.add(button("Settings", () -> {
            SidebarSettings settings = sidebar.getSettings();
            JComponent editor = settings.getEditorComponent();
            Object[] options = {"Save", "Discard"};
            if (JOptionPane.showOptionDialog(frame, editor, sidebar.getTitle(), JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, options, options[0]) == 0) {
                settings.saveSettings(editor);
            } else {
                settings.discardSettings(editor);
            }
        }));
        buttons.add(button("Choose a model", () -> {
            ChooserWidget<MTModelHeader> chooser = widgets.getChooserWidget(MTModelHeader.class);
            if (choose(frame, chooser)) {
                chooser.findChosenValue(chosen -> JOptionPane.showMessageDialog(frame, "findChosenValue: " + chosen));
            }
        }));
        buttons.add(button("Choose models", () -> {
            MultiChooserWidget<MTModelHeader> chooser = widgets.getMultiChooserWidget(MTModelHeader.class);
            if (choose(frame, chooser)) {
                chooser.findChosenValues(chosen -> JOptionPane.showMessageDialog(frame, "findChosenValues: " + chosen));
            }
        }));
        frame.add(buttons, BorderLayout.NORTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(520, 700);
        frame.setVisible(true);
    }

    /** Binds the sidebar to the application's services and activates it, as the component runtime does. */
    public static TreeSidebar bindSidebar(MTStore store, ConfigurationStore configs, Shell shell, WidgetFactory widgets,
            ContentSelectorFactory selector, List<ModelExtension> extensions) {
        TreeSidebar sidebar = new TreeSidebar();
        call(sidebar, "bindStore", MTStore.class, store);
        call(sidebar, "bindConfigStore", ConfigurationStore.class, configs);
        call(sidebar, "bindShell", Shell.class, shell);
        call(sidebar, "bindWidgetFactory", WidgetFactory.class, widgets);
        call(sidebar, "setContentSelector", ContentSelectorFactory.class, selector);
        extensions.forEach(extension -> call(sidebar, "addModelExtension", ModelExtension.class, extension));
        call(sidebar, "activate", ComponentContext.class, null);
        return sidebar;
    }

    /** Binds the chooser component, which registers its choosers with the widget factory, and activates it. */
    public static ChooserComponent bindChoosers(MTStore store, WidgetFactory widgets, ContentSelectorFactory selector,
            List<ModelExtension> extensions) {
        ChooserComponent choosers = new ChooserComponent();
        call(choosers, "bindStore", MTStore.class, store);
        call(choosers, "bindWidgetFactory", WidgetFactory.class, widgets);
        call(choosers, "setContentSelector", ContentSelectorFactory.class, selector);
        extensions.forEach(extension -> call(choosers, "addModelExtension", ModelExtension.class, extension));
        call(choosers, "activate", ComponentContext.class, null);
        return choosers;
    }

    private static boolean choose(JFrame frame, ChooserWidget<MTModelHeader> chooser) {
        JComponent component = chooser.getChooserComponent();
        component.setPreferredSize(new Dimension(360, 460));
        return JOptionPane.showConfirmDialog(frame, component, "Choose", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
    }

    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    /** Calls a protected bind, set, add or activate method, as the component runtime does. */
    private static void call(Object component, String name, Class<?> parameter, Object argument) {
        try {
            // getDeclaredMethod searches only the component's own class, while the component
            // runtime also finds bind, set, add and activate methods declared in its superclasses,
            // so such an inherited method fails here with an IllegalStateException.
            Method method = component.getClass().getDeclaredMethod(name, parameter);
            method.setAccessible(true);
            method.invoke(component, argument);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(name, ex);
        }
    }
}
