/*
 * Callbacks that report a server call's progress, success or error as strings.
 */
package in.ellaria.network;

public interface ServerResponseListener {
    public void onProgress(String message);
    public void onSuccess(String message);
    public void onError(String message);
}
