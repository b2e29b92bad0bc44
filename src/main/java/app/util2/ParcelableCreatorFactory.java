/*
 * Makes a Parcelable.Creator for a class whose instances travel through a Parcel as one JSON
 * string; reading builds a fresh instance by reflection and fills it from that string.
 */
package app.util2;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

import su.zenlebex.client54_deliveio.model.ParcelableJsonObject;

public class ParcelableCreatorFactory {
    public Parcelable.Creator createCreator(final Class clazz) {
        return new Parcelable.Creator() {
            @Override
            public ParcelableJsonObject createFromParcel(Parcel parcel) {
                ParcelableJsonObject obj = null;
                try {
                    // The class needs an accessible no-argument constructor; if reflection fails,
                    // the error is printed and null is returned.
                    obj = (ParcelableJsonObject) clazz.newInstance();
                    obj.fromJson(parcel.readString());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }

                return obj;
            }

            @Override
            public ParcelableJsonObject[] newArray(int size) {
                return (ParcelableJsonObject[]) Array.newInstance(clazz, size);
            }
        };
    }
}
