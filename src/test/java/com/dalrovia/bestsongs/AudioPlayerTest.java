package com.dalrovia.bestsongs;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    @Before
    public void setUp() {
        Services.setUp();
    }

    @Test
    public void startListsBundledSongs() {
        AudioPlayer activity = Robolectric.buildActivity(AudioPlayer.class).setup().get();
        Services.run();
        RecyclerView songs = activity.findViewById(R.id.songs);
        songs.measure(0, 0);
        songs.layout(0, 0, 1000, 2000);
        assertEquals(4, songs.getAdapter().getItemCount());
        TextView title = songs.getChildAt(0).findViewById(android.R.id.text1);
        assertEquals("Morning Light", title.getText().toString());
    }
}
