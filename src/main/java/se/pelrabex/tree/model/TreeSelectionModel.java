/*
 * Thread-safe set of selected values, backed by a copy-on-write set so adds and removes from any
 * thread never disturb a reader; duplicates collapse to one entry.
 */
package se.pelrabex.tree.model;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TreeSelectionModel {

    private final Set<Object> selected = new CopyOnWriteArraySet<>();

    public TreeSelectionModel() {
	super();
    }
    
    public void select(Object value) {
	selected.add(value);
    }
    
    public void selectAll(Collection<?> values) {
	selected.addAll(values);
    }
    
    public void deselect(Object value) {
	selected.remove(value);
    }
    
    public boolean isSelected(Object value) {
	return selected.contains(value);
    }

    /**
     * Returns an unmodifiable snapshot, so later selection changes do not show in it.
     */
    public Set<Object> getSelected() {
	return Set.copyOf(selected);
    }

    public void clear() {
	selected.clear();
    }
}
