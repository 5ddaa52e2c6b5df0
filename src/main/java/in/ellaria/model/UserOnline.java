package in.ellaria.model;

/**
 * A row of the online list: a friend, a suggested user, or the separator between the two.
 */
public class UserOnline extends User {

    public static final int TYPE_FRIEND = 0;
    public static final int TYPE_SEPERATOR = 1;
    public static final int TYPE_SUGGEST = 2;

    private String name;
    private long roomId;
    private int type;
    private String line;

    public UserOnline(String userName, long userID, String name, long roomId, int type, String line)
    {
        super(userName, userID);
        this.name = name;
        this.roomId = roomId;
        this.type = type;
        this.line = line;
    }

    /**
     * The name if there is one, else the user name.
     */
    public String getPreferredName() {
        if (name != null && name.length() > 0)
            return name;
        return getUserName();
    }

    public int getType() {
        return type;
    }

    public String getLine() {
        return line;
    }
}
