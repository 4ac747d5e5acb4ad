/*
 * Resets the static state tied to the music service when that service is destroyed, so it does not
 * outlive the service.
 */
package com.norsanor.player.free.download;

/**
 * Static state that must not outlive MusicService.
 */
class ServiceCleanup {
	/**
	 * The widget's queue list holds the song list of the destroyed service's queue. Dropping it
	 * makes the next list load read the saved queue state instead.
	 */
	static void onServiceDestroyed() {
		WidgetService.reset();
	}
}
