/*
 * Holds one entry of the activities list as received, with getters for what the list shows. Values
 * are fixed by the constructor, except askId, followedByMe and the attached message, which callers
 * set afterwards.
 */
package in.ellaria.model;

/**
 * One entry of the activities list (a like, follow, share, answer...). action decides the row's
 * button, type what a tap opens. askId stays -1 unless the entry is about an ask.
 */
public class Activity {

    private String userName;
    private String name;
    private String time;
    private String text;
    private String action;
    private String photoLink;
    private long sourceId;
    private long targetId;
    private long messageId;
    private int type;
    private long askId;
    /**
     * Starts false; the list sets it through setFollowedByMe.
     */
    private boolean followedByMe;
    /**
     * Stays null until setPrivateMessage is called.
     */
    private PrivateMessage privateMessage;

    public Activity(String userName, String name, String time, String text, String action, String photoLink, long sourceId, long targetId, long messageId, int type)
    {
        this.userName = userName;
        this.name = name;
        this.time = time;
        this.text = text;
        this.action = action;
        this.photoLink = photoLink;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.messageId = messageId;
        this.type = type;
        this.askId = -1;
    }

    public String getUserName() {
        return userName;
    }

    public String getTime() {
        return time;
    }

    /**
     * Returns the text passed to the constructor.
     */
    public String getContent() {
        return text;
    }

    public String getAction() {
        return action;
    }

    public String getPhotoLink() {
        return photoLink;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getMessageId() {
        return messageId;
    }

    public int getType() {
        return type;
    }

    public long getAskId() {
        return askId;
    }

    public void setAskId(long askId) {
        this.askId = askId;
    }

    public boolean isFollowedByMe() {
        return followedByMe;
    }

    public void setFollowedByMe(boolean followedByMe) {
        this.followedByMe = followedByMe;
    }

    public void setPrivateMessage(PrivateMessage privateMessage) {
        this.privateMessage = privateMessage;
    }
}
