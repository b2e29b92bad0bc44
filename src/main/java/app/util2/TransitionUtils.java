/*
 * Builds navigation options with the app's standard enter, exit and pop animations.
 * getTransitionFor adds a pop up to the destination current when it is called, or returns the
 * plain options when the back stack is empty.
 */
package app.util2;

import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import su.zenlebex.client54_deliveio.R;

public abstract class TransitionUtils {
    public static NavOptions getDefaultTransition() {
        return getDefaultTransitionBuilder().build();
    }

    public static NavOptions.Builder getDefaultTransitionBuilder() {
        return new NavOptions.Builder()
                .setEnterAnim(R.anim.default_enter_anim)
                .setExitAnim(R.anim.default_exit_anim)
                .setPopEnterAnim(R.anim.default_pop_enter_anim)
                .setPopExitAnim(R.anim.default_pop_exit_anim);
    }

    public static NavOptions getTransitionFor(NavController controller) {
        NavBackStackEntry entry = controller.getCurrentBackStackEntry();
        if (entry == null) {
            return getDefaultTransition();
        }
        // Not inclusive, so that destination stays on the back stack while entries above it are
        // popped when navigating with these options.
        return getDefaultTransitionBuilder().setPopUpTo(entry.getDestination().getId(),false)
                .build();
    }
}
