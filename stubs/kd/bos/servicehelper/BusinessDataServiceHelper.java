// Stand-in for the host platform: its data service, here an in-memory store of records by entity
// name and primary key, filled by the host's side through store().
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    private BusinessDataServiceHelper() {
    }

    /** The host's side: keeps the records under their entity's name and primary key. */
    public static void store(DynamicObject... records) {
        for (DynamicObject record : records) {
            records(record.getDataEntityType().getName()).put(record.getPkValue(), record);
        }
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return records(entityName).get(pk);
    }

    /** The stored records of the entity that meet every filter, keyed by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject record : records(entityName).values()) {
            boolean matched = true;
            for (QFilter filter : filters) {
                matched = matched && filter.test(record);
            }
            if (matched) {
                found.put(record.getPkValue(), record);
            }
        }
        return found;
    }

    private static Map<Object, DynamicObject> records(String entityName) {
        return STORE.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }
}
