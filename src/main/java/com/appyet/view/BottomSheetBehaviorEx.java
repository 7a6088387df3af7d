/*
 * Adds no behaviour to BottomSheetBehavior. The Context and AttributeSet constructor lets a layout
 * name this class as its behaviour, and the no-argument one serves creation in code.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The media bar's bottom sheet behaviour, named from XML. */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {

    public BottomSheetBehaviorEx() {
    }

    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
