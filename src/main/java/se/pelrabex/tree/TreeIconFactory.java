/*
 * Caches one 24x24 icon per ModelType, built by the WidgetFactory. Setting a new factory empties
 * the cache, so later icons come from it. With no factory set, createIcon returns null.
 */
package se.pelrabex.tree;

import java.awt.Dimension;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

public class TreeIconFactory {

	private WidgetFactory widgets;
	private Map<ModelType, Icon> iconMap = new ConcurrentHashMap<>();
	
	public void setWidgetFactory(WidgetFactory widgets) {
		this.widgets = widgets;
		clearCache();
	}
	
	public void clearCache() {
		iconMap.clear();
	}
		
	public Icon createIcon(ModelType type) {
		if(widgets == null) {
			return null;
		}
		Icon icon = iconMap.get(type);
		if(icon == null) {
			icon = widgets.createModelTypeIcon(type, new Dimension(24, 24));
		}	
		iconMap.put(type, icon);
		return icon;
	}
}
