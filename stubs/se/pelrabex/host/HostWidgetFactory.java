/* Stand-in for the host application: its widget factory. */
package se.pelrabex.host;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

/** Keeps the chooser widgets registered for each value class; model type icons are blank. */
public class HostWidgetFactory implements WidgetFactory {

    private final Map<Class<?>, List<ChooserWidget<?>>> choosers = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<MultiChooserWidget<?>>> multiChoosers = new ConcurrentHashMap<>();

    @Override
    public Icon createModelTypeIcon(ModelType type, Dimension size) {
        return new ImageIcon(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB));
    }

    @Override
    public <T> void addChooserWidget(ChooserWidget<T> widget, Class<T> valueClass) {
        choosers.computeIfAbsent(valueClass, c -> new CopyOnWriteArrayList<>()).add(widget);
    }

    @Override
    public <T> void removeChooserWidget(ChooserWidget<T> widget, Class<T> valueClass) {
        choosers.getOrDefault(valueClass, List.of()).remove(widget);
    }

    @Override
    public <T> void addMultiChooserWidget(MultiChooserWidget<T> widget, Class<T> valueClass) {
        multiChoosers.computeIfAbsent(valueClass, c -> new CopyOnWriteArrayList<>()).add(widget);
    }

    @Override
    public <T> void removeMultiChooserWidget(MultiChooserWidget<T> widget, Class<T> valueClass) {
        multiChoosers.getOrDefault(valueClass, List.of()).remove(widget);
    }

    @SuppressWarnings("unchecked")
    public <T> ChooserWidget<T> getChooserWidget(Class<T> valueClass) {
        return (ChooserWidget<T>) choosers.get(valueClass).get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> MultiChooserWidget<T> getMultiChooserWidget(Class<T> valueClass) {
        return (MultiChooserWidget<T>) multiChoosers.get(valueClass).get(0);
    }
}
