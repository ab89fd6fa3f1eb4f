/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/** Ignores every event; subclasses take the ones they need. */
public class MTModelStoreAdapter implements MTModelStoreListener {

    public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repo) {
    }

    public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo) {
    }

    public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
    }

    public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
    }
}
