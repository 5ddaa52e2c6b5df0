/*
 * Extends User with a profile's display data: a text line, a photo link, a name, a follower count
 * held as a string, a chat-room type and a follow flag. The three constructors differ in what they
 * set. The seven-argument one fixes chatRoomType at 1, while the eight-argument one leaves
 * followByMe false. getPhotoLink rewrites the link each time it is read and never changes the
 * stored field. isMe compares the user ID with the ID held by the shared UserInstance.
 */
package in.ellaria.model;

import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

public class UserProfile extends User {

    private boolean oneToMany;

    private String line;
    private String photoLink;

    private String name;

    private String followersCount;

    private int chatRoomType;

    private boolean followByMe;

    public UserProfile(long userID, boolean oneToMany, String userName, String line, String photoLink, String name, String followersCount, int chatRoomType, boolean followByMe)
    {
        super(userName, userID);
        this.oneToMany = oneToMany;
        this.line = line;
        this.photoLink = photoLink;
        this.name = name;
        this.followersCount = followersCount;
        this.chatRoomType = chatRoomType;
        this.followByMe = followByMe;
    }

    /**
     * followByMe is not a parameter, so it stays false until setFollowByMe is called.
     */
    public UserProfile(long userID, boolean oneToMany, String userName, String line, String photoLink, String name, String followersCount, int chatRoomType)
    {
        super(userName, userID);
        this.oneToMany = oneToMany;
        this.line = line;
        this.photoLink = photoLink;
        this.name = name;
        this.followersCount = followersCount;
        this.chatRoomType = chatRoomType;
    }

    /**
     * With no room type given, chatRoomType defaults to 1.
     */
    public UserProfile(long userID, boolean oneToMany, String userName, String line, String photoLink, String name, String followersCount)
    {
        super(userName, userID);
        this.oneToMany = oneToMany;
        this.line = line;
        this.photoLink = photoLink;
        this.name = name;
        this.followersCount = followersCount;
        this.chatRoomType = 1;
    }

    public boolean isOneToMany() {
        return oneToMany;
    }

    public String getFollowersCount() {
        return followersCount;
    }


    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    /**
     * For example, a stored "img\/a.png" is returned as "img/a.png" and logged through Utils.Log.
     * A null link, or one without that sequence, comes back unchanged and is not logged. The field
     * keeps the raw form either way.
     */
    public String getPhotoLink() {
        // returns the link with escaped slashes unescaped
        if(photoLink != null && photoLink.contains("\\/")){
            String repPhotoLink = photoLink.replace("\\/","/");
            Utils.Log("photoLink",repPhotoLink);
            return repPhotoLink;
        }
        return photoLink;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChatRoomType() {
        return chatRoomType;
    }

    public boolean isFollowByMe() {
        return followByMe;
    }

    public void setFollowByMe(boolean followByMe) {
        this.followByMe = followByMe;
    }

    /**
     * Looks up UserInstance.getInstance() on every call, so the answer follows whichever user ID
     * that shared instance holds at the moment.
     */
    public boolean isMe()
    {
        return (this.getUserID() == UserInstance.getInstance().getmUserIdLong());
    }

    /**
     * Prints the raw photoLink rather than the unescaped form, and leaves out followByMe and the
     * fields inherited from User.
     */
    @Override
    public String toString() {
        return "UserProfile{" +
                "oneToMany=" + oneToMany +
                ", line='" + line + '\'' +
                ", photoLink='" + photoLink + '\'' +
                ", name='" + name + '\'' +
                ", followersCount='" + followersCount + '\'' +
                ", chatRoomType=" + chatRoomType +
                '}';
    }
}
