/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui.widgets;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.type.ModelType;

public interface WidgetFactory {

    Icon createModelTypeIcon(ModelType type, Dimension size);

    <T> void addChooserWidget(ChooserWidget<T> widget, Class<T> valueClass);

    <T> void removeChooserWidget(ChooserWidget<T> widget, Class<T> valueClass);

    <T> void addMultiChooserWidget(MultiChooserWidget<T> widget, Class<T> valueClass);

    <T> void removeMultiChooserWidget(MultiChooserWidget<T> widget, Class<T> valueClass);
}
