/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui.selectors;

public interface ContentSelectorFactory {

    /** A new filter, with its own search component, for content of the given class. */
    ContentFilter createContentFilter(Class<?> contentClass);
}
