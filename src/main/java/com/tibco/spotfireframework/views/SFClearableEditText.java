/*
 * An auto-complete text field that shows a clear icon at its right end while it holds text and is
 * enabled. Releasing a touch over that icon empties the field.
 */
package com.tibco.spotfireframework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.tibco.spotfireframework.R;

public class SFClearableEditText extends AppCompatAutoCompleteTextView {

    private static final String TAG = SFClearableEditText.class.getCanonicalName();

    public SFClearableEditText(Context context) {
        super(context);
    }

    public SFClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public SFClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Removing all drawables first makes the icon disappear whenever the text becomes empty,
        // including after the clear tap below.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (text.length() > 0 && isEnabled()) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            if (getCompoundDrawables()[2] != null) {
                // Width minus icon width marks where the icon starts in view coordinates. A
                // release anywhere in that right-hand strip clears the text, and the resulting
                // onTextChanged hides the icon.
                if (event.getX() >= (getRight() - getLeft() - getCompoundDrawables()[2].getBounds().width())) {
                    setText("");
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
