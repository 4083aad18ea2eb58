// Stand-in for the host platform: an entity type, its name and the property names it declares.
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class EntityType {
    private final String name;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public EntityType(String name, String... propertyNames) {
        this.name = name;
        for (String propertyName : propertyNames) {
            properties.put(propertyName, propertyName);
        }
    }

    public String getName() {
        return name;
    }

    /** The declared properties, keyed by name; a property here has nothing but its name. */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }
}
