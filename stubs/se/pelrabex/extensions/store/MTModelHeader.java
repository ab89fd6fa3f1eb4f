/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.type.ModelType;

public interface MTModelHeader {

    long getID();

    String getUUID();

    String getPrefix();

    /** The title in the current language. */
    String getTitle();

    String getTitle(MTLanguage language);

    ModelType getType();

    /** An approved model is revision locked: it refuses lock, save and remove. */
    boolean isRevisionLocked();

    /** A working copy of the whole model, changed and then saved. */
    MTModel expand();

    List<MTSymbolHeader> findSymbolHeaders();

    /** The models that break down this model's symbols. */
    Collection<MTModelHeader> findBreakdowns();

    void lock() throws MTRemoteChangeException;

    void releaseLock();

    boolean remove() throws MTRemoteChangeException;
}
