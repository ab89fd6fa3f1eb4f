/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui.widgets;

public interface ChooserFilter<T> {

    boolean accept(T value);
}
