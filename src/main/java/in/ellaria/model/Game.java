package in.ellaria.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game invite (message type 20). Its content is JSON with the game's name and id; the manager (the
 * inviting user) and the invited user (bid) are filled in by the receiver. Play carries it to the chat.
 */
public class Game implements Serializable {

    private String gameId;
    private String gameName;
    private String managerId;
    private String userBid;

    private Game(String gameId, String gameName)
    {
        this.gameId = gameId;
        this.gameName = gameName;
    }

    /**
     * Reads {"gameName": ..., "gameId": ...}. Returns null when the content is not JSON or has no game name.
     */
    public static Game parseGameType20(String json)
    {
        try {
            JSONObject game = new JSONObject(json);
            return new Game(game.optString("gameId"), game.getString("gameName"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getGameId() {
        return gameId;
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
