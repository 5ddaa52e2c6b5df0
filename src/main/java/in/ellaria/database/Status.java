/*
 * Bit flags packed into a message's STATUS integer, each constant owning one bit, with static
 * tests for single bits. Every test ANDs one flag with the value and checks for a nonzero result.
 * showShare inverts its test, so it returns true while HIDE_SHARE is clear.
 */
package in.ellaria.database;

public enum Status {

    SENT,
    STICKER,
    SENDING,
    IS_PUBLIC,
    LIKED,
    I_FORWARD,
    FORWARDED_MESSAGE,
    SHOW_FOLLOW,
    MESSAGE_DISMISSED,
    HIDE_SHARE,
    IS_SUGGESTION;



    /**
     * The bit follows declaration order: SENT 1, STICKER 2, SENDING 4, IS_PUBLIC 8, up to
     * IS_SUGGESTION 1024, so reordering constants changes stored meanings.
     */
    public final int flag = 1 << ordinal();

    public int getStatusValue(){
        return flag;
    }



    public static boolean isMessageSent(int statusValue){
        return ((SENT.flag & statusValue) > 0);
    }

    public static boolean isMessageRead(int statusValue){
        return ((SENT.flag & statusValue) > 0);
    }

    public static boolean isPublic(int statusValue){
        return ((IS_PUBLIC.flag & statusValue) > 0);
    }

    public static boolean isSuggestion(int statusValue){
        return ((IS_SUGGESTION.flag & statusValue) > 0);
    }

    public static boolean isOnSendingProcess(int statusValue){
        return ((SENDING.flag & statusValue) > 0);
    }

    public static boolean isMessageDismissed(int statusValue){
        return ((MESSAGE_DISMISSED.flag & statusValue) > 0);
    }

    public static boolean showShare(int statusValue){
        return !((HIDE_SHARE.flag & statusValue) > 0);
    }

    public static boolean iLiked(int statusValue){
        return ((LIKED.flag & statusValue) > 0);
    }

    public static boolean iForward(int statusValue){
        return ((I_FORWARD.flag & statusValue) > 0);
    }

    public static boolean isForwardedMessage(int statusValue){
        return ((FORWARDED_MESSAGE.flag & statusValue) > 0);
    }

    public static boolean showFollow(int statusValue){
        return ((SHOW_FOLLOW.flag & statusValue) > 0);
    }

}
