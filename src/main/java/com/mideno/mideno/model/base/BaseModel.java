/*
 * Shared base for models that carry a server id. equals and hashCode go by class and id,
 * Parcelable writes only the id, and Observable lets subclasses notify watchers. A subclass's
 * parcel constructor must call BaseModel(Parcel) first, and its writeToParcel must call this one
 * first, so that the id is read back in the order it was written.
 */
package com.mideno.mideno.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Observable;

/**
 * Base of the server models: an Integer id (null until set, under the JSON key "id"), equality
 * and hash code by class and id, and Observable so views can watch a model change. Only the id
 * goes through a Parcel here; subclasses write their own fields after it.
 */
public class BaseModel extends Observable implements Parcelable {

    @SerializedName("id")
    private Integer id;

    public BaseModel() {
        super();
    }

    /**
     * Reads the id written by writeToParcel, which may be null.
     */
    public BaseModel(Parcel parcel) {
        super();
        // readValue and writeValue carry a null id through the Parcel, which a plain int could
        // not.
        id = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
    }

    /**
     * Equal when both are of the same class and carry the same id; two models without ids are
     * equal only when they are the same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A model without an id is never equal to a different object, which keeps unsaved models
        // distinct.
        if (obj == null || getClass() != obj.getClass() || id == null) {
            return false;
        }
        return id.equals(((BaseModel) obj).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal models share an id and therefore a hash, and all id-less
        // models hash to 0.
        return id != null ? id : 0;
    }
}
