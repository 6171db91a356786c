// Stands in for GifView (com.cunoraz.gifview.library): a view showing the image resource it is given, scaled to its bounds.
package com.cunoraz.gifview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {
    private Drawable drawable;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifResource(int resId) {
        drawable = ContextCompat.getDrawable(getContext(), resId);
        drawable.setCallback(this);
        invalidate();
    }

    /**
     * Starts the image's animation if it has one; a still image just stays shown.
     */
    public void play() {
        if (drawable instanceof Animatable)
            ((Animatable) drawable).start();
    }

    public void pause() {
        if (drawable instanceof Animatable)
            ((Animatable) drawable).stop();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable == null)
            return;
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
    }
}
