/*
 * Defines the callbacks that message database work reports through: a batch of loaded messages
 * with a counter, the result of adding one message, newly arrived messages, and whether a send
 * succeeded.
 */
package in.ellaria.database;

import in.ellaria.model.PrivateMessage;

import java.util.ArrayList;

public interface DatabaseCallbacks {
    void loadMessagesDone(boolean isSuccess, ArrayList<PrivateMessage> privateMessages, int counter);

    void addMessageToDBDone(boolean isSuccess, PrivateMessage privateMessage, boolean exists);

    void newMessagesArrived(boolean isSuccess, ArrayList<PrivateMessage> privateMessages);

    void messageSendResponse(boolean isSuccess, PrivateMessage privateMessage);

}
