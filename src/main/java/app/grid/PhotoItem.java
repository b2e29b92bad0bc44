/*
 * Holds a photo file with an optional caption and a mutable loading status that the grid adapter
 * reads when drawing a cell.
 */
package app.grid;

import java.io.File;

public class PhotoItem {
    public File file;
    public String caption = null;
    public PhotoStatus state = null;

    public class PhotoStatus {
        public boolean loading = false;
        public String progressText = null;
    }

    public PhotoItem (File file) {
        this.file = file;
        this.state = new PhotoStatus();
    }
}
