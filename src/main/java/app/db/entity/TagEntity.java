/*
 * Tag record identified by tagId with a tagName.
 */
package app.db.entity;

public class TagEntity implements Identifiable {
    public Integer tagId;
    public String tagName;

    @Override
    public Integer getId() {
        return tagId;
    }
}
