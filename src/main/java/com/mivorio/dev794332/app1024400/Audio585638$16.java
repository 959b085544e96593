package com.mivorio.dev794332.app1024400;

/**
 * Load callback tied to one item. A result is applied to that item.
 */
final class Audio585638$16 implements ValueCallbacks.ResultCallback
{
    final Audio585638 this$0;
    final AudioItem val$item;

    Audio585638$16(Audio585638 audio585638, AudioItem audioItem)
    {
        this.this$0 = audio585638;
        this.val$item = audioItem;
    }

    @Override
    public void onResult(StreamInfo result)
    {
        Audio585638.applyLoadResult(this.this$0, this.val$item, result);
    }

    @Override
    public void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            this.this$0.lastBadHtml = message;
        }
    }
}
