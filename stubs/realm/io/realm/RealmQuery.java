/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A query over the objects of a class (or of a managed list). Conditions follow one another with an
 * implicit and(); or() binds weaker than and(), not() applies to the next condition or group,
 * beginGroup()/endGroup() bracket. A field path may pass through links and lists
 * ("categories.id"): through a list it matches when any element matches.
 */
public class RealmQuery<E> {

    private static final Object AND = new Object();
    private static final Object OR = new Object();
    private static final Object NOT = new Object();
    private static final Object BEGIN_GROUP = new Object();
    private static final Object END_GROUP = new Object();

    private static final class Condition {
        final String path;
        final Predicate<Object> test;

        Condition(String path, Predicate<Object> test) {
            this.path = path;
            this.test = test;
        }
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmList<E> list;
    private final List<Object> tokens = new ArrayList<>();
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz, RealmList<E> list) {
        this.realm = realm;
        this.clazz = clazz;
        this.list = list;
        if (list == null) {
            realm.store.table(clazz);
        }
    }

    // ------------------------------------------------------------------ conditions

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return condition(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return condition(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return condition(fieldName, v -> !sameNumber(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return condition(fieldName, v -> !sameNumber(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return condition(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Date value) {
        return condition(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) <= 0);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        final Set<String> set = new HashSet<>(Arrays.asList(values));
        return condition(fieldName, set::contains);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return condition(fieldName, v -> v instanceof String && value != null && ((String) v).contains(value));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return condition(fieldName, v -> v instanceof String && value != null && ((String) v).startsWith(value));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return condition(fieldName, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return condition(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> not() {
        tokens.add(NOT);
        return this;
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    public RealmQuery<E> and() {
        tokens.add(AND);
        return this;
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(BEGIN_GROUP);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(END_GROUP);
        return this;
    }

    // ------------------------------------------------------------------ sorting

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames == null || sortOrders == null || fieldNames.length == 0 || fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders must match and not be empty.");
        }
        for (int i = 0; i < fieldNames.length; i++) {
            checkPath(fieldNames[i]);
            sortFields.add(fieldNames[i]);
            this.sortOrders.add(sortOrders[i]);
        }
        return this;
    }

    // ------------------------------------------------------------------ results

    public RealmResults<E> findAll() {
        realm.checkOpen();
        realm.checkQueriesAllowed();
        validate();
        return new RealmResults<>(realm, this);
    }

    public E findFirst() {
        realm.checkOpen();
        realm.checkQueriesAllowed();
        validate();
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        realm.checkOpen();
        realm.checkQueriesAllowed();
        validate();
        return evaluate().size();
    }

    Realm realm() {
        return realm;
    }

    /** The matching objects, sorted, read from the store's data once another thread's running write has ended. */
    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        // as with Realm's isolation, another thread's write transaction is not seen half done
        if (!realm.store.writeLock.isHeldByCurrentThread()) {
            // Taking and releasing the lock makes the query wait until the other thread commits or
            // cancels its write, whereas Realm never blocks a reader on a writer and reads from
            // its own snapshot version instead.
            realm.store.writeLock.lock();
            realm.store.writeLock.unlock();
        }
        List<Object> source;
        if (list != null) {
            source = new ArrayList<>(list.data);
        } else {
            source = new ArrayList<>(realm.store.rows(realm.store.table(clazz)));
        }
        List<E> rows = new ArrayList<>();
        for (Object object : source) {
            RealmObject row = (RealmObject) object;
            if (!row.realm$deleted && matches(row)) {
                rows.add((E) row);
            }
        }
        if (!sortFields.isEmpty()) {
            Collections.sort(rows, sortComparator());
        }
        return rows;
    }

    // ------------------------------------------------------------------ internals

    private RealmQuery<E> condition(String path, Predicate<Object> test) {
        // Only the field path is checked when a condition is added. Unlike Realm, this stub does
        // not check the Realm's open state or its thread here; only findAll, findFirst and count
        // call checkOpen. It also does not check whether the value's type suits the field, which
        // Realm rejects. A mismatch such as greaterThan on a String field surfaces only during
        // evaluation, as a ClassCastException from compareValues.
        checkPath(path);
        tokens.add(new Condition(path, test));
        return this;
    }

    /** Realm rejects a field path that the class does not have. */
    private void checkPath(String path) {
        Class<?> type = clazz;
        for (String part : path.split("\\.")) {
            if (type == null) {
                throw new IllegalArgumentException("Invalid query: field '" + path + "' is not a link path.");
            }
            java.lang.reflect.Field field = RealmStore.ModelInfo.of(type).byName.get(part);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query: field '" + part + "' not found in class '" + type.getSimpleName() + "'.");
            }
            type = RealmStore.ModelInfo.targetClass(field);
        }
    }

    private static boolean sameNumber(Object v, Number value) {
        if (v == null || value == null) {
            return v == null && value == null;
        }
        return v instanceof Number && ((Number) v).longValue() == value.longValue();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    /** Every value the path reaches from the object: one per list element passed through. */
    private static void collect(Object current, String[] parts, int index, List<Object> out) {
        if (index == parts.length) {
            out.add(current);
            return;
        }
        if (current == null) {
            out.add(null);
            return;
        }
        Object value = RealmStore.valueOf((RealmObject) current, parts[index]);
        if (value instanceof RealmList) {
            for (Object element : new ArrayList<>(((RealmList<?>) value).data)) {
                collect(element, parts, index + 1, out);
            }
        } else {
            collect(value, parts, index + 1, out);
        }
    }

    private static boolean test(Condition condition, RealmObject object) {
        List<Object> values = new ArrayList<>();
        collect(object, condition.path.split("\\."), 0, values);
        for (Object value : values) {
            if (condition.test.test(value)) {
                return true;
            }
        }
        return false;
    }

    // Recursive descent over the tokens: or  := and (OR and)*
    //                                     and := unary ((AND)? unary)*
    //                                     unary := NOT unary | BEGIN_GROUP or END_GROUP | condition
    private int position;

    private void validate() {
        if (!tokens.isEmpty()) {
            position = 0;
            parseOr(null);
            if (position != tokens.size()) {
                throw new IllegalStateException("Invalid query: unexpected " + describe(tokens.get(position)));
            }
        }
    }

    private boolean matches(RealmObject object) {
        if (tokens.isEmpty()) {
            return true;
        }
        position = 0;
        return parseOr(object);
    }

    private boolean parseOr(RealmObject object) {
        boolean result = parseAnd(object);
        while (position < tokens.size() && tokens.get(position) == OR) {
            position++;
            boolean next = parseAnd(object);
            result = result || next;
        }
        return result;
    }

    private boolean parseAnd(RealmObject object) {
        boolean result = parseUnary(object);
        while (position < tokens.size()) {
            Object token = tokens.get(position);
            if (token == AND) {
                position++;
            } else if (token != NOT && token != BEGIN_GROUP && !(token instanceof Condition)) {
                break;
            }
            boolean next = parseUnary(object);
            result = result && next;
        }
        return result;
    }

    private boolean parseUnary(RealmObject object) {
        if (position >= tokens.size()) {
            throw new IllegalStateException("Invalid query: a condition is missing at the end.");
        }
        Object token = tokens.get(position++);
        if (token == NOT) {
            return !parseUnary(object);
        }
        if (token == BEGIN_GROUP) {
            boolean result = parseOr(object);
            if (position >= tokens.size() || tokens.get(position) != END_GROUP) {
                throw new IllegalStateException("Invalid query: endGroup() is missing.");
            }
            position++;
            return result;
        }
        if (token instanceof Condition) {
            return object == null || test((Condition) token, object);
        }
        throw new IllegalStateException("Invalid query: unexpected " + describe(token));
    }

    private static String describe(Object token) {
        if (token == AND) {
            return "and()";
        }
        if (token == OR) {
            return "or()";
        }
        if (token == END_GROUP) {
            return "endGroup()";
        }
        return token.toString();
    }

    private Comparator<E> sortComparator() {
        return (a, b) -> {
            for (int i = 0; i < sortFields.size(); i++) {
                Object x = sortValue((RealmObject) a, sortFields.get(i));
                Object y = sortValue((RealmObject) b, sortFields.get(i));
                int result;
                if (x == null || y == null) {
                    result = x == null ? (y == null ? 0 : -1) : 1;
                } else {
                    result = compareValues(x, y);
                }
                if (result != 0) {
                    return sortOrders.get(i) == Sort.DESCENDING ? -result : result;
                }
            }
            return 0;
        };
    }

    private static Object sortValue(RealmObject object, String path) {
        List<Object> values = new ArrayList<>();
        collect(object, path.split("\\."), 0, values);
        return values.isEmpty() ? null : values.get(0);
    }
}
