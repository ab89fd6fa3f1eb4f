/*
 * Draws tree rows in one of three forms. A row still loading gets a label with an animated bars
 * icon. In check-box mode, a LoadingTreeNode row gets a check box whose state comes from the
 * TreeSelectionModel. Any other row gets a plain label with text, type icon and tooltip. Loading
 * labels and tickers are cached per node so the animation keeps running across repaints. They are
 * stopped and dropped when the node is drawn after loading ends, or by a sweep that runs at most
 * every two minutes. Foreground color marks the active model, revision-locked headers and headers
 * the filter rejects.
 */
package se.pelrabex.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.widgets.ChooserFilter;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;
import se.pelrabex.mt.ui.search.UIIconCheckBox;
import se.pelrabex.tree.model.LoadingTreeNode;
import se.pelrabex.tree.model.TreeController;
import se.pelrabex.tree.model.TreeSelectionModel;

public class TreeRenderer extends UITreeCellRenderer {

	/**
	 * Each ticker here has been started and must be stopped when its entry is removed.
	 */
	private final Map<LoadingTreeNode, UIBarsLoadIcon> tickerMap = new HashMap<>();
	private final Map<LoadingTreeNode, JLabel> loadingLabelMap = new HashMap<>();
	/**
	 * Time of the last sweep in milliseconds; zero means unset, and the first render sets it.
	 */
	private long garbageCheck = 0;
	private final Color filteredColor = UIColorScheme.PELRABEX_TEXT_COLOR;
	/**
	 * Taken from each fresh host label, so the default color follows that row's host rendering.
	 */
	private Color unfilteredColor;
	
	private JLabel rendererComponent = new JLabel();
	private TreeIconFactory factory;
	private WidgetFactory widgets;
	private boolean checkBox;	
	private ChooserFilter<MTModelHeader> filter;
	private TreeSelectionModel treeSelectionModel;

	/**
	 * The active model, matched by UUID rather than by identity.
	 */
	private MTModelHeader model;
	
	public void setTreeIconFactory(TreeIconFactory factory) {
		this.factory = factory;
	}
	
	public void setWidgetFactory(WidgetFactory widgets) {
		this.widgets = widgets;
	}
	
	public void setActiveModel(MTModelHeader model) {
		// A header with the same UUID keeps the current instance; passing null clears the active
		// model.
		if(isModelActive(model)) {
			return;
		}
		this.model = model;
	}
	
	private boolean isModelActive(MTModelHeader model) {
		// False whenever either side is null.
		return model != null && this.model != null 
				? this.model.getUUID().equals(model.getUUID()) : false;
	}
	
	public void setCheckBox(boolean check) {
		this.checkBox = check;
	}
	
	public void setTreeSelectionModel(TreeSelectionModel treeSelectionModel) {
		this.treeSelectionModel = treeSelectionModel;
	}
	
	/**
	 * Resetting the sweep timer makes the next render start a new two-minute window.
	 */
	public void dispose() {
		tickerMap.values().stream().forEach(icon -> icon.stop());
		loadingLabelMap.clear();
		tickerMap.clear();
		garbageCheck = 0;
	}
	
	public void setRenderFilter(ChooserFilter<MTModelHeader> filter) {
		this.filter = filter;
	}
		
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {		
		if(garbageCheck == 0) {
			garbageCheck = System.currentTimeMillis();
		}
		// A new host label is built on every call, so row properties do not carry over from the
		// previous row.
		rendererComponent = createHostRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
		this.unfilteredColor = rendererComponent.getForeground();
		// loading icon and text
		if(value instanceof LoadingTreeNode) {
			LoadingTreeNode loadingNode = (LoadingTreeNode)value;
			if(loadingNode.isLoading()) {
				JLabel label = loadingLabelMap.get(loadingNode);
				UIBarsLoadIcon ticker = tickerMap.get(loadingNode);
				// Created and started once per loading node; later renders reuse it, so the
				// animation continues.
				if(ticker == null) {
					ticker = createTicker();
					ticker.start();
					tickerMap.put(loadingNode, ticker); 
				}
				if(label == null) {	
					label = createHostRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
					loadingLabelMap.put(loadingNode, label);	
					// The label's icon wraps the cached ticker, which is cast to ImageIcon here.
					label.setIcon(new UIAnimatedIcon((ImageIcon)tickerMap.get(loadingNode)));
				}	
				// gör större för vissa noder
				if(loadingNode.getParent() != null 
						&& loadingNode.getParent().getParent() != null
						&& loadingNode.getParent().getParent().getParent() == null) {
					// This applies only to a node whose grandparent has no parent. For example, in
					// root > type > model, the model row gets 16pt instead of the 15pt base.
					label.setFont(label.getFont().deriveFont(16f));
				}
				label.setBackground(rendererComponent.getBackground());
				// Text and color are set again on each render because the cached label may hold an
				// older title.
				label.setText(getText(loadingNode.getUserObject(), true));
				setForeground(label, loadingNode.getUserObject());
				return label; 
			} else {
				// As soon as a node stops loading, its label and ticker are dropped here without
				// waiting for the sweep.
				loadingLabelMap.remove(loadingNode);
				UIBarsLoadIcon ticker = tickerMap.remove(loadingNode);
				if(ticker != null) {
					ticker.stop();
				}
			}
		}
		// A new check box is built on each call; without a selection model it stays unchecked.
		// Rows that are not LoadingTreeNode fall through to the plain label even in check-box
		// mode.
		if(checkBox && value instanceof LoadingTreeNode) {
			UIIconCheckBox cb = new UIIconCheckBox();
			cb.setFont(cb.getFont().deriveFont(16f));			
			Object userObject = ((LoadingTreeNode) value).getUserObject();
			if(treeSelectionModel != null) {
				cb.setSelected(treeSelectionModel.isSelected(userObject));
			}
			cb.setText(getText(userObject, false));
			cb.setStaticIcon(getIcon(userObject));
			setForeground(cb, userObject);
			return cb;
		}   else {
			// ordinary tree node
			if(value instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
				// gör större för vissa noder
				if(node.getParent() != null 
						&& node.getParent().getParent() != null
						&& node.getParent().getParent().getParent() == null) {
					rendererComponent.setFont(rendererComponent.getFont().deriveFont(16f));
				}
				value = node.getUserObject();
			}
			// The sweep runs only on this path, at most once per 120000 ms (two minutes). It
			// clears cached entries for nodes that finished loading but were not drawn again.
			if(System.currentTimeMillis() - garbageCheck >= 120000) {
				clean();
				garbageCheck = System.currentTimeMillis();
			}
			rendererComponent.setText(getText(value, true));
			rendererComponent.setIcon(getIcon(value));
			rendererComponent.setToolTipText(getTooltip(value));
			setForeground(rendererComponent, value);
			return rendererComponent;			
		}	
	}
	
	/**
	 * Priority order: active model is orange (desaturated when revision-locked); otherwise locked
	 * is gray, filter-rejected is the text color, and everything else keeps the host default.
	 */
	private void setForeground(JComponent label, Object value) {
		if(value instanceof MTModelHeader) {
			if(isModelActive((MTModelHeader) value)) {
				if(((MTModelHeader) value).isRevisionLocked()) {
					label.setForeground(UIColorScheme.PELRABEX_ORANGE_DESATURATED);
				} else {
					label.setForeground(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
				}
			} else {
				if(((MTModelHeader) value).isRevisionLocked()) {
					label.setForeground(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
				} else {
					if(filter != null && !filter.accept((MTModelHeader) value)) {
						label.setForeground(filteredColor);
					} else {
						label.setForeground(unfilteredColor);
					}
				} 
			}
		} else {
			label.setForeground(unfilteredColor);
		}
	}
	
	private UIBarsLoadIcon createTicker() {
		return new UIBarsLoadIcon(new Dimension(24,24), 4);
	}
	
	/**
	 * Nodes are collected first and removed afterwards, so neither map changes while its key set
	 * is being streamed.
	 */
	private void clean() {
		Set<LoadingTreeNode> remove = new HashSet<>();
		loadingLabelMap.keySet().stream()
			.filter(node -> node.isLoading() == false)
			.forEach(node -> remove.add(node));
		tickerMap.keySet().stream()
			.filter(node -> node.isLoading() == false)
			.forEach(node -> remove.add(node));
		remove.forEach(node -> {
			UIBarsLoadIcon ticker = tickerMap.remove(node);
			if(ticker != null) {
				ticker.stop();
			}
			loadingLabelMap.remove(node);			
		});
	}	
	
	private JLabel createHostRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		JLabel label;
		// The host renderer is used only when a widget factory is set; otherwise a bare label is
		// used. Both get a 15pt base font.
		if(widgets != null) {
			TreeCellRenderer hostRenderer = new UITreeCellRenderer();
			label = (JLabel) hostRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);			
		} else {
			label = new JLabel();
		}
		label.setFont(label.getFont().deriveFont(15f));
		return label;
	}
		
	private Icon getIcon(Object value) {
		if(factory == null) {
			return null;
		}
		if(value instanceof ModelType) {
			return factory.createIcon((ModelType) value);
		} else if(value instanceof MTModelHeader) {
			return factory.createIcon(((MTModelHeader)value).getType());
		} 
		return null;
	}	
	
	/**
	 * Example: prefix "A1" with title "x<y" gives "<html><b>A1</b> x&lt;y</html>". The escaping
	 * keeps the title from being read as markup. Without allowHTML, as for check boxes, only the
	 * plain title is returned. The loading placeholder string shows as empty text.
	 */
	private String getText(Object value, boolean allowHTML) {
		if(value instanceof ModelExtension) {
			return ((ModelExtension)value).getName();
		} else if(value instanceof ModelType) {
			return ((ModelType)value).getName();
		} else if(value instanceof MTModelHeader) {
			StringBuilder sb = new StringBuilder();	
			MTModelHeader model = (MTModelHeader) value;
			String title = model.getTitle();
			if(allowHTML && model.getPrefix() != null) {
				sb.append("<html>");
				sb.append("<b>").append(model.getPrefix()).append("</b> ");
				title = title.replace("<", "&lt;").replace(">","&gt;");
			}
			sb.append(title);
			if(allowHTML && model.getPrefix() != null) {
				sb.append("</html>");		
			}
			return sb.toString();
		} else if(value instanceof String) {
			String text = (String) value;
			if(TreeController.LOADING_NODE.equals(text)) {
				return "";
			}
			return text;
		}				
		return value.toString();
	}
	
	private String getTooltip(Object value) {
		if(value instanceof ModelType) {
			ModelType type = (ModelType) value;
			// The description is wrapped in a 300-pixel-wide paragraph with newlines turned into
			// breaks; with no description, the row has no tooltip.
			return type.getDescription()
				.map(description -> "<html><p width=\"300\">" + description.replace("\n","<br>") + "</p></html>")
				.orElse(null);
		}
		return null;
	}
}
