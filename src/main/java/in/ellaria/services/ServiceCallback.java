/*
 * Callback contract for passing back a success flag together with an index value.
 */
package in.ellaria.services;

public interface ServiceCallback {

    void setResult(boolean pResult, Object index);

}
