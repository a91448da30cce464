package kd.bos.entity;

/** Stand-in for the platform's entity metadata: the entity's name and its primary key field. */
public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * "id"; an entity whose name is a hidden (blank) string keeps its key under the blank field,
     * as the code that reads it names it.
     */
    public String getPrimaryKeyName() {
        return name.isEmpty() ? "" : "id";
    }
}
