/*
 * Holds per-station UI state: the station, its ViewGroup, an active flag and a left/top position.
 * All of these are plain fields with accessors and no logic.
 */
package ru.evlarix.evlarix.view;

import android.view.ViewGroup;

import ru.evlarix.evlarix.data.RadioStation;

public class RadioView {

  public RadioView(RadioStation station) {
    this.station = station;
  }

  /**
   * Public and also settable through setView; null until one of them assigns it.
   */
  public ViewGroup view;

  private boolean isActive = false;

  public boolean isActive() {
    return isActive;
  }

  public void setActive(boolean active) {
    isActive = active;
  }

  public ViewGroup getView() {
    return view;
  }

  public void setView(ViewGroup view) {
    this.view = view;
  }

  private RadioStation station;
  /**
   * Both coordinates start at 0 until a caller sets them.
   */
  private float left = 0;
  private float top = 0;

  public float getLeft() {
    return left;
  }

  public float getTop() {
    return top;
  }

  public void setLeft(float left) {
    this.left = left;
  }

  public void setTop(float top) {
    this.top = top;
  }

  public RadioStation getStation() {
    return station;
  }
}
