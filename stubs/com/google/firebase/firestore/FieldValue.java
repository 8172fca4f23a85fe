// Stand-in for Firestore's FieldValue sentinels (Cloud Firestore is not served here): a write applies them to the stored value.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

public class FieldValue {
    static final Object REMOVE = new Object();
    private final String kind;
    private final Object operand;

    private FieldValue(String kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    public static FieldValue delete() {
        return new FieldValue("delete", null);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue("serverTimestamp", null);
    }

    public static FieldValue increment(long l) {
        return new FieldValue("increment", l);
    }

    /** The value that the field takes when this is written over current; REMOVE drops the field. */
    Object applyTo(Object current) {
        switch (kind) {
            case "delete":
                return REMOVE;
            case "serverTimestamp":
                return Timestamp.now();
            default:
                if (!(current instanceof Number)) return operand;
                if (current instanceof Long) return (Long) current + (Long) operand;
                return ((Number) current).doubleValue() + (Long) operand;
        }
    }
}
