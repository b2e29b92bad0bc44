/*
 * List section identified by sectionId, with optional header and SectionInfo, both null initially,
 * and untyped rows.
 */
package app.db.entity;

import java.util.List;

public class SectionEntity implements Identifiable {
    public String sectionId;
    public String header = null;
    public SectionInfo sectionInfo = null;
    public List rows;

    @Override
    public String getId() {
        return sectionId;
    }
}
