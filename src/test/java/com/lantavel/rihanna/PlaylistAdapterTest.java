/*
 * Binds a two-track playlist to PlaylistAdapter in a RecyclerView and checks each row's title,
 * description and state marker. It also checks that a click and a long press reach the listeners
 * this test implements. Track 1 is current: its marker shows a play icon while playing, and a
 * pause icon once the state is Paused and the adapter is notified.
 */
package com.lantavel.rihanna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * -2 means no callback has come yet, a value distinct from any position and from -1.
     */
    private int clicked = -2;
    private int pressed = -2;

    @Override
    public void onItemClick(int position) {
        clicked = position;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        pressed = position;
    }

    @Test
    public void rowsShowTheTracksAndTheirMarkersAndReachTheListeners() {
        Playlist playlist = new Playlist.PlaylistExpander("t", "t").addTracks(
                new String[] { "a.mp3", "http://127.0.0.1/b" }, new String[] { "First", "Second" },
                new String[] { "one", "" }, new String[] { "file", "stream" }).build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio556225);
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Idling the main looper lets the RecyclerView lay out its rows so that getChildAt finds
        // them.
        ShadowLooper.idleMainLooper();

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("First", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("one", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        // An empty description hides its view with GONE, while a row that is not current keeps its
        // marker INVISIBLE, still taking its space.
        assertEquals(View.GONE, second.findViewById(R.id.row_description).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_state).getVisibility());
        ImageView marker = (ImageView) second.findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());

        playlist.playbackState = AudioService.PlaybackState.Paused;
        // The new state is checked only after notifyDataSetChanged and an idle, which rebind the
        // visible rows.
        adapter.notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        marker = (ImageView) recycler.getChildAt(1).findViewById(R.id.row_state);
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());

        recycler.getChildAt(1).performClick();
        assertEquals(1, clicked);
        // A long press on row 0 reaches onCreateItemContextMenu with that position.
        recycler.getChildAt(0).performLongClick();
        assertEquals(0, pressed);
    }
}
