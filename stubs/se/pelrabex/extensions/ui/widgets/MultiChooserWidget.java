/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui.widgets;

public interface MultiChooserWidget<T> extends ChooserWidget<T> {

    void findChosenValues(ChooserCallback<T> callback);
}
