package se.pelrabex.tree;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.tree.model.LoadingTreeNode;

/**
 * The tests' repository and the means to drive Swing from a test: work on the event dispatch
 * thread, wait for the background loaders and read a tree as its labels.
 */
public final class Trees {

    /** Families: Processes (core models, with Alpha's Flow), Charts (Alpha) and Maps (Zeta). */
    public static final List<String> REPOSITORY = List.of(
        "Core@f81e0670-082e-11e0-81e0-0800200c9a66 | Processes | Process | A10 | Ship",
        "Core | Processes | Process | A2 | Plan",
        "Core | Processes | Process | B1 | Approve | | approved",
        "Core | Processes | Activity | C1 | Pick | Ship",
        "Core | Processes | Activity | C2 | Pack | Pick",
        "Zeta | Maps | Map | | Map of places",
        "Alpha | Charts | Chart | | Sales",
        "Alpha | Charts | Chart | | Costs",
        "Alpha | Processes | Flow | F1 | Flow one");

    private Trees() {
    }

    public static void edt(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException(ex.getCause());
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static <T> T edt(Supplier<T> supplier) {
        AtomicReference<T> result = new AtomicReference<>();
        edt(() -> result.set(supplier.get()));
        return result.get();
    }

    /** Waits up to ten seconds for the condition, read on the event dispatch thread. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!edt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    public static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The showing dialog with this title, or null. */
    public static JDialog dialog(String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                return (JDialog) window;
            }
        }
        return null;
    }

    public static String label(Object node) {
        Object value = ((LoadingTreeNode) node).getUserObject();
        // A model reads as MemoryModel.toString gives it: its prefix, if any, and its title.
        return value instanceof ModelType ? ((ModelType) value).getName() : value.toString();
    }

    public static List<String> labels(TreeModel model, Object parent) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < model.getChildCount(parent); i++) {
            labels.add(label(model.getChild(parent, i)));
        }
        return labels;
    }

    /** The path from the root through the children with these labels. */
    public static TreePath path(TreeModel model, String... labels) {
        TreePath path = new TreePath(model.getRoot());
        for (String label : labels) {
            Object parent = path.getLastPathComponent();
            int index = labels(model, parent).indexOf(label);
            if (index < 0) {
                fail(label + " not in " + labels(model, parent));
            }
            path = path.pathByAddingChild(model.getChild(parent, index));
        }
        return path;
    }

    /** Expands the node at these labels and waits until it and its children have loaded. */
    public static LoadingTreeNode expand(JTree tree, String... labels) {
        LoadingTreeNode node = edt(() -> {
            TreePath path = path(tree.getModel(), labels);
            tree.expandPath(path);
            return (LoadingTreeNode) path.getLastPathComponent();
        });
        waitFor(() -> {
            for (int i = 0; i < node.getChildCount(); i++) {
                if (((LoadingTreeNode) node.getChildAt(i)).isLoading()) {
                    return false;
                }
            }
            return !node.isLoading();
        });
        return node;
    }
}
