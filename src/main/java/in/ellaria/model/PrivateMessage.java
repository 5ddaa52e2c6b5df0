/*
 * Models one chat message, from the database or the server. The int constructor sets the defaults
 * (-1 for unknown ids and timestamps, room type 1, alerts on) and every other constructor except
 * the copy one chains down to it. The outgoing constructor chains into it, and the server and
 * full-row constructors chain into that and then overwrite fields. The flag accessors read the one
 * status int through Status helpers and write single bits through setFlag, leaving the others as
 * they are. getPhotoLink and getVIEW_TYPE derive a value on each call when their field holds no
 * explicit setting.
 */
package in.ellaria.model;

import in.ellaria.ApplicationProperties;
import in.ellaria.database.Status;

import java.io.Serializable;

/**
 * One IM_TABLE row, or a message parsed from the server. The status flags (see
 * in.ellaria.database.Status) live in one int, which is what STATUS stores.
 */
public class PrivateMessage implements Serializable {

    /**
     * Fixed so serialized messages stay readable while the field layout stays the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * shouldUpdateMessageInfo asks for fresh likes once the last update is older than this (ms).
     */
    private static final long MESSAGE_INFO_MAX_AGE = 10 * 60 * 1000L;

    private long serverMessageId;
    private long sourceUserId;
    private long targetUserId;
    private String userName;
    private String name;
    private int type;
    /**
     * A bit set; each setter below changes only its own bit, and the Status helpers read the whole
     * int.
     */
    private int status;
    private boolean deleted;
    private String content;
    private String date;
    private int dataBaseID;
    private int threadID;
    private boolean isIncomingMessage;
    /**
     * -1 from the int constructor unless a later constructor supplies a value.
     */
    private long genericMessageID;
    private int likes;
    /**
     * Milliseconds compared with System.currentTimeMillis; -1 means no fetch yet, which
     * shouldUpdateMessageInfo treats as stale.
     */
    private long lastUpdateTimeStamp;
    private int chatRoomType;
    private long originalUserID;
    private String originalUserName;
    private String originalName;
    /**
     * Null means no explicit link, and getPhotoLink falls back to the sender's profile photo.
     */
    private String photoLink;
    private JsonMessage jsonMessage;
    private boolean autoPlayVeem;
    private boolean generateAlert;

    /**
     * -1 until setVIEW_TYPE is called; getVIEW_TYPE then follows isIncomingMessage.
     */
    private int VIEW_TYPE;

    /**
     * A row known only by its database id (thread placeholders, date rows).
     */
    public PrivateMessage(int dataBaseID)
    {
        this.dataBaseID = dataBaseID;
        // Constructors that do not pass these ids keep -1, which other code here reads as unknown
        // or never fetched.
        this.genericMessageID = -1;
        this.lastUpdateTimeStamp = -1;
        // Room type 1 is the default for rows built only from a database id.
        this.chatRoomType = 1;
        this.originalUserID = -1;
        // Starts true, so an alert is raised unless setGenerateAlert(false) turns it off.
        this.generateAlert = true;
        this.VIEW_TYPE = -1;
    }

    /**
     * Copies every field.
     */
    public PrivateMessage(PrivateMessage other)
    {
        // The jsonMessage reference is shared, not copied, so adding to its autoReplies list shows
        // in both objects.
        this.serverMessageId = other.serverMessageId;
        this.sourceUserId = other.sourceUserId;
        this.targetUserId = other.targetUserId;
        this.userName = other.userName;
        this.name = other.name;
        this.type = other.type;
        this.status = other.status;
        this.deleted = other.deleted;
        this.content = other.content;
        this.date = other.date;
        this.dataBaseID = other.dataBaseID;
        this.threadID = other.threadID;
        this.isIncomingMessage = other.isIncomingMessage;
        this.genericMessageID = other.genericMessageID;
        this.likes = other.likes;
        this.lastUpdateTimeStamp = other.lastUpdateTimeStamp;
        this.chatRoomType = other.chatRoomType;
        this.originalUserID = other.originalUserID;
        this.originalUserName = other.originalUserName;
        this.originalName = other.originalName;
        this.photoLink = other.photoLink;
        this.jsonMessage = other.jsonMessage;
        this.autoPlayVeem = other.autoPlayVeem;
        this.generateAlert = other.generateAlert;
        this.VIEW_TYPE = other.VIEW_TYPE;
    }

    /**
     * Outgoing rows and short database reads: the name is the user name, the message counts as
     * outgoing.
     */
    public PrivateMessage(long serverMessageId, long sourceUserId, long targetUserId, String userName, int type, int status, boolean deleted, String content, String date, int dataBaseID)
    {
        // Runs the defaults first; the lines below then overwrite only the fields this constructor
        // receives.
        this(dataBaseID);
        this.serverMessageId = serverMessageId;
        this.sourceUserId = sourceUserId;
        this.targetUserId = targetUserId;
        this.userName = userName;
        // name starts as the user name, so getPreferredName gives the user name until another
        // constructor or row sets a display name.
        this.name = userName;
        this.type = type;
        this.status = status;
        this.deleted = deleted;
        this.content = content;
        this.date = date;
    }

    /**
     * Messages parsed from the server: userName is the preferred name sent with the row.
     */
    public PrivateMessage(long serverMessageId, long sourceUserId, long targetUserId, String userName, int type, int status, boolean deleted, String content, String date, long genericMessageID, long originalUserID, String originalUserName, String originalName, int chatRoomType)
    {
        // Passes -1 as the database id; threadID, likes and isIncomingMessage keep their defaults
        // of 0, 0 and false.
        this(serverMessageId, sourceUserId, targetUserId, userName, type, status, deleted, content, date, -1);
        this.genericMessageID = genericMessageID;
        this.originalUserID = originalUserID;
        this.originalUserName = originalUserName;
        this.originalName = originalName;
        this.chatRoomType = chatRoomType;
    }

    /**
     * Full IM_TABLE rows, with THREADS2.TYPE as chatRoomType.
     */
    public PrivateMessage(long serverMessageId, long sourceUserId, long targetUserId, String userName, int type, int status, boolean deleted, String content, String date, int dataBaseID, int threadID, boolean isIncomingMessage, long genericMessageID, int likes, long lastUpdateTimeStamp, int chatRoomType, String name)
    {
        // The chained constructor set name to userName; the last line here replaces it with the
        // row's name, and a null or empty value there makes getPreferredName fall back to
        // userName.
        this(serverMessageId, sourceUserId, targetUserId, userName, type, status, deleted, content, date, dataBaseID);
        this.threadID = threadID;
        this.isIncomingMessage = isIncomingMessage;
        this.genericMessageID = genericMessageID;
        this.likes = likes;
        this.lastUpdateTimeStamp = lastUpdateTimeStamp;
        this.chatRoomType = chatRoomType;
        this.name = name;
    }

    public long getServerMessageId() {
        return serverMessageId;
    }

    /**
     * Autoboxes into a Long, so compare two results with equals rather than ==, which checks
     * identity outside the small cached range.
     */
    public Long getSourceUserId() {
        return sourceUserId;
    }

    public Long getTargetUserId() {
        return targetUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getName() {
        return name;
    }

    /**
     * The display name if there is one, else the user name.
     */
    public String getPreferredName() {
        // For example, name "" or null gives the user name; name "Ana" gives "Ana".
        if (name != null && name.length() > 0)
            return name;
        return userName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDataBaseID() {
        return dataBaseID;
    }

    public void setDataBaseID(int dataBaseID) {
        this.dataBaseID = dataBaseID;
    }

    public boolean isIncomingMessage() {
        return isIncomingMessage;
    }

    public void setIsIncomingMessage(boolean isIncomingMessage) {
        this.isIncomingMessage = isIncomingMessage;
    }

    public long getGenericMessageID() {
        return genericMessageID;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getChatRoomType() {
        return chatRoomType;
    }

    public long getOriginalUserID() {
        return originalUserID;
    }

    public void setOriginalUserID(long originalUserID) {
        this.originalUserID = originalUserID;
    }

    public String getOriginalUserName() {
        return originalUserName;
    }

    public void setOriginalUserName(String originalUserName) {
        this.originalUserName = originalUserName;
    }

    public String getOriginalName() {
        return originalName;
    }

    /**
     * Without a link from the server, the sender's profile photo.
     */
    public String getPhotoLink() {
        // Computed on each call and not stored; for sourceUserId 42 this returns ProfilePhotoUrlHQ
        // followed by "42".
        if (photoLink == null)
            return ApplicationProperties.ProfilePhotoUrlHQ + sourceUserId;
        return photoLink;
    }

    public void setPhotoLink(String photoLink) {
        this.photoLink = photoLink;
    }

    public JsonMessage getJsonMessage() {
        return jsonMessage;
    }

    public void setJsonMessage(JsonMessage jsonMessage) {
        this.jsonMessage = jsonMessage;
    }

    public boolean isAutoPlayVeem() {
        return autoPlayVeem;
    }

    public void setAutoPlayVeem(boolean autoPlayVeem) {
        this.autoPlayVeem = autoPlayVeem;
    }

    /**
     * False when the server asked for no notification (alert <= 0).
     */
    public boolean isGenerateAlert() {
        return generateAlert;
    }

    public void setGenerateAlert(boolean generateAlert) {
        this.generateAlert = generateAlert;
    }

    /**
     * Rows from the database are outgoing (0) or incoming (1); the chat screen sets 2 (camera row)
     * and 3 (date row) itself.
     */
    public int getVIEW_TYPE() {
        // A negative value means never set: an incoming row gives 1, an outgoing row 0; any value
        // set later, such as 2 or 3, wins.
        if (VIEW_TYPE < 0)
            return isIncomingMessage ? 1 : 0;
        return VIEW_TYPE;
    }

    public void setVIEW_TYPE(int VIEW_TYPE) {
        this.VIEW_TYPE = VIEW_TYPE;
    }

    /**
     * Stickers are told by their content ("_sticker_<name>"): the server sends them without the
     * STICKER bit.
     */
    public boolean isSticker() {
        // A null content gives false rather than throwing.
        return content != null && content.startsWith("_sticker");
    }

    /**
     * True when the likes were never fetched (-1) or the last fetch is older than ten minutes.
     */
    public boolean shouldUpdateMessageInfo() {
        if (lastUpdateTimeStamp < 0)
            return true;
        // The comparison is strict: 11 minutes old gives 660000 > 600000, true; exactly 10 minutes
        // gives false.
        return System.currentTimeMillis() - lastUpdateTimeStamp > MESSAGE_INFO_MAX_AGE;
    }

    public boolean isPublic() {
        // Status decides from the whole int which bit means public.
        return Status.isPublic(status);
    }

    public void setIsPublic(boolean isPublic) {
        setFlag(Status.IS_PUBLIC, isPublic);
    }

    public boolean isLiked() {
        return Status.iLiked(status);
    }

    public void setIsLiked(boolean isLiked) {
        setFlag(Status.LIKED, isLiked);
    }

    public boolean isForwardedMessage() {
        return Status.isForwardedMessage(status);
    }

    public boolean didIForwardThisMessage() {
        return Status.iForward(status);
    }

    /**
     * Only sets the bit; nothing here clears it again.
     */
    public void setDidIforwardThisMessage() {
        setFlag(Status.I_FORWARD, true);
    }

    public boolean shouldShowFollow() {
        return Status.showFollow(status);
    }

    public boolean isSuggestedMessage() {
        return Status.isSuggestion(status);
    }

    public boolean isMessageDismissed() {
        return Status.isMessageDismissed(status);
    }

    private void setFlag(Status flag, boolean on) {
        // OR sets the flag's bits and AND with the complement clears them; for a flag of value 4,
        // status 5 turned off becomes 1, and status 1 turned on becomes 5.
        if (on)
            status |= flag.flag;
        else
            status &= ~flag.flag;
    }

    @Override
    public String toString() {
        // Leaves out photoLink, jsonMessage, autoPlayVeem and generateAlert, and prints the
        // derived view type from getVIEW_TYPE rather than the raw field.
        return "PrivateMessage{" +
                "serverMessageId=" + serverMessageId +
                ", sourceUserId=" + sourceUserId +
                ", targetUserId=" + targetUserId +
                ", userName='" + userName + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", status=" + status +
                ", deleted=" + deleted +
                ", content='" + content + '\'' +
                ", date='" + date + '\'' +
                ", dataBaseID=" + dataBaseID +
                ", threadID=" + threadID +
                ", isIncomingMessage=" + isIncomingMessage +
                ", genericMessageID=" + genericMessageID +
                ", likes=" + likes +
                ", lastUpdateTimeStamp=" + lastUpdateTimeStamp +
                ", chatRoomType=" + chatRoomType +
                ", originalUserID=" + originalUserID +
                ", originalUserName='" + originalUserName + '\'' +
                ", originalName='" + originalName + '\'' +
                ", VIEW_TYPE=" + getVIEW_TYPE() +
                '}';
    }
}
