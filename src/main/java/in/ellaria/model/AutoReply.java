package in.ellaria.model;

import java.io.Serializable;

/**
 * One auto reply of a JSON message. action: 1 send the sticker called name, 2 open url, 3 dial
 * url, 5 follow, 6 share on Facebook.
 */
public class AutoReply implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int action;
    private String url;

    public AutoReply(String name, int action, String url)
    {
        this.name = name;
        this.action = action;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public int getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }
}
