/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.ModelType;

public interface MTModel extends MTModelHeader {

    void setTitle(String title);

    void setType(ModelType type);

    void save() throws MTRemoteChangeException;
}
