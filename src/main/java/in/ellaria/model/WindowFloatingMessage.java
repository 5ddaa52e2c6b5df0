package in.ellaria.model;

/**
 * One message waiting in the floating window: who sent it, its text and the kind of room it
 * opens (1 private, 2 chat room, 3 call, 4 game).
 */
public class WindowFloatingMessage {

    private long userId;
    private String userName;
    private String message;
    private int roomType;

    public WindowFloatingMessage(long userId, String userName, String message, int roomType)
    {
        this.userId = userId;
        this.userName = userName;
        this.message = message;
        this.roomType = roomType;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getRoomType() {
        return roomType;
    }

    @Override
    public String toString() {
        return "WindowFloatingMessage{" +
                "userId=" + userId +
                ", userName='" + userName + '\'' +
                ", message='" + message + '\'' +
                ", roomType=" + roomType +
                '}';
    }
}
