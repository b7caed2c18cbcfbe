/*
 * Abstract base for parcelable records keyed by an int id with an optional createdAt. Identity
 * comes from the id alone, and equals and hashCode agree on it, while ordering comes from
 * createdAt. The static helpers merge, search and collect records by id across SparseArrays, lists
 * and arrays.
 */
package com.veldator.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.veldator.android.manager.At;

import java.util.List;

@SuppressWarnings("unused")
public abstract class Model implements Parcelable, At.Compatible, Comparable<Model> {

    protected int id;
    private Long createdAt;

    public Model() {
    }

    /**
     * {@link Parcelable} implement
     */
    protected Model(Parcel in) {
        id = in.readInt();
        // createdAt is a nullable Long, so it goes through readSerializable and writeSerializable
        // rather than a primitive long.
        createdAt = (Long) in.readSerializable();
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    @Override
    public Long getAt() {
        return createdAt;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Ascending order by createdAt
     */
    @Override
    public int compareTo(@NonNull Model o) {
        return createdAt.compareTo(o.createdAt);
    }


    @Override
    public boolean equals(Object obj) {
        return obj instanceof Model && id == ((Model) obj).id;
    }

    /**
     * Puts each item under its id, replacing any entry with the same id; a null items array leaves
     * the SparseArray unchanged.
     */
    public static <T extends Model>  void merge(SparseArray<T> array, T[] items) {
        if (items == null) return;
        for (T i : items)
            array.put(i.id, i);
    }

    public static <T extends Model> void merge(SparseArray<T> array, T item) {
        if (item == null) return;
        array.put(item.id, item);
    }

    /**
     * {@link Parcelable} implement
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeSerializable(createdAt);
    }

    /**
     * The list search and byId run from the end and return the last match, while the array
     * overload of indexById runs from the start and returns the first; the index searches give -1
     * and byId gives null when nothing matches.
     */
    public static <T extends Model> int indexById(int id, List<T> list) {
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).id == id) return i;
        return -1;
    }
    public static <T extends Model> int indexById(int id, T[] array) {
        for (int i = 0; i < array.length; i++)
            if (array[i].id == id) return i;
        return -1;
    }
    public static <T extends Model> T byId(int id, T[] list) {
        for (int i = list.length - 1; i >= 0; i--) {
            T m = list[i];
            if (m.id == id) return m;
        }
        return null;
    }

    /**
     * Appends each id not already in ids, in item order; with item ids 3, 5, 3 and ids [5], the
     * result is [5, 3].
     */
    public static void mergeIds(Model[] items, List<Integer> ids) {
        for (Model it : items)
            if (!ids.contains(it.id))
                ids.add(it.id);
    }
}
