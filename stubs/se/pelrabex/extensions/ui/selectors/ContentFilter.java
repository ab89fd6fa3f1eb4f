/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui.selectors;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/** A search component and the query that it makes. */
public interface ContentFilter {

    JComponent getFilterComponent();

    /** Listeners hear each change of the search. */
    void addChangeListener(ChangeListener listener);

    boolean isFiltering();

    void reset();

    Query filterContent();

    interface Query {

        Result execute();
    }

    interface Result {

        <T> Iterable<T> getHeaderIterator(Class<T> headerClass);
    }
}
