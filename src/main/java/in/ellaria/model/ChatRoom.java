package in.ellaria.model;

/**
 * A user's chat room. blocked is 0 while the room exists; 1 marks the placeholder used when the
 * user has no room (or has deleted it).
 */
public class ChatRoom {

    private long id;
    private long ownerId;
    private String name;
    private String line;
    private String photoLink;
    private int type;
    private boolean isAnonymous;
    private String time;
    private int blocked;

    public ChatRoom(long id, long ownerId, String name, String line, String photoLink, int type, boolean isAnonymous, String time, int blocked)
    {
        this.id = id;
        this.ownerId = ownerId;
        this.name = name;
        this.line = line;
        this.photoLink = photoLink;
        this.type = type;
        this.isAnonymous = isAnonymous;
        this.time = time;
        this.blocked = blocked;
    }

    /**
     * A room just opened: no photo, type or time yet, not anonymous.
     */
    public ChatRoom(long id, long ownerId, String name, String line, int blocked)
    {
        this(id, ownerId, name, line, "", -1, false, "", blocked);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLine() {
        return line;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public void setIsAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public int getBlocked() {
        return blocked;
    }

    @Override
    public String toString() {
        return "ChatRoom{" +
                "id=" + id +
                ", ownerId=" + ownerId +
                ", name='" + name + '\'' +
                ", line='" + line + '\'' +
                ", photoLink='" + photoLink + '\'' +
                ", type=" + type +
                ", isAnonymous=" + isAnonymous +
                ", time='" + time + '\'' +
                ", blocked=" + blocked +
                '}';
    }
}
