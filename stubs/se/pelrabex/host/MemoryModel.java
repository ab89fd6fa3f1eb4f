/* Stand-in for the host application: a model of the in-memory store. */
package se.pelrabex.host;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;

/**
 * The store keeps one record a model and hands the records out as headers; expand gives a working
 * copy, which save writes back to the record.
 */
public class MemoryModel implements MTModel {

    private final MemoryStore store;
    private final long id;
    private final String uuid;
    private final String prefix;
    private final Map<MTLanguage, String> titles = new HashMap<>();
    private ModelType type;
    private final boolean approved;
    /** The symbol of another model that this model breaks down, or null. */
    MemorySymbol breakdownOf;

    MemoryModel(MemoryStore store, long id, String uuid, String prefix, ModelType type, boolean approved) {
        this.store = store;
        this.id = id;
        this.uuid = uuid;
        this.prefix = prefix;
        this.type = type;
        this.approved = approved;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public String getTitle() {
        return getTitle(store.getCurrentLanguage());
    }

    /** A title missing in the language falls back to the store's first language. */
    @Override
    public synchronized String getTitle(MTLanguage language) {
        String title = titles.get(language);
        return title != null ? title : titles.get(store.languages.get(0));
    }

    public synchronized void setTitle(MTLanguage language, String title) {
        titles.put(language, title);
    }

    @Override
    public void setTitle(String title) {
        setTitle(store.getCurrentLanguage(), title);
    }

    @Override
    public ModelType getType() {
        return type;
    }

    @Override
    public void setType(ModelType type) {
        this.type = type;
    }

    @Override
    public boolean isRevisionLocked() {
        return approved;
    }

    @Override
    public MTModel expand() {
        MemoryModel copy = new MemoryModel(store, id, uuid, prefix, type, approved);
        synchronized (this) {
            copy.titles.putAll(titles);
        }
        return copy;
    }

    @Override
    public void save() throws MTRemoteChangeException {
        refuseIfApproved();
        MemoryModel record = store.record(id);
        synchronized (record) {
            record.titles.clear();
            record.titles.putAll(titles);
        }
        record.type = type;
        store.fireRevisionCreated(record);
    }

    @Override
    public List<MTSymbolHeader> findSymbolHeaders() {
        return store.symbols.stream().filter(symbol -> symbol.modelIDs.contains(id)).collect(Collectors.toList());
    }

    @Override
    public Collection<MTModelHeader> findBreakdowns() {
        return store.models.stream()
            .filter(model -> model.breakdownOf != null && model.breakdownOf.modelIDs.contains(id))
            .collect(Collectors.toList());
    }

    @Override
    public void lock() throws MTRemoteChangeException {
        refuseIfApproved();
        store.lock(this);
    }

    @Override
    public void releaseLock() {
        store.locks.remove(this);
    }

    private void refuseIfApproved() throws MTRemoteChangeException {
        if (approved) {
            throw new MTRemoteChangeException("The model is approved");
        }
    }

    @Override
    public boolean remove() throws MTRemoteChangeException {
        refuseIfApproved();
        return store.remove(store.record(id));
    }

    /** Headers of one model are equal, whether record or working copy. */
    @Override
    public boolean equals(Object other) {
        return other instanceof MemoryModel && ((MemoryModel) other).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return prefix == null ? getTitle() : prefix + " " + getTitle();
    }
}
