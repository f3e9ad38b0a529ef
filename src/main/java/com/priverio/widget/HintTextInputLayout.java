/*
 * Abstract TextInputLayout subclass that adds only a constructor passing the context and XML
 * attributes to the parent.
 */
package com.priverio.widget;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

abstract class HintTextInputLayout extends TextInputLayout {

    public HintTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
