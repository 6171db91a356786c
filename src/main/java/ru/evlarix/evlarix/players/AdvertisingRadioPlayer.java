/*
 * Plays an audio advert on its own player, which starts as soon as the clip is prepared. When the
 * clip ends, it hands control back to the owning MainRadioPlayer so the station stream can start.
 * Its other player callbacks do nothing.
 */
package ru.evlarix.evlarix.players;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.google.android.exoplayer2.PlaybackParameters;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AdvertisingRadioPlayer extends RadioPlayer {

  private MainRadioPlayer rootPlayer;

  /**
   * The implicit RadioPlayer constructor runs first, so player already exists here; unlike the
   * station player, which is held paused, the advert starts as soon as it is prepared.
   */
  AdvertisingRadioPlayer(MainRadioPlayer rootPlayer) {
    //первоначально ставим проигрывание
    player.setPlayWhenReady(true);
    this.rootPlayer = rootPlayer;
  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

  }

  @Override
  protected void onBuffering() {

  }

  @Override
  protected void onStop() {

  }

  @Override
  public void stop() {
    super.stop();
  }

  @Override
  protected void onPlay() {

  }

  @Override
  protected void onEnd() {
    // The advert is finished; endAdvertising records this and starts the station if its delay has
    // already passed.
    rootPlayer.endAdvertising();
  }
}
