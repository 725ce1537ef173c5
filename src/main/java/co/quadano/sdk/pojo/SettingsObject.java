package co.quadano.sdk.pojo;

/**
 * One row of a settings list: a title and a drawable resource id.
 */
public class SettingsObject {
    private String title;
    private int icon;

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
