/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store;

/** A change that the repository refused, for example on an approved model. */
public class MTRemoteChangeException extends Exception {

    public MTRemoteChangeException(String message) {
        super(message);
    }
}
