package nl.selriro.wrnpro.views;

/**
 * Callbacks for location and track changes.
 */
public interface GpsActivityInterface {

	public void handleTrackChanged();
	public void handleGpsChanged();
}
