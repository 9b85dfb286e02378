/*
 * An edit text that passes each key event to an optional listener before the input method handles
 * it, without consuming the event.
 */
package com.telnodex.pdfreader.cusview;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class NameEdittext extends AppCompatEditText {
    private KeyImeChange keyImeChangeListener;

    public void setKeyImeChangeListener(KeyImeChange keyImeChangeListener) {
        this.keyImeChangeListener = keyImeChangeListener;
    }

    public NameEdittext(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if(keyImeChangeListener != null){
            this.keyImeChangeListener.onKeyIme(keyCode,event);
        }
        // Returning false leaves the event unconsumed, so the input method and normal key handling
        // still get it after the listener has seen it.
        return false;
    }

    public interface KeyImeChange{
        public void onKeyIme(int keyCode, KeyEvent event);
    }
}
