package com.mivorio.dev603083.app975210;

/**
 * Forwards LiveStreamInfoTask results to audio for item. Errors with any other code leave audio
 * unchanged; every error then ends the lookup through TrackInfoErrorRunnable.
 */
final class TrackInfoResultListener implements LiveStreamInfoCallback
{
    final private Audio534443 audio;
    final private AudioItem item;

    TrackInfoResultListener(Audio534443 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onComplete(ShoutcastInfo shoutcastInfo)
    {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // only these two codes keep the URL as failed
        switch (code)
        {
            case -3:
            case -1:
                audio.failedUrl = url;
                break;
        }
        audio.uiHandler.post(new TrackInfoErrorRunnable(audio));
    }
}
