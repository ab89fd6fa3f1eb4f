/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.type;

import java.util.ArrayList;
import java.util.List;

/** A family of model types; other extensions may add their types to it, so the list is mutable. */
public class ModelFamily {

    private final String name;
    private final ModelExtension definedBy;
    private final List<ModelType> modelTypes = new ArrayList<>();

    public ModelFamily(String name, ModelExtension definedBy) {
        this.name = name;
        this.definedBy = definedBy;
    }

    public String getName() {
        return name;
    }

    public ModelExtension definedBy() {
        return definedBy;
    }

    public List<ModelType> getModelTypes() {
        return modelTypes;
    }
}
