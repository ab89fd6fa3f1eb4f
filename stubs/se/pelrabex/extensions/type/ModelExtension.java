/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.type;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** An extension of the application: the model families, and so the model types, that it defines. */
public class ModelExtension {

    private final UUID uuid;
    private final String name;
    private final List<ModelFamily> families = new ArrayList<>();

    public ModelExtension(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public List<ModelFamily> getFamilies() {
        return families;
    }
}
