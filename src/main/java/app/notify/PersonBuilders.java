/*
 * Returns a new platform Person builder, a class that exists only from API 28.
 */
package app.notify;

import android.app.Person;
import android.os.Build;

import androidx.annotation.RequiresApi;

public abstract class PersonBuilders {
    @RequiresApi(api = Build.VERSION_CODES.P)
    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }
}
