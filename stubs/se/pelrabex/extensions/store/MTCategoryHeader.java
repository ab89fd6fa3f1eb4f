/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store;

public interface MTCategoryHeader {
}
