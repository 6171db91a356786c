/*
 * Base for both players: each instance owns one SimpleExoPlayer built with adaptive track
 * selection, default load control and a bandwidth meter, and registers itself as that player's
 * listener. play(Uri) replaces the current media with a progressive source. onPlayerStateChanged
 * maps ExoPlayer states to the abstract hooks onBuffering, onEnd and onPlay, which the subclasses
 * implement. stop() calls onStop before stopping the player.
 */
package ru.evlarix.evlarix.players;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.data.Constants;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class RadioPlayer implements ExoPlayer.EventListener{
    /**
     * Package-private so subclasses can set and read playWhenReady directly.
     */
    SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;

    RadioPlayer() {
        ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        player = new SimpleExoPlayer.Builder(RadioApp.getContext()).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).setBandwidthMeter(new DefaultBandwidthMeter()).build();
        player.addListener(this);

        // Both factories are built once and reused for every play call; requests carry
        // Constants.USER_AGENT.
        dataSourceFactory = new DefaultDataSourceFactory(RadioApp.getInstance(), Constants.USER_AGENT);
        extractorsFactory = new DefaultExtractorsFactory();
    }

    public void play(Uri uri) {
        if (player == null)
            return;

        // Stopping first drops the previous source and returns the player to idle before the new
        // one is prepared.
        player.stop();

        // A progressive source reads one continuous file or stream rather than a segmented
        // manifest.
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri);
        // Preparing only starts loading; whether sound starts depends on the playWhenReady value
        // each subclass has set.
        player.prepare(mediaSource);
    }

    public void stop() {
        if(player == null) return;
        // The subclass hook runs while the player is still in its old state, before stop() moves
        // it to idle.
        onStop();
        player.stop();
    }

    abstract void onPlay();
    abstract void onEnd();
    abstract void onBuffering();
    abstract void onStop();

    public void setVolumeHalf() {
        // Volume is linear gain: 0.5 halves the output, and 1 restores full level.
        player.setVolume(0.5f);
    }

    public void setVolumeNormal() {
        player.setVolume(1f);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // IDLE falls through to default and is ignored.
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                onBuffering();
                break;
            case ExoPlayer.STATE_ENDED:
                // ENDED is what signals a finished clip; for the advert player, this is what hands
                // control back to the station.
                onEnd();
                break;
            case ExoPlayer.STATE_READY:
                // A stream that is prepared but held paused reaches READY without reporting itself
                // as playing.
                if(player.getPlayWhenReady())
                    onPlay();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }
}
