package kd.mmc.fmm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe reads of a record's property: a missing record, or a type that does not declare the
 * property, gives the empty value of the property's kind.
 */
public class MMCUtils {
    private MMCUtils() {
    }

    public static Object getDynamicObjectData(DynamicObject obj, String property) {
        if (obj == null || !obj.getDataEntityType().getProperties().containsKey(property)) {
            return null;
        }
        return obj.get(property);
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String property) {
        Object value = getDynamicObjectData(obj, property);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String property) {
        return getDynamicObjectData(obj, property) == null ? "" : obj.getString(property);
    }

    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String property) {
        return getDynamicObjectData(obj, property) != null && obj.getBoolean(property);
    }

    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String property) {
        return getDynamicObjectData(obj, property) == null ? BigDecimal.ZERO : obj.getBigDecimal(property);
    }
}
