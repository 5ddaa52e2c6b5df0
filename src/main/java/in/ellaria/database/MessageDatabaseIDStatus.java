/*
 * Immutable pair of a message's local database row ID and its status bit field, set once by the
 * constructor.
 */
package in.ellaria.database;

public class MessageDatabaseIDStatus {

    private int dataBaseID;
    private int status;

    public MessageDatabaseIDStatus(int dataBaseID, int status) {
        this.dataBaseID = dataBaseID;
        this.status = status;
    }

    public int getDataBaseID() {
        return dataBaseID;
    }

    public int getStatus() {
        return status;
    }
}
