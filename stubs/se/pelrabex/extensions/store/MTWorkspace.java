/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.type.ModelType;

public interface MTWorkspace extends MTWorkspaceHeader {

    List<Long> findModelIDs(ModelType type);

    /** Model counts keyed by model type ID. */
    Map<String, Integer> findModelCounts();

    /** A working copy of the model with this UUID, or null. */
    MTModel findModel(String uuid);
}
