/*
 * Turns touches on a view into four swipe callbacks. onTouch feeds every event to a
 * GestureDetector, and its listener classifies each fling by its dominant axis and direction.
 * Subclasses override the empty onSwipe methods to react.
 */
package ru.evlarix.evlarix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

  private final GestureDetector gestureDetector;

  public OnSwipeTouchListener (Context ctx){
    gestureDetector = new GestureDetector(ctx, new GestureListener());
  }

  private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Both limits must be exceeded: distance in pixels and fling velocity in pixels per second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    @Override
    public boolean onDown(MotionEvent e) {
      // Returning true on the down event makes onTouch consume it, so the view keeps receiving the
      // move and up events that a fling needs.
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      boolean isKnowGesture = false;
      // Any exception while reading the two events is logged, and the fling is reported as not
      // handled.
      try {
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();

        // The larger displacement picks the axis; a tie goes to the vertical branch. Example:
        // dx=150, dy=-40, vx=800 gives a right swipe, while dx=80 is under the threshold and
        // nothing fires.
        if (Math.abs(diffX) > Math.abs(diffY)) {
          if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
            if (diffX > 0) {
              onSwipeRight();
            } else {
              onSwipeLeft();
            }
            isKnowGesture = true;
          }
        } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
          // Screen y grows downward, so a positive diffY is a swipe toward the bottom.
          if (diffY > 0) {
            onSwipeBottom();
          } else {
            onSwipeTop();
          }
          isKnowGesture = true;
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      // False tells onTouch, through the detector, that the event was not consumed.
      return isKnowGesture;
    }
  }

  public void onSwipeRight() {
  }

  public void onSwipeLeft() {
  }

  public void onSwipeTop() {
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return gestureDetector.onTouchEvent(event);
  }

  public void onSwipeBottom() {
  }
}
