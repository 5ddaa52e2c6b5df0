package in.ellaria.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game invite (message type 20). Its content is JSON with the game's name; the manager (the
 * inviting user) and the invited user (bid) are filled in by the receiver.
 */
public class Game {

    private String gameName;
    private String managerId;
    private String userBid;

    private Game(String gameName)
    {
        this.gameName = gameName;
    }

    /**
     * Reads {"gameName": ...}. Returns null when the content is not JSON or has no game name.
     */
    public static Game parseGameType20(String json)
    {
        try {
            JSONObject game = new JSONObject(json);
            return new Game(game.getString("gameName"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getGameName() {
        return gameName;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public long getLongManagerId() {
        return Long.parseLong(managerId);
    }

    public void setUserBid(String userBid) {
        this.userBid = userBid;
    }
}
