/*
 * Pairs a user name with a numeric id; the other user classes extend it.
 */
package in.ellaria.model;

/**
 * A user known by name and id.
 */
public class User {

    private String userName;
    private long userID;

    public User(String userName, long userID)
    {
        this.userName = userName;
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public long getUserID() {
        return userID;
    }
}
