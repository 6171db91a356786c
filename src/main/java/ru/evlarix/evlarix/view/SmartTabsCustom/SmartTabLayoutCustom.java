/*
 * Tab strip that keeps SmartTabLayout's behaviour unchanged; each constructor only passes its
 * arguments to the matching superclass constructor.
 */
package ru.evlarix.evlarix.view.SmartTabsCustom;

import android.content.Context;
import android.util.AttributeSet;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

/**
 * Tab strip of the main selector.
 */
public class SmartTabLayoutCustom extends SmartTabLayout {

    public SmartTabLayoutCustom(Context context) {
        super(context);
    }

    public SmartTabLayoutCustom(Context context, AttributeSet attrs) {
        // This is the constructor layout inflation calls, with the XML attributes.
        super(context, attrs);
    }

    public SmartTabLayoutCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
