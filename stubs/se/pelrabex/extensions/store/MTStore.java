/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

public interface MTStore {

    MTModelStore getModelStore();

    MTWorkspace getCurrentWorkspace();

    MTRepository getCurrentRepository();

    MTLanguage getCurrentLanguage();

    void addRepositoryStateListener(MTRepositoryStateListener listener);

    void removeRepositoryStateListener(MTRepositoryStateListener listener);

    void addLanguageListener(MTLanguageListener listener);

    void removeLanguageListener(MTLanguageListener listener);
}
