/*
 * Extends User with a display name, a status line and a photo link, each stored as given.
 */
package in.ellaria.model;

/**
 * User plus name, status line and photo link.
 */
public class UserBase extends User {

    private String name;
    private String line;
    private String photoLink;

    public UserBase(String userName, long userID, String name, String line, String photoLink)
    {
        // User keeps the user name and id; this class adds only the three extra fields.
        super(userName, userID);
        this.name = name;
        this.line = line;
        this.photoLink = photoLink;
    }

    public String getName() {
        return name;
    }

    public String getPhotoLink() {
        return photoLink;
    }
}
