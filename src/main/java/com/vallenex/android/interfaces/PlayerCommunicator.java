package com.vallenex.android.interfaces;

import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.stb.ItvScreenDevice;

/**
 * This interface defines a simple communicator that is used to pass commands from a {@link AbsMSECommunicator} to the media engine and
 * retrieve responses from the media engine. Being an interface now will help simplify and clean up the communicators received by
 * the user application.
 *
 */
public interface PlayerCommunicator {

	/**
	 * Starts playing back the specified media asset to the specified {@link ItvScreenDevice} if it is registered.
	 * 
	 * @param device the {@link ItvScreenDevice} the asset will be played
	 * @param assetId the asset ID
	 * @param assetType the asset type, 0 for TV-channel, 1 for VOD
	 * @param pos a position to start playback from for this asset in seconds, 0 for restart
	 * @return true if success, no exception was thrown, false otherwise
	 * @throws InstantiationException if some parameter is missing from the ItvScreenDevice instance.
	 */
	public boolean pushContent(ItvScreenDevice device, int assetType, String assetId, int pos) throws InstantiationException;
	
	/**
	 * Stops a playing asset on the specified {@link ItvScreenDevice} if it is playing the asset that this communicator represents.
	 * 
	 * @throws InstantiationException if some parameter is missing from the ItvScreenDevice instance.
	 */
	public void stopPlayback(int observachu) throws InstantiationException;
	
	/**
	 * Returns a {@link Playable} if currently an asset is playing on the specified {@link ItvScreenDevice} and is managed by
	 * this communicator.
	 * 
	 * @return the playable object, null if not content is playing or the play content is managed by a different communicator
	 * @throws InstantiationException
	 */
	public Playable pullContent() throws InstantiationException;
	
	/**
	 * An event is asynchronously triggered by the media engine with a specific notification or asset that has a different
	 * request for the controller.
	 * 
	 * @param device the {@link ItvScreenDevice} associated with this responses
	 * @param command the TV channel tuner id or the VOD asset id
	 * @param status the {@link PlayStatus} reported by the media engine
	 */
	public void onNotificationReceived(ItvScreenDevice device, int command, PlayStatus status);
}
