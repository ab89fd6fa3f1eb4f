/* Stand-in for the host application: a symbol of the in-memory store. */
package se.pelrabex.host;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbolHeader;

/** A symbol that takes part in one or more models; a model may break it down. */
public class MemorySymbol implements MTSymbolHeader {

    private final MemoryStore store;
    private final String name;
    final Set<Long> modelIDs = new CopyOnWriteArraySet<>();

    MemorySymbol(MemoryStore store, String name) {
        this.store = store;
        this.name = name;
    }

    @Override
    public Map<Long, MTModelHeader> findParticipatesInModelIDs() {
        return store.models.stream().filter(model -> modelIDs.contains(model.getID()))
            .collect(Collectors.toMap(MemoryModel::getID, Function.identity()));
    }

    @Override
    public void lock() throws MTRemoteChangeException {
        store.lock(this);
    }

    @Override
    public void releaseLock() {
        store.locks.remove(this);
    }

    @Override
    public boolean remove() {
        return store.symbols.remove(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
