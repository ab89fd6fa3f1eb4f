/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store.event;

import java.util.EventListener;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

public interface MTModelStoreListener extends EventListener {

    void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repo);

    void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo);

    void modelChanged(MTModelHeader model, ModelChangeEvent event);

    void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo);
}
