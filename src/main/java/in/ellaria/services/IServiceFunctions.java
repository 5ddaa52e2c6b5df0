/*
 * Lets bound clients reach the running EllariaService through its binder.
 */
package in.ellaria.services;

public interface IServiceFunctions {

    void onDisconnect();

    EllariaService getInstance();

}
