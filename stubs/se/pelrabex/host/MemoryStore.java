/* Stand-in for the host application: its model store, in memory, read from a repository file. */
package se.pelrabex.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;

/**
 * One repository with one workspace. Every change reaches the listeners on the calling thread.
 */
public class MemoryStore implements MTStore, MTModelStore, MTWorkspace, MTRepository, MTRepositoryHeader {

    final List<MemoryModel> models = new CopyOnWriteArrayList<>();
    final List<MemorySymbol> symbols = new CopyOnWriteArrayList<>();
    final List<MTLanguage> languages = new CopyOnWriteArrayList<>();
    /** The models and symbols locked now; locking one of them again is refused, as another user's lock would be. */
    final Set<Object> locks = ConcurrentHashMap.newKeySet();
    private volatile MTLanguage currentLanguage;
    private final List<ModelExtension> extensions = new ArrayList<>();
    private final AtomicLong nextID = new AtomicLong(1);
    private final List<MTModelStoreListener> modelListeners = new CopyOnWriteArrayList<>();
    private final List<MTRepositoryStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<MTLanguageListener> languageListeners = new CopyOnWriteArrayList<>();

    public MemoryStore() {
        currentLanguage = addLanguage("English");
    }

    /**
     * Reads a repository: one model a line, its fields split by "|": extension, family, type,
     * prefix, title, and optionally the title of the model whose symbol it breaks down and
     * "approved". An extension may be written "name@uuid". A family already named by another
     * extension gets this extension's type. Blank lines and lines starting with "#" are skipped.
     */
    public static MemoryStore read(List<String> lines) {
        MemoryStore store = new MemoryStore();
        Map<String, ModelExtension> extensions = new LinkedHashMap<>();
        Map<String, ModelFamily> families = new HashMap<>();
        Map<String, ModelType> types = new HashMap<>();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            if (f.length < 5) {
                throw new IllegalArgumentException("Expected extension|family|type|prefix|title: " + line);
            }
            String[] ext = f[0].split("@");
            ModelExtension extension = extensions.computeIfAbsent(ext[0], name -> new ModelExtension(
                ext.length > 1 ? UUID.fromString(ext[1]) : UUID.nameUUIDFromBytes(name.getBytes()), name));
            ModelFamily family = families.computeIfAbsent(f[1], name -> {
                ModelFamily newFamily = new ModelFamily(name, extension);
                extension.getFamilies().add(newFamily);
                return newFamily;
            });
            ModelType type = types.computeIfAbsent(ext[0] + "/" + f[2], id -> {
                ModelType newType = new ModelType(id, f[2], extension);
                family.getModelTypes().add(newType);
                return newType;
            });
            MemoryModel model = store.create(type, f[3].isEmpty() ? null : f[3], f[4], f.length > 6 && f[6].equals("approved"));
            if (f.length > 5 && !f[5].isEmpty()) {
                model.breakdownOf = store.addSymbol(f[4], store.model(f[5]));
            }
        }
        store.extensions.addAll(extensions.values());
        return store;
    }

    public List<ModelExtension> getExtensions() {
        return extensions;
    }

    /** The model with this title in the current language. */
    public MemoryModel model(String title) {
        return models.stream().filter(model -> model.getTitle().equals(title)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No model titled " + title));
    }

    public MemoryModel addModel(ModelType type, String prefix, String title) {
        MemoryModel model = create(type, prefix, title, false);
        modelListeners.forEach(l -> l.modelAdded(model, this, this));
        return model;
    }

    private MemoryModel create(ModelType type, String prefix, String title, boolean approved) {
        MemoryModel model = new MemoryModel(this, nextID.getAndIncrement(), UUID.randomUUID().toString(), prefix, type, approved);
        model.setTitle(title);
        models.add(model);
        return model;
    }

    /** A symbol that takes part in the given models. */
    public MemorySymbol addSymbol(String name, MTModelHeader... in) {
        MemorySymbol symbol = new MemorySymbol(this, name);
        for (MTModelHeader model : in) {
            symbol.modelIDs.add(model.getID());
        }
        symbols.add(symbol);
        return symbol;
    }

    /** Makes the model the breakdown of the symbol. */
    public void breakDown(MTSymbolHeader symbol, MTModelHeader model) {
        MemoryModel record = record(model.getID());
        record.breakdownOf = (MemorySymbol) symbol;
        modelListeners.forEach(l -> l.modelChanged(record, new ModelChangeEvent(0, symbol, null)));
    }

    MemoryModel record(long id) {
        return models.stream().filter(model -> model.getID() == id).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No model with ID " + id));
    }

    void lock(Object header) throws MTRemoteChangeException {
        if (!locks.add(header)) {
            throw new MTRemoteChangeException(header + " is locked");
        }
    }

    boolean remove(MemoryModel model) {
        boolean removed = models.remove(model);
        if (removed) {
            modelListeners.forEach(l -> l.modelRemoved(model.getUUID(), model.getType(), this, this));
        }
        return removed;
    }

    void fireRevisionCreated(MemoryModel model) {
        modelListeners.forEach(l -> l.revisionCreated(model, this, this));
    }

    public MTLanguage addLanguage(String name) {
        MTLanguage language = new MTLanguage() {
            @Override
            public String toString() {
                return name;
            }
        };
        languages.add(language);
        languageListeners.forEach(l -> l.languageAdded(language));
        return language;
    }

    public void removeLanguage(MTLanguage language) {
        languages.remove(language);
        languageListeners.forEach(l -> l.languageRemoved(language));
    }

    public void setCurrentLanguage(MTLanguage language) {
        MTLanguage old = currentLanguage;
        currentLanguage = language;
        languageListeners.forEach(l -> l.languageChanged(old, language));
    }

    public void closeRepository() {
        stateListeners.forEach(l -> l.repositoryClosing(this, this));
    }

    public void openWorkspace() {
        stateListeners.forEach(l -> {
            l.repositoryOpened(this, this);
            l.workspaceOpened(this);
        });
    }

    @Override
    public MTModelStore getModelStore() {
        return this;
    }

    @Override
    public MTWorkspace getCurrentWorkspace() {
        return this;
    }

    @Override
    public MTRepository getCurrentRepository() {
        return this;
    }

    @Override
    public MTLanguage getCurrentLanguage() {
        return currentLanguage;
    }

    @Override
    public List<Long> findModelIDs(ModelType type) {
        return models.stream().filter(model -> model.getType().getID().equals(type.getID()))
            .map(MemoryModel::getID).collect(Collectors.toList());
    }

    @Override
    public Map<String, Integer> findModelCounts() {
        return models.stream().collect(Collectors.toMap(model -> model.getType().getID(), model -> 1, Integer::sum));
    }

    @Override
    public MTModel findModel(String uuid) {
        return models.stream().filter(model -> model.getUUID().equals(uuid)).findFirst()
            .map(MemoryModel::expand).orElse(null);
    }

    @Override
    public List<MTModelHeader> findModelHeaders(List<Long> ids) {
        return models.stream().filter(model -> ids.contains(model.getID())).collect(Collectors.toList());
    }

    @Override
    public Map<MTModelHeader, Boolean> findHasBreakdown(List<MTModelHeader> headers) {
        return headers.stream().collect(Collectors.toMap(model -> model, model -> !model.findBreakdowns().isEmpty()));
    }

    @Override
    public void addMTModelStoreListener(MTModelStoreListener listener) {
        modelListeners.add(listener);
    }

    @Override
    public void removeMTModelStoreListener(MTModelStoreListener listener) {
        modelListeners.remove(listener);
    }

    @Override
    public void addRepositoryStateListener(MTRepositoryStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void removeRepositoryStateListener(MTRepositoryStateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public void addLanguageListener(MTLanguageListener listener) {
        languageListeners.add(listener);
    }

    @Override
    public void removeLanguageListener(MTLanguageListener listener) {
        languageListeners.remove(listener);
    }
}
