/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.type;

import java.util.Optional;

public class ModelType implements Type {

    private final String id;
    private final String name;
    private final ModelExtension definedBy;

    public ModelType(String id, String name, ModelExtension definedBy) {
        this.id = id;
        this.name = name;
        this.definedBy = definedBy;
    }

    @Override
    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getDescription() {
        return Optional.empty();
    }

    public ModelExtension definedBy() {
        return definedBy;
    }
}
