package animator;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the app's lists: items fade in and out; a changed item is redrawn in place
 * rather than cross-faded.
 */
public class ListItemAnimator extends DefaultItemAnimator {

    public ListItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
