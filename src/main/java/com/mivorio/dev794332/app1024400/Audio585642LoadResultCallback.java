/*
 * Ties one activity and one item to a load request, so the result is applied to that item through
 * Audio585642.applyLoadResult.
 */
package com.mivorio.dev794332.app1024400;

final class Audio585642LoadResultCallback implements ValueCallbacks.ResultCallback {

	Audio585642LoadResultCallback(final Audio585642 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		Audio585642.applyLoadResult(audio, item, result);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 keep the html in lastBadHtml; all other codes are ignored here.
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = html;
		}
	}
	
	/**
	 * Set once in the constructor, so the callback always reports for the activity and item it was
	 * created with.
	 */
	private final Audio585642 audio;
	private final AudioItem item;

}
