package in.ellaria.activitys.camera;

/**
 * One entry of the speech language menu: the label shown and the locale code it selects.
 */
public class PopupItem {

    private String title;
    private final String locale;

    public PopupItem(String title, String locale) {
        this.title = title;
        this.locale = locale;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocale() {
        return locale;
    }
}
