/*
 * Posted to the UI handler by TrackInfoResultListener on error; it removes dialog 3 and shows a
 * long toast.
 */
package com.mivorio.dev603083.app975210;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final private Audio534443 audio;

    TrackInfoErrorRunnable(Audio534443 _audio)
    {
        audio = _audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
