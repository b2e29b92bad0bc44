/*
 * Record identified by recordId with title, body and label text; enabled starts false.
 */
package app.db.entity;

public class UserEntity implements Identifiable {
    public Integer recordId;
    public String title;
    public String body;
    public String label;
    public boolean enabled = false;

    @Override
    public Integer getId() {
        return recordId;
    }
}
