/*
 * Category record identified by categoryId, with title, code and level.
 */
package app.db.entity;

public class CategoryEntity implements Identifiable {
    public Integer categoryId;
    public String title, code;
    public Integer level;

    @Override
    public Integer getId() {
        return categoryId;
    }
}
