/*
 * Extends UserProfile with score data, button-visibility flags, room details, anonymity and block
 * state, counters, a nickname and hashtags for one user's profile. Both constructors pass the
 * identity fields to UserProfile's seven-argument constructor, so the inherited chatRoomType is
 * always 1 here. The shorter constructor leaves the room, anonymity, counter, nickname and hashtag
 * fields at their defaults, and the longer one fills them. This class keeps its own oneToMany and
 * followedByMe fields next to the parent's oneToMany and followByMe. Its accessors read only its
 * own copies.
 */
package in.ellaria.model;

public class UserExtendedProfile extends UserProfile
{
    private long mScoreCount;
    private String mScorePhotoLink;
    private String mScoreText;
    private int mScoreLevel;
    private boolean oneToMany;
    private boolean followedByMe;
    private boolean showEllariaCastButton;
    private boolean showConfessButton;
    private boolean showFollowButton;
    private String ellariaCastAction;
    private boolean hasRoom;
    private ChatRoom chatRoom;
    private int isUserAnon;
    private int isBlocked;
    private String anonNickName;
    private long mRoomId;
    private int usersOnline;
    private String roomAdminName;
    private boolean isCanChangeUsername;
    private String hashtags;

    /**
     * Fields that are not parameters here stay at defaults: isUserAnon, isBlocked, mRoomId and
     * usersOnline are 0, roomAdminName, anonNickName, hashtags and followingCounter are null, and
     * isCanChangeUsername is false.
     */
    public UserExtendedProfile(long mUserID, long mScoreCount, String mUserName, String mName, String mLine, String mUserPhotoLink, String mScorePhotoLink, String mScoreText, String mFollowersCount, int mScoreLevel, boolean oneToMany, boolean followedByMe, boolean showFollowButton, boolean showConfessButton, boolean hasRoom, ChatRoom chatRoom) {
        super(mUserID, oneToMany, mUserName, mLine, mUserPhotoLink, mName, mFollowersCount);
        this.mScoreCount = mScoreCount;
        this.mScorePhotoLink = mScorePhotoLink;
        this.mScoreText = mScoreText;
        this.mScoreLevel = mScoreLevel;
        this.oneToMany = oneToMany;
        this.followedByMe = followedByMe;
        // The cast button always starts hidden, whatever the other flags are; only
        // setShowEllariaCastButton turns it on.
        this.showEllariaCastButton = false;
        this.showConfessButton = showConfessButton;
        this.showFollowButton = showFollowButton;
        this.hasRoom = hasRoom;
        this.chatRoom = chatRoom;
    }

    /**
     * followingCounter is kept in this class, apart from the followers count passed up to the
     * parent. The cast button still starts hidden, as in the shorter constructor.
     */
    public UserExtendedProfile(long mUserID, long mScoreCount, String mUserName, String mName, String mLine, String mUserPhotoLink, String mScorePhotoLink, String mScoreText, String mFollowersCount, int mScoreLevel, boolean oneToMany, boolean followedByMe, boolean showFollowButton, boolean showConfessButton, boolean hasRoom, ChatRoom chatRoom, int isUserAnon, int isBlocked, long mRoomId, int usersOnline, String roomAdminName, boolean isCanChangeUsername, String followingCounter, String anonNickName, String hashtags) {
        super(mUserID, oneToMany, mUserName, mLine, mUserPhotoLink, mName, mFollowersCount);
        this.mScoreCount = mScoreCount;
        this.mScorePhotoLink = mScorePhotoLink;
        this.mScoreText = mScoreText;
        this.mScoreLevel = mScoreLevel;
        this.oneToMany = oneToMany;
        this.followedByMe = followedByMe;
        this.showEllariaCastButton = false;
        this.showConfessButton = showConfessButton;
        this.showFollowButton = showFollowButton;
        this.hasRoom = hasRoom;
        this.chatRoom = chatRoom;
        this.isUserAnon = isUserAnon;
        this.isBlocked = isBlocked;
        this.mRoomId = mRoomId;
        this.usersOnline = usersOnline;
        this.roomAdminName = roomAdminName;
        this.isCanChangeUsername = isCanChangeUsername;
        this.followingCounter = followingCounter;
        this.anonNickName = anonNickName;
        this.hashtags = hashtags;
    }


    public boolean shouldShowFollowButton() {
        return showFollowButton;
    }

    public boolean shouldShowConfessButton() {
        return showConfessButton;
    }

    /**
     * Reads this class's followedByMe. Neither constructor sets the parent's followByMe, so
     * isFollowByMe on the same object stays false until setFollowByMe is called, and the two flags
     * can disagree.
     */
    public boolean isFollowedByMe() {
        return followedByMe;
    }

    public void setFollowedByMe(boolean followedByMe) {
        this.followedByMe = followedByMe;
    }

    public String getEllariaCastAction() {
        return ellariaCastAction;
    }

    public void setEllariaCastAction(String ellariaCastAction) {
        this.ellariaCastAction = ellariaCastAction;
    }

    public boolean showEllariaCastButton() {
        return showEllariaCastButton;
    }

    public void setShowEllariaCastButton(boolean showEllariaCastButton) {
        this.showEllariaCastButton = showEllariaCastButton;
    }

    /**
     * Returns this class's copy. Both copies come from the same constructor argument and neither
     * class has a setter for it, so the two always agree.
     */
    @Override
    public boolean isOneToMany() {
        return oneToMany;
    }

    public String getmScoreText() {
        return mScoreText;
    }

    public long getScoreCount() {
        return mScoreCount;
    }

    public String getmScorePhotoLink() {
        return mScorePhotoLink;
    }

    public int getmScoreLevel() {
        return mScoreLevel;
    }

    public boolean isHasRoom() {
        return hasRoom;
    }

    public void setHasRoom(boolean hasRoom) {
        this.hasRoom = hasRoom;
    }

    public ChatRoom getChatRoom() {
        return chatRoom;
    }

    public void setChatRoom(ChatRoom chatRoom) {
        this.chatRoom = chatRoom;
    }

    /**
     * Kept as an int, not a boolean. It is 0 when the shorter constructor is used.
     */
    public int getIsUserAnon() {
        return isUserAnon;
    }

    public void setIsUserAnon(int isUserAnon) {
        this.isUserAnon = isUserAnon;
    }

    /**
     * Also an int, and 0 after the shorter constructor.
     */
    public int getIsBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(int isBlocked) {
        this.isBlocked = isBlocked;
    }

    public long getmRoomId() {
        return mRoomId;
    }

    public void setmRoomId(long mRoomId) {
        this.mRoomId = mRoomId;
    }

    public int getUsersOnline() {
        return usersOnline;
    }

    public void setUsersOnline(int usersOnline) {
        this.usersOnline = usersOnline;
    }

    public String getRoomAdminName() {
        return roomAdminName;
    }

    public void setRoomAdminName(String roomAdminName) {
        this.roomAdminName = roomAdminName;
    }

    public boolean isCanChangeUsername() {
        return isCanChangeUsername;
    }

    /**
     * The setter is named without the "is" prefix, but it writes the isCanChangeUsername field
     * that isCanChangeUsername() reads.
     */
    public void setCanChangeUsername(boolean canChangeUsername) {
        isCanChangeUsername = canChangeUsername;
    }

    public String getFollowingCounter() {
        return followingCounter;
    }

    public void setFollowingCounter(String followingCounter) {
        this.followingCounter = followingCounter;
    }

    public String getAnonNickName() {
        return anonNickName;
    }

    public void setAnonNickName(String anonNickName) {
        this.anonNickName = anonNickName;
    }

    /**
     * Hashtags have no setter, so this is null unless the longer constructor supplied them.
     */
    public String getHashtags() {
        return hashtags;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Neither constructor takes a country, so it stays null until setCountry is called.
     */
    private String country;
    private String followingCounter;

}
