/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store;

import java.util.Map;

public interface MTSymbolHeader {

    /** The IDs of the models that this symbol takes part in, each with its model. */
    Map<Long, MTModelHeader> findParticipatesInModelIDs();

    void lock() throws MTRemoteChangeException;

    void releaseLock();

    boolean remove() throws MTRemoteChangeException;
}
