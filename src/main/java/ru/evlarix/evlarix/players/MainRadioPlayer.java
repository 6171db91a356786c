/*
 * Plays a radio station stream but holds it paused until two things have happened: a 7-second
 * RadioDelayTask has finished, and the advert has ended or was skipped because there is none.
 * Whichever of RadioDelayTask.onPostExecute and endAdvertising runs second sets playWhenReady and
 * calls onPlay. State callbacks from RadioPlayer update the current station's state and post
 * EventRadioOtherControl events on EventBus.
 */
package ru.evlarix.evlarix.players;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.data.Advertising;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventRadioOtherControl;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MainRadioPlayer extends RadioPlayer {
    private static final String LOG_TAG = "LOG_TAG_" + MainRadioPlayer.class.getSimpleName();
    /**
     * Static, so it is shared by all instances; each constructor resets it to false, so the advert
     * plays on the first play() after construction and is skipped after that.
     */
    private static boolean advertisingPlayed;
    /**
     * Set when the delay task finishes; endAdvertising reads it to decide whether it may start
     * playback itself.
     */
    private boolean buffered = false;
    private AdvertisingRadioPlayer advertisingRadioPlayer;

    private RadioDelayTask delayTask;

    public MainRadioPlayer() {
        advertisingPlayed = false;
        advertisingRadioPlayer = new AdvertisingRadioPlayer(this);
    }

    public void play(RadioStation radioStation) {
        if(radioStation != null) {
            RadioStation.setStateEnabledWithoutID(radioStation.id);
            RadioApp.getInstance().setCurrentStation(radioStation);
            radioStation.setStatePlay();

            // Closes the gate for the new station, so preparing the stream below only buffers it
            // until the delay and the advert are both done.
            buffered = false;
            player.setPlayWhenReady(false);

            // A new task is created for each call, after the previous one is cancelled, so only
            // the latest can start playback; stop() cancels it.
            if(delayTask != null)
                delayTask.cancel(false);
            delayTask = new RadioDelayTask();
            delayTask.execute();

            // RadioPlayer.play stops the previous stream and prepares this one.
            play(Uri.parse(radioStation.stream));

            if (!advertisingPlayed) {
                playAdvertising();
            }
        }
    }

    /**
     * Only the first audio advert is used; with none, advertising counts as finished at once, so
     * the station starts when the delay ends.
     */
    private void playAdvertising() {
        ArrayList<Advertising> advertisings = Advertising.getByType(Advertising.Type.AUDIO);
        if (advertisings.size() > 0) {
            advertisingRadioPlayer.play(Uri.parse("https://media-host.example" + advertisings.get(0).getFile()));
        } else {
            endAdvertising();
        }
    }

    @Override
    public void stop() {
        if(delayTask != null)
            delayTask.cancel(false);

        advertisingRadioPlayer.stop();
        super.stop();
    }

    private class RadioDelayTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // A fixed 7000 ms wait on a background thread gives the stream time to buffer; an
            // interruption only ends the wait early.
            try{Thread.sleep(7000);}catch (InterruptedException e){e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            buffered = true;
            // Example: with a 15 s advert, the delay ends at 7 s and only sets buffered, and
            // endAdvertising starts the station at 15 s; with a 5 s advert, playback starts here
            // at 7 s.
            if (!isCancelled() && advertisingPlayed) {
                player.setPlayWhenReady(true);
                onPlay();
            }
            super.onPostExecute(aVoid);
        }
    }

    @Override
    protected void onPlay() {
        Log.d(LOG_TAG, "PLAY");
        // Called both from RadioPlayer's READY handling and directly once the gate opens; PLAY is
        // posted only while playWhenReady is set.
        if(player.getPlayWhenReady()) {
            if (RadioApp.getInstance().getCurrentStation() != null){
                RadioApp.getInstance().getCurrentStation().setStatePlay();
                EventBus.getDefault().post(new EventRadioOtherControl(EventRadioOtherControl.Action.PLAY, RadioApp.getInstance().getCurrentStation()));
            }
        }
    }

    @Override
    protected void onEnd() {
        if(RadioApp.getInstance().getCurrentStation() != null)
            RadioApp.getInstance().getCurrentStation().setStateStop();
        // Unlike onStop, this posts STOP even when there is no current station, passing null as
        // the station.
        EventBus.getDefault().post(new EventRadioOtherControl(EventRadioOtherControl.Action.STOP, RadioApp.getInstance().getCurrentStation()));
    }

    @Override
    protected void onBuffering() {
        Log.d(LOG_TAG, "BUFFERING");
        if(RadioApp.getInstance().getCurrentStation() != null)
            RadioApp.getInstance().getCurrentStation().setStateBuff();
        EventBus.getDefault().post(new EventRadioOtherControl(EventRadioOtherControl.Action.BUFF, RadioApp.getInstance().getCurrentStation()));
    }

    @Override
    protected void onStop() {
        if(RadioApp.getInstance().getCurrentStation() != null) {
            RadioApp.getInstance().getCurrentStation().setStateStop();
            EventBus.getDefault().post(new EventRadioOtherControl(EventRadioOtherControl.Action.STOP, RadioApp.getInstance().getCurrentStation()));
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    public boolean isPlaying() {
        // READY means enough is buffered to play; this is true even while the stream is held with
        // playWhenReady false.
        return player.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    /**
     * Reached from AdvertisingRadioPlayer.onEnd or directly from playAdvertising when there is no
     * advert.
     */
    public void endAdvertising() {
        advertisingPlayed = true;
        if (buffered) {
            player.setPlayWhenReady(true);
            onPlay();
        }
    }
}
