/*
 * Section descriptor identified by sectionKey with an untyped cells list, both initially null.
 */
package app.db.entity;

import java.util.List;

public class SectionInfo implements Identifiable {
    public String sectionKey = null;
    public List cells = null;

    @Override
    public String getId() {
        return sectionKey;
    }
}
