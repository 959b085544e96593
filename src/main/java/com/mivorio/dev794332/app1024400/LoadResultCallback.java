/*
 * Adapts ValueCallbacks.ResultCallback to one Audio585650 instance. onError may record the message
 * on that instance and otherwise drops the error without further report. onResult forwards the
 * StreamInfo to the static applyLoadResult along with the item captured at construction.
 */
package com.mivorio.dev794332.app1024400;

/**
 * Passes a load result to Audio585650 together with the item captured when the load started.
 */
final class LoadResultCallback implements ValueCallbacks.ResultCallback
{
  final Audio585650 audio;
  final AudioItem item;

  LoadResultCallback(Audio585650 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onError(String message, int code)
  {
    // The message is only kept for these error codes
    if ((code == -3) || (code == -1))
      this.audio.lastErrorHtml = message;
  }
  @Override
  public final void onResult(StreamInfo result)
  {
    // The captured item is passed along so the result is matched to the item that requested it.
    Audio585650.applyLoadResult(this.audio, this.item, result);
  }
}
