package com.dalrovia.bestsongs;

import android.widget.Toast;

/**
 * Shows a toast indicating an error occurred when downloading track info.
 */
final class TrackInfoErrorTask implements Runnable
{
    /** Outer object */
    private final AudioPlayer outer;

    TrackInfoErrorTask(AudioPlayer outer)
    {
        this.outer = outer;
    }

    @Override
    public void run()
    {

        // Dialog 3 is removed first, as in the other track info paths, so it does not remain
        // alongside the toast.
        outer.removeDialog(3);

        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
