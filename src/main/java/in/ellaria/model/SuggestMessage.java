/*
 * Holds one suggested text with its id, like count and whether the current user liked it; the two
 * like fields can be changed in place.
 */
package in.ellaria.model;

/**
 * A user-suggested SMS text with its likes.
 */
public class SuggestMessage {

    private String message;
    private long id;
    private int likesCount;
    private boolean likedByMe;

    public SuggestMessage(String message, long id, int likesCount, boolean likedByMe)
    {
        this.message = message;
        this.id = id;
        this.likesCount = likesCount;
        this.likedByMe = likedByMe;
    }

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public int getLikesCount() {
        return likesCount;
    }

    /**
     * Not tied to setLikedByMe: a caller toggling a like has to change both values itself.
     */
    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public boolean isLikedByMe() {
        return likedByMe;
    }

    public void setLikedByMe(boolean likedByMe) {
        this.likedByMe = likedByMe;
    }
}
