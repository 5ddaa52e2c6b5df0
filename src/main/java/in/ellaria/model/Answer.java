/*
 * Holds one answer to an ask: the ask's id, the answer text, its time and the user who wrote it.
 */
package in.ellaria.model;

/**
 * One answer to an ask. status holds the text of the question it answers.
 */
public class Answer {

    private long askId;
    private String content;
    private String time;
    private UserBase user;
    /**
     * Not set by the constructor, so it is null until setStatus is called.
     */
    private String status;

    public Answer(long askId, String content, String time, UserBase user)
    {
        this.askId = askId;
        this.content = content;
        this.time = time;
        this.user = user;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public UserBase getUser() {
        return user;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
