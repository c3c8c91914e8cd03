package nl.selriro.wrnpro.views;

/**
 * Callback for location changes.
 */
public interface GPSActivityCallbackInterface {

	public void handleGpsChanged();
}
