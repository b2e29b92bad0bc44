package app.util2;

import android.content.Context;

import androidx.annotation.NonNull;

public abstract class ContextHelper {
    /**
     * Despite its name, returns the application label; the notifications use it as their title.
     */
    @NonNull
    public static CharSequence getThemeColor(@NonNull Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}
