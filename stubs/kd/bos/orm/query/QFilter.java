// Stand-in for the host platform: a query condition on a property, "=" or "in", with the
// conditions joined to it by and(). A reference property compares by its primary key.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> andFilters = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    /** Adds the condition to this filter itself, and returns it. */
    public QFilter and(QFilter filter) {
        andFilters.add(filter);
        return this;
    }

    /** Whether the record meets this condition and every one joined to it. */
    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        String actualText = String.valueOf(actual);
        boolean matched = false;
        if ("=".equals(compare)) {
            matched = actualText.equals(String.valueOf(value));
        } else if ("in".equals(compare)) {
            for (Object item : (Collection<?>) value) {
                matched = matched || actualText.equals(String.valueOf(item));
            }
        } else {
            throw new UnsupportedOperationException("compare " + compare);
        }
        for (QFilter filter : andFilters) {
            matched = matched && filter.test(record);
        }
        return matched;
    }
}
