/*
 * A TextView that applies a font named in its XML attributes. Only the constructors that receive
 * an AttributeSet look the font up; the Context-only constructor keeps the default typeface.
 */
package ru.evlarix.evlarix.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ru.evlarix.evlarix.R;

public class StyledTextView extends AppCompatTextView {

    public StyledTextView(Context context) {
        super(context);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of the styleable array is read as the font file name, which UITools loads from
        // the assets folder fonts/.
        UITools.setCustomFont(this, context, attrs, R.styleable.ru_evlarix_evlarix_view_FontableTextView, 0);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UITools.setCustomFont(this, context, attrs, R.styleable.ru_evlarix_evlarix_view_FontableTextView, 0);
    }

}
