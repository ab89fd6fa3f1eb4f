/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store.event;

import java.util.EventListener;

import se.pelrabex.extensions.store.MTLanguage;

public interface MTLanguageListener extends EventListener {

    void languageAdded(MTLanguage language);

    void languageEdited(MTLanguage language);

    void languageRemoved(MTLanguage language);

    void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage);
}
