/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui.widgets;

import javax.swing.JComponent;

public interface ChooserWidget<T> {

    JComponent getChooserComponent();

    /** The callback gets the chosen value, or an empty list. */
    void findChosenValue(ChooserCallback<T> callback);
}
