package yrpg.slm.rp;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves the small records a test needs through the stand-in host, as a user would enter them.
 */
public final class Records {
    private Records() {
    }

    /** Empties the stand-in store. */
    public static void clear() {
        // The store is shared by everything run in the JVM, so each test clears it first.
        Store.get().clear();
    }

    /** A new record of the entity with the given key/value pairs, saved. */
    public static DynamicObject save(String entity, Object... keyValues) {
        // The record starts with the entity's type and no values. set then applies the pairs in
        // order.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        set(record, keyValues);
        // Callers read getPkValue on the returned record right after this save.
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    /** Adds an entry row to a record, saves the record and gives the row. */
    public static DynamicObject entry(DynamicObject record, String entry, Object... keyValues) {
        // The row is built from the entry collection's own type so that it fits that entry.
        DynamicObject row = new DynamicObject(record.getDynamicObjectCollection(entry).getDynamicObjectType());
        set(row, keyValues);
        record.getDynamicObjectCollection(entry).add(row);
        // The whole record is saved again on every call, so each call adds one more stored entry
        // row.
        SaveServiceHelper.save(new DynamicObject[] {record});
        return row;
    }

    /** The records as the selection of a multi-select filter. */
    public static DynamicObjectCollection selection(DynamicObject... records) {
        // With no records, the collection is built with a null type.
        DynamicObjectCollection selection = new DynamicObjectCollection(records.length == 0 ? null : records[0].getDataEntityType());
        selection.addAll(Arrays.asList(records));
        return selection;
    }

    /** The record as stored now. */
    public static DynamicObject reload(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDataEntityType().getName());
    }

    /** A decimal without trailing zeros, as a user reads it; null stays null. */
    public static String plain(BigDecimal value) {
        return value == null ? null : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Parses yyyy-MM-dd, for example "2026-03-15". The parser is lenient, so "2026-02-30" gives 2
     * March. Unparsable text is rethrown with the text as the message.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static void set(DynamicObject record, Object[] keyValues) {
        // Takes key/value pairs. An odd count throws at the last key, and a non-String key throws
        // ClassCastException. A repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
    }
}
