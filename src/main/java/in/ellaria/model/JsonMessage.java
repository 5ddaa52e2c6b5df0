/*
 * Holds the parsed body of a type-3 message, built in one step by the constructor, with the auto
 * reply list then filled in by callers through getAutoReplies. Being Serializable, it can travel
 * inside a serialized PrivateMessage.
 */
package in.ellaria.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Content of a type-3 (JSON) message: text, media, link, followed user and the auto replies
 * offered under it.
 */
public class JsonMessage implements Serializable {

    /**
     * Kept fixed so a serialized JsonMessage stays readable as long as the fields keep their
     * layout.
     */
    private static final long serialVersionUID = 1L;

    private String text;
    private String photo;
    private String veem;
    private String url;
    private String followedUserName;
    private String followedUserId;
    private boolean isBlogger;
    private String callToAction;

    /**
     * Starts empty; the parsers add to it after construction.
     */
    private ArrayList<AutoReply> autoReplies;

    public JsonMessage(String text, String photo, String veem, String url, String followedUserName, String followedUserId, boolean isBlogger, String callToAction)
    {
        this.text = text;
        this.photo = photo;
        this.veem = veem;
        this.url = url;
        this.followedUserName = followedUserName;
        this.followedUserId = followedUserId;
        this.isBlogger = isBlogger;
        this.callToAction = callToAction;
        // Never null after construction, so callers can add without a null check.
        this.autoReplies = new ArrayList<>();
    }

    public String getText() {
        return text;
    }

    public String getPhoto() {
        return photo;
    }

    public String getFollowedUserName() {
        return followedUserName;
    }

    public String getFollowedUserId() {
        return followedUserId;
    }

    public ArrayList<AutoReply> getAutoReplies() {
        // Returns the list itself, not a copy, which is how parsers add replies after
        // construction.
        return autoReplies;
    }
}
