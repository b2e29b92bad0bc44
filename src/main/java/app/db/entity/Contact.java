/*
 * Contact record identified by recordId; status starts at 0 and active at Boolean.FALSE.
 */
package app.db.entity;

public class Contact implements Identifiable {
    public Integer recordId;
    public String name, phone, email, address;
    public int status = 0;
    public Boolean active = Boolean.FALSE;

    @Override
    public Integer getId() {
        return recordId;
    }
}
