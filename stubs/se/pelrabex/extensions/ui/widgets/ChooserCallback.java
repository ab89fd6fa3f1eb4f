/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui.widgets;

import java.util.List;

public interface ChooserCallback<T> {

    void done(List<T> chosen);
}
