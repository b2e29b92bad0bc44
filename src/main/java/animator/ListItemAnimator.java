package animator;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator for the message and notification lists: rows fade in and out and slide to their
 * new positions.
 */
public class ListItemAnimator extends DefaultItemAnimator {
}
