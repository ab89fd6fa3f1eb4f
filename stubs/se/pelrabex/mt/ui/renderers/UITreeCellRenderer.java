/* Stand-in for the host application's UI library: the application cannot be had here. */
package se.pelrabex.mt.ui.renderers;

import javax.swing.tree.DefaultTreeCellRenderer;

public class UITreeCellRenderer extends DefaultTreeCellRenderer {
}
