/*
 * Makes tree rows editable as check boxes. When editing starts, the renderer's component for the
 * row becomes the editor, and toggling it writes the new state into the TreeSelectionModel and
 * ends the edit. The item listener is moved from the previous editor component to the new one on
 * each call, so only the row being edited reports changes. isCellEditable lets only mouse events
 * start editing, and an optional filter can refuse header rows.
 */
package se.pelrabex.tree;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.widgets.ChooserFilter;
import se.pelrabex.mt.ui.search.UIIconCheckBox;
import se.pelrabex.tree.model.LoadingTreeNode;
import se.pelrabex.tree.model.TreeSelectionModel;

public class TreeEditor extends AbstractCellEditor implements TreeCellEditor {

	private TreeRenderer renderer;
	/**
	 * Starts as a fresh check box so the first editor call has a component to detach the listener
	 * from; after that it holds whatever the renderer last returned.
	 */
	private Component rendererComponent;
	/**
	 * The tree node last handed to the editor; the listener and getCellEditorValue both read it.
	 */
	private Object currentValue;
	private ChooserFilter<MTModelHeader> filter;
	private JTree tree;
	private final TreeSelectionModel treeSelectionModel;
	/**
	 * SELECTED maps to true and any other change to false; fireEditingStopped ends the edit after
	 * a single toggle.
	 */
	private ItemListener selectionListener = new ItemListener() {
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			boolean wasSelected = e.getStateChange() == ItemEvent.SELECTED;
			if(currentValue instanceof LoadingTreeNode) {
				LoadingTreeNode node = (LoadingTreeNode) currentValue;				
				setValue(node, wasSelected);
				fireEditingStopped();
			}
		}
	};
	
	public TreeEditor(TreeRenderer renderer, JTree tree, TreeSelectionModel treeSelectionModel) {
		this.renderer = renderer;
		this.rendererComponent = new UIIconCheckBox();
		this.tree = tree;
		this.treeSelectionModel = treeSelectionModel;
	}
	
	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected,
			boolean expanded, boolean leaf, int row) {
		// Detaching first keeps the listener on one component only; otherwise an earlier row's
		// component could still push changes against the current value.
		if(rendererComponent != null && rendererComponent instanceof JCheckBox) {
			((JCheckBox)rendererComponent).removeItemListener(selectionListener);
		}
		// The renderer is asked with hasFocus true, and the editor returns that same component, so
		// the clicked box is the one the renderer draws.
		rendererComponent = renderer.getTreeCellRendererComponent(tree,
				value, isSelected, expanded, leaf, row, true);
		currentValue = value;
		if(rendererComponent instanceof JCheckBox) {
			((JCheckBox)rendererComponent).addItemListener(selectionListener);
		}
		return rendererComponent;
	}
	
	@Override
	public boolean isCellEditable(EventObject event) {		
		Object value = null;
		Point clickedAt = null;
		// Editing starts only from mouse events; keyboard or other events, and null, return false.
		if(event instanceof MouseEvent) {
			clickedAt = ((MouseEvent) event).getPoint();
				if(event.getSource() instanceof JTree) {
					TreePath path = ((JTree)event.getSource())
							.getPathForLocation(clickedAt.x, clickedAt.y);	
					value = path != null ? path.getLastPathComponent() : null;
				}
				// With no filter, every mouse press is editable, even one outside any row where
				// the path is null.
				if(filter == null) {
					return true;
				}
				// Only a LoadingTreeNode holding an MTModelHeader is checked against the filter;
				// other rows stay editable.
				if(value instanceof LoadingTreeNode) {
					LoadingTreeNode node = (LoadingTreeNode) value;
					if(node.getUserObject() instanceof MTModelHeader) {
						return filter.accept((MTModelHeader)node.getUserObject());
					}
				}
				return true;
			}
		return false;
	}
	
	@Override
	public Object getCellEditorValue() {
		if(currentValue instanceof LoadingTreeNode) {
			return ((LoadingTreeNode)currentValue).getUserObject();
		}
		return currentValue;
	}

	/**
	 * Example: unchecking a header under a ModelType node deselects both the header and that type
	 * node, while checking a type node selects it and each direct LoadingTreeNode child.
	 */
	private void setValue(LoadingTreeNode node, boolean wasSelected) {		
		if(wasSelected) {
			treeSelectionModel.select(node.getUserObject());
		} else {
			treeSelectionModel.deselect(node.getUserObject());
		}
		// The cascade reaches direct children only, not grandchildren.
		if(node.getUserObject() instanceof ModelType) {
			Enumeration children = node.children();
			while(children.hasMoreElements()) {
				Object child = children.nextElement();
				if(child instanceof LoadingTreeNode) {
					if(wasSelected) {
						treeSelectionModel.select(((LoadingTreeNode)child).getUserObject());
					} else {
						treeSelectionModel.deselect(((LoadingTreeNode)child).getUserObject());
					}
				}
			}
		} 
		// Clearing a row also clears its parent, so a parent is not left checked while one of its
		// children is off.
		if(!wasSelected) {
			Object parent = node.getParent();
			if(parent instanceof LoadingTreeNode) {
				LoadingTreeNode parentNode = (LoadingTreeNode) parent;
				treeSelectionModel.deselect(parentNode.getUserObject());
			}
			if(node instanceof LoadingTreeNode) {
				treeSelectionModel.deselect(node.getUserObject());
			}
		}
		// Repaints the whole tree so the parent and child rows changed above are redrawn too.
		tree.repaint();
	}
	
	/**
	 * A null filter makes every mouse press editable.
	 */
	public void setUneditableFilter(ChooserFilter<MTModelHeader> uneditableFilter) {
		this.filter = uneditableFilter;
	}
}
