/*
 * Holds the categories and statuses chosen as a search filter, swapping a null argument for an
 * empty list so that both getters always return a non-null collection.
 */
package se.pelrabex.tree.sort;

import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTStatusHeader;

public class TreeSearchContext {
    private final Collection<MTCategoryHeader> categories;
    private final Collection<MTStatusHeader> statuses;

    public TreeSearchContext(Collection<MTCategoryHeader> categories,
        Collection<MTStatusHeader> statuses) {
        // A null collection becomes an empty list here, so callers can iterate without a null
        // check.
        this.categories = categories != null ? categories
                                             : new ArrayList<MTCategoryHeader>();
        this.statuses = statuses != null ? statuses
                                         : new ArrayList<MTStatusHeader>();
    }

    public Collection<MTCategoryHeader> getCategories() {
        return categories;
    }

    public Collection<MTStatusHeader> getStatuses() {
        return statuses;
    }
}
