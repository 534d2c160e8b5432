/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dalrovia.bestsongs;

import android.widget.Toast;

final class AudioplayerActivity$19
    implements Runnable
{
    final AudioPlayer activity;

    AudioplayerActivity$19(AudioPlayer activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
