package in.ellaria.model;

import java.util.ArrayList;

/**
 * A category of ready-made SMS texts. discover marks the category that leads to the suggestions
 * screen, tipFocus the one a tip points at.
 */
public class SmsCategory {

    private String name;
    private ArrayList<String> messages;
    private String color;
    private boolean discover;
    private boolean tipFocus;

    public SmsCategory(String name, ArrayList<String> messages, String color, boolean discover, boolean tipFocus)
    {
        this.name = name;
        this.messages = messages;
        this.color = color;
        this.discover = discover;
        this.tipFocus = tipFocus;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getMessages() {
        return messages;
    }

    public String getColor() {
        return color;
    }

    public boolean isDiscover() {
        return discover;
    }

    public boolean isTipFocus() {
        return tipFocus;
    }
}
