/*
 * Callback that is handed the repository to reload from.
 */
package se.pelrabex.tree.model;

import java.util.EventListener;

import se.pelrabex.extensions.store.MTRepository;

public interface ReloadListener extends EventListener {

    public void reload(MTRepository mtRepository);
}
