package com.welletec.biblia.nvi.emportugues;

// Inner class
final class Radio257503$15 implements StreamInfoTask.LoadListener
{
    final Radio257503 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(StreamMetadata metadata)
    {
      Radio257503.showTrackInfoDialog(this$0, val$item, metadata);
    }

    @Override
    public final void onError(String message, int code)
    {
      // Only codes -3 and -1 store the message; any other code leaves trackInfoError unchanged.
      if ((code == -3) || (code == -1))
        this$0.trackInfoError = message;
    }

    Radio257503$15(Radio257503 radio, AudioItem item)
    {
      this.this$0 = radio;
      this.val$item = item;
    }
}
