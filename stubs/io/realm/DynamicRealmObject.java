// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.util.Date;
import java.util.LinkedHashMap;

/** A row read by field name, as a migration sees it (and as rows stay until a typed query). */
public class DynamicRealmObject extends RealmObject {

    final RealmStore store;
    final String table;
    final LinkedHashMap<String, Object> values;

    DynamicRealmObject(RealmStore store, String table, LinkedHashMap<String, Object> values) {
        this.store = store;
        this.table = table;
        this.values = values;
    }

    private Object value(String field) {
        if (!values.containsKey(field))
            throw new IllegalArgumentException("Field not found: " + field + " in " + table);
        return values.get(field);
    }

    private Number number(String field) {
        Object v = value(field);
        if (v == null)
            throw new IllegalStateException("Field '" + field + "' is null");
        return (Number) v;
    }

    public String getType() {
        return table;
    }

    public boolean hasField(String field) {
        return values.containsKey(field);
    }

    public String[] getFieldNames() {
        return values.keySet().toArray(new String[0]);
    }

    public boolean isNull(String field) {
        return value(field) == null;
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String field) {
        return (E) value(field);
    }

    public String getString(String field) {
        Object v = value(field);
        // Any non-null value comes back as its text here, whatever the field's type, where Realm
        // throws IllegalArgumentException when the field does not hold a string.
        return v == null ? null : v.toString();
    }

    public int getInt(String field) { return number(field).intValue(); }
    public long getLong(String field) { return number(field).longValue(); }
    public short getShort(String field) { return number(field).shortValue(); }
    public byte getByte(String field) { return number(field).byteValue(); }
    public double getDouble(String field) { return number(field).doubleValue(); }
    public float getFloat(String field) { return number(field).floatValue(); }

    public boolean getBoolean(String field) {
        Object v = value(field);
        if (v == null)
            throw new IllegalStateException("Field '" + field + "' is null");
        return (Boolean) v;
    }

    public Date getDate(String field) { return (Date) value(field); }
    public byte[] getBlob(String field) { return (byte[]) value(field); }

    public DynamicRealmObject getObject(String field) {
        return (DynamicRealmObject) value(field);
    }

    @SuppressWarnings("unchecked")
    public RealmList<DynamicRealmObject> getList(String field) {
        Object v = value(field);
        if (v == null) {
            v = new RealmList<DynamicRealmObject>();
            values.put(field, v);
        }
        return (RealmList<DynamicRealmObject>) v;
    }

    /** Sets a field; a number keeps the kind of number the field holds. */
    public void set(String field, Object value) {
        Object old = values.get(field);
        if (value instanceof Number && old instanceof Number)
            value = RealmStore.coerce(value, old.getClass());
        // A String given for a number or boolean field is stored as that String here, where Realm
        // converts it to the field's type; only a number given for a number field is converted.
        values.put(field, value);
    }

    public void setString(String field, String value) { set(field, value); }
    public void setInt(String field, int value) { set(field, value); }
    public void setLong(String field, long value) { set(field, value); }
    public void setShort(String field, short value) { set(field, value); }
    public void setByte(String field, byte value) { set(field, value); }
    public void setDouble(String field, double value) { set(field, value); }
    public void setFloat(String field, float value) { set(field, value); }
    public void setBoolean(String field, boolean value) { set(field, value); }
    public void setDate(String field, Date value) { set(field, value); }
    public void setBlob(String field, byte[] value) { set(field, value); }
    public void setObject(String field, DynamicRealmObject value) { set(field, value); }
    public void setNull(String field) { values.put(field, null); }

    public void setList(String field, RealmList<DynamicRealmObject> list) {
        RealmList<DynamicRealmObject> target = getList(field);
        target.clear();
        target.addAll(list);
    }

    @Override
    public String toString() {
        // Only the field names appear in this text, where Realm's text also shows each field's
        // value.
        return table + " = " + values.keySet();
    }
}
