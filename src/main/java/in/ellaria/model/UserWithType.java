/*
 * Extends User with list-entry data: a content type, a view type, a thread ID, a new-message
 * count, a favorite flag and a chat-room type. The three constructors differ in what they fill.
 * The two shorter ones mark "no thread" with a threadID of -1 and a zero message count, and only
 * the full one sets isFavorite.
 */
package in.ellaria.model;

public class UserWithType extends User {

    private int contentType;
    private int viewType;
    private boolean isFavorite;
    private int threadID;
    private int newMessagesCounter;
    private int chatRoomType;

    /**
     * chatRoomType is not given here, so it stays 0 and isFavorite stays false.
     */
    public UserWithType(String userName, long userID, int contentType, int viewType)
    {
        super(userName, userID);
        this.contentType=contentType;
        this.viewType=viewType;
        this.threadID=-1;
        this.newMessagesCounter = 0;
    }

    /**
     * Stores every value as given, with no -1 default for threadID.
     */
    public UserWithType(String userName, long userID, int contentType, int viewType, int threadID, int newMessagesCounter, boolean isFavorite, int chatRoomType)
    {
        super(userName, userID);
        this.contentType = contentType;
        this.viewType = viewType;
        this.threadID = threadID;
        this.newMessagesCounter = newMessagesCounter;
        this.isFavorite = isFavorite;
        this.chatRoomType = chatRoomType;
    }

    /**
     * Same defaults as the four-argument constructor, except that chatRoomType is supplied.
     */
    public UserWithType(String userName, long userID, int contentType, int viewType, int chatRoomType)
    {
        super(userName, userID);
        this.contentType=contentType;
        this.viewType=viewType;
        this.threadID=-1;
        this.newMessagesCounter = 0;
        this.chatRoomType = chatRoomType;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getThreadID() {
        return threadID;
    }

    public int getContentType() {
        return contentType;
    }

    public int getViewType() {
        return viewType;
    }

    public int getNewMessagesCounter() {
        return newMessagesCounter;
    }

    public int getChatRoomType() {
        return chatRoomType;
    }

    /**
     * Names the numbers 0 and 1 for type checks made outside this class.
     */
    public static final int TYPE_DB=0;
    public static final int TYPE_SERVER=1;


}
