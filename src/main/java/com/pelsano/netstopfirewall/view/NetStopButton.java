/*
 * A view that adds the button_is_active drawable state while its active flag is set, so
 * state-based drawables can style it; setActive changes the flag and makes the view rebuild its
 * state.
 */
package com.pelsano.netstopfirewall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelsano.netstopfirewall.R;

public class NetStopButton extends View {

    private static final int[] ACTIVE_STATE_SET = {
            R.attr.button_is_active
    };

    private boolean active = false;

    public NetStopButton(Context context) {
        super(context);
    }

    public NetStopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetStopButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for extra slots beyond extraSpace so that mergeDrawableStates has room to append
        // the active attribute.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 4);
        if ( active ) {
            mergeDrawableStates(drawableState, ACTIVE_STATE_SET);
        }
        return drawableState;
    }

    public void setActive(boolean active) {
        this.active = active;
        // Makes the view call onCreateDrawableState again; without it the new flag would not show
        // until some other state change.
        refreshDrawableState();
    }
}
