package in.ellaria.model;

/**
 * A user with the type of the thread to open for them (1 private, 2 chat room, 3 anonymous).
 */
public class UserWithRoomType extends User {

    private int chatRoomType;

    public UserWithRoomType(String userName, long userID, int chatRoomType)
    {
        super(userName, userID);
        this.chatRoomType = chatRoomType;
    }

    public int getChatRoomType() {
        return chatRoomType;
    }
}
