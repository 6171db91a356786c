package ru.evlarix.evlarix.data;

/**
 * City or genre: id, name and whether it is the selected one. Gson stores a list of these under
 * the "genres" preference, so the field names are the stored keys.
 */
public class CityGenre {

    /**
     * The field names are the keys stored under "genres"; renaming one loses the stored value.
     */
    private int id;
    private String name;
    private boolean checked;

    /**
     * A city or genre made this way starts unchecked.
     */
    public CityGenre(int id, String name) {
        this(id, name, false);
    }

    public CityGenre(int id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
