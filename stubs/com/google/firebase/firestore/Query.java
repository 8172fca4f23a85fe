// Stand-in for Firestore's Query (Cloud Firestore is not served here): filters, orders, cursors and a limit,
// run over the documents of one collection of the in-memory database, ordered as Firestore orders values.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.util.CustomClassMapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private final long limit;
    private final List<?> startAt;
    private final List<?> endAt;

    Query(FirebaseFirestore db, String path) {
        this(db, path, new ArrayList<>(), new ArrayList<>(), -1, null, null);
    }

    private Query(FirebaseFirestore db, String path, List<Object[]> filters, List<Object[]> orders, long limit, List<?> startAt, List<?> endAt) {
        this.db = db;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    private Query where(String field, String op, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, op, CustomClassMapper.convertToPlainJavaTypes(value)});
        return new Query(db, path, more, orders, limit, startAt, endAt);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, "<", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[]{field, direction});
        return new Query(db, path, filters, more, limit, startAt, endAt);
    }

    public Query limit(long limit) {
        // Any limit is accepted here: a negative one means no limit and zero gives no documents.
        // Firestore instead throws IllegalArgumentException unless the limit is positive.
        return new Query(db, path, filters, orders, limit, startAt, endAt);
    }

    public Query startAt(Object... fieldValues) {
        return new Query(db, path, filters, orders, limit, (List<?>) CustomClassMapper.convertToPlainJavaTypes(fieldValues), endAt);
    }

    public Query endAt(Object... fieldValues) {
        return new Query(db, path, filters, orders, limit, startAt, (List<?>) CustomClassMapper.convertToPlainJavaTypes(fieldValues));
    }

    public Task<QuerySnapshot> get() {
        return db.read(this::snapshot);
    }

    /**
     * The source is ignored here, unlike Firestore, where CACHE reads only the local cache.
     */
    public Task<QuerySnapshot> get(Source source) {
        return get();
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(this::snapshot, listener);
    }

    QuerySnapshot snapshot() {
        List<Object[]> order = new ArrayList<>(orders);
        for (Object[] f : filters) {
            if (order.isEmpty() && Arrays.asList("<", "<=", ">", ">=").contains(f[1])) order.add(new Object[]{f[0], Direction.ASCENDING});
        }
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        String prefix = path + "/";
        for (Map.Entry<String, Map<String, Object>> e : db.docs.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            if (e.getKey().indexOf('/', prefix.length()) < 0 && matches(e.getValue(), order)) {
                found.add(new QueryDocumentSnapshot(new DocumentReference(db, e.getKey()), WriteBatch.copy(e.getValue())));
            }
        }
        found.sort((a, b) -> {
            for (Object[] o : order) {
                int c = compare(a.get((String) o[0]), b.get((String) o[0]));
                if (c != 0) return o[1] == Direction.DESCENDING ? -c : c;
            }
            return a.getId().compareTo(b.getId());
        });
        List<QueryDocumentSnapshot> selected = new ArrayList<>();
        for (QueryDocumentSnapshot document : found) {
            if (startAt != null && compareToCursor(document, order, startAt) < 0) continue;
            if (endAt != null && compareToCursor(document, order, endAt) > 0) continue;
            if (limit >= 0 && selected.size() >= limit) break;
            selected.add(document);
        }
        return new QuerySnapshot(selected);
    }

    private boolean matches(Map<String, Object> data, List<Object[]> order) {
        for (Object[] o : order) if (field(data, (String) o[0]) == null) return false;
        for (Object[] f : filters) {
            Object value = field(data, (String) f[0]);
            Object wanted = f[2];
            if (value == null && !"==".equals(f[1])) return false;
            int c = compare(value, wanted);
            boolean ok = "==".equals(f[1]) ? (value != null ? rank(value) == rank(wanted) && c == 0 : wanted == null && has(data, (String) f[0]))
                    : rank(value) == rank(wanted) && (f[1].equals("<") ? c < 0 : f[1].equals("<=") ? c <= 0 : f[1].equals(">") ? c > 0 : c >= 0);
            if (!ok) return false;
        }
        return true;
    }

    private static int compareToCursor(DocumentSnapshot document, List<Object[]> order, List<?> cursor) {
        // Cursor values beyond the number of orderings are ignored here, unlike Firestore, which
        // throws IllegalArgumentException for them.
        for (int i = 0; i < cursor.size() && i < order.size(); i++) {
            int c = compare(document.get((String) order.get(i)[0]), cursor.get(i));
            if (c != 0) return order.get(i)[1] == Direction.DESCENDING ? -c : c;
        }
        return 0;
    }

    private static boolean has(Map<String, Object> data, String field) {
        int dot = field.lastIndexOf('.');
        Object parent = dot < 0 ? data : field(data, field.substring(0, dot));
        return parent instanceof Map && ((Map<?, ?>) parent).containsKey(field.substring(dot + 1));
    }

    static Object field(Map<String, Object> data, String field) {
        Object value = data;
        for (String key : field.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object o) {
        return (T) o;
    }

    /** Firestore's order of value types: null, booleans, numbers, timestamps, strings, bytes, references, arrays, maps. */
    private static int rank(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean) return 1;
        if (o instanceof Number) return 2;
        if (o instanceof Timestamp) return 3;
        if (o instanceof String) return 4;
        if (o instanceof byte[]) return 5;
        if (o instanceof DocumentReference) return 6;
        if (o instanceof List) return 8;
        return 9;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        // Double.compare puts NaN after every other number here, unlike Firestore, which orders
        // NaN before all numbers.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof DocumentReference) return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
        if (a instanceof List) {
            List<?> la = (List<?>) a, lb = (List<?>) b;
            for (int i = 0; i < la.size() && i < lb.size(); i++) {
                int c = compare(la.get(i), lb.get(i));
                if (c != 0) return c;
            }
            return Integer.compare(la.size(), lb.size());
        }
        // Unequal maps are ordered by hash code here, unlike Firestore, which compares them by
        // keys and then by values.
        if (a instanceof Map) return a.equals(b) ? 0 : Integer.compare(a.hashCode(), b.hashCode());
        if (a instanceof Comparable) return ((Comparable) a).compareTo(b);
        return 0;
    }
}
