/*
 * Describes one conversation thread for a list: the other user's ID and name, a date, an unread
 * count, a favorite flag, a thread ID, the last PrivateMessage, a thread type, a status and a view
 * type. The four TYPE_ constants give names to the view-type numbers 0 to 3. VIEW_TYPE is only set
 * through setVIEW_TYPE and starts at 0, which equals TYPE_HEADER. isMe checks the thread's user ID
 * against the shared UserInstance.
 */
package in.ellaria.model;

import in.ellaria.utils.UserInstance;

public class UserThread {

    public static final int TYPE_CONTENT = 1;
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_TIP = 3;

    private long userId;
    private String userName;
    private String date;
    private int unReadMessages;
    private boolean isFavorite;
    private int threadID;
    private PrivateMessage lastMessage;
    private int threadType;
    private int VIEW_TYPE;
    private int threadStatus;

    /**
     * VIEW_TYPE is not a parameter, so a thread built here counts as TYPE_HEADER (0) until
     * setVIEW_TYPE is called.
     */
    public UserThread(long userId, String userName, int threadID, int unReadMessages, String date, boolean isFavorite, int threadType, PrivateMessage lastMessage, int threadStatus) {
        this.userId = userId;
        this.userName = userName;
        this.threadID = threadID;
        this.unReadMessages = unReadMessages;
        this.date = date;
        this.isFavorite = isFavorite;
        this.lastMessage = lastMessage;
        this.threadType = threadType;
        this.threadStatus = threadStatus;
    }

    /**
     * Only the user and a PrivateMessage built from the database ID are filled. threadID,
     * unReadMessages, threadType, threadStatus and VIEW_TYPE stay 0, and isFavorite stays false.
     */
    public UserThread(long userId, String userName, int messageDataBaseID) {
        this.userId = userId;
        this.userName = userName;
        this.date = null;
        this.lastMessage = new PrivateMessage(messageDataBaseID);
    }


    public int getThreadType() {
        return threadType;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getVIEW_TYPE() {
        return VIEW_TYPE;
    }

    public void setVIEW_TYPE(int VIEW_TYPE) {
        this.VIEW_TYPE = VIEW_TYPE;
    }

    public int getUnReadMessages() {
        return unReadMessages;
    }

    public void setUnReadMessages(int unReadMessages) {
        this.unReadMessages = unReadMessages;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * lastMessage has no setter, so it can only change through the returned object itself.
     */
    public PrivateMessage getLastMessage() {
        return lastMessage;
    }

    public int getThreadID() {
        return threadID;
    }

    public void setThreadID(int threadID) {
        this.threadID = threadID;
    }

    public int getThreadStatus() {
        return threadStatus;
    }

    public void setThreadStatus(int threadStatus) {
        this.threadStatus = threadStatus;
    }

    public void setThreadType(int threadType) {
        this.threadType = threadType;
    }

    /**
     * The comparison uses the ID held by UserInstance's shared instance at call time, so the
     * result can change if that ID changes.
     */
    public boolean isMe()
    {
        return (this.getUserId() == UserInstance.getInstance().getmUserIdLong());
    }

    /**
     * lastMessage is printed through its own toString. A null date prints as 'null' inside the
     * quotes.
     */
    @Override
    public String toString() {
        return "UserThread{" +
                "userId=" + userId +
                ", userName='" + userName + '\'' +
                ", date='" + date + '\'' +
                ", unReadMessages=" + unReadMessages +
                ", isFavorite=" + isFavorite +
                ", threadID=" + threadID +
                ", lastMessage=" + lastMessage +
                ", threadType=" + threadType +
                ", VIEW_TYPE=" + VIEW_TYPE +
                ", threadStatus=" + threadStatus +
                '}';
    }


}
