/*
 * Pairs one activity with one item, so a stream-info result reaches Audio585638.applyLoadResult
 * for that exact item. Two error codes store their message on the activity.
 */
package com.mivorio.dev794332.app1024400;

/**
 * Load callback tied to one item. A result is applied to that item.
 */
final class Audio585638LoadResultCallback implements ValueCallbacks.ResultCallback
{
    final Audio585638 audio;
    final AudioItem item;

    Audio585638LoadResultCallback(Audio585638 audio585638, AudioItem audioItem)
    {
        this.audio = audio585638;
        this.item = audioItem;
    }

    @Override
    public void onResult(StreamInfo result)
    {
        // Both references are fixed at construction, so a late result still goes to the item the
        // request was made for.
        Audio585638.applyLoadResult(this.audio, this.item, result);
    }

    @Override
    public void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            this.audio.lastBadHtml = message;
        }
    }
}
