/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.event.MTModelStoreListener;

public interface MTModelStore {

    List<MTModelHeader> findModelHeaders(List<Long> ids);

    Map<MTModelHeader, Boolean> findHasBreakdown(List<MTModelHeader> models);

    void addMTModelStoreListener(MTModelStoreListener listener);

    void removeMTModelStoreListener(MTModelStoreListener listener);
}
