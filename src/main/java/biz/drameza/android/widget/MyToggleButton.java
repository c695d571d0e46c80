/*
 * Colours a button from two flags, the on/off state and whether that state is up to date. Each
 * setter stores its flag and calls refresh, which picks one of four background colours and one of
 * two text colours.
 */
package biz.drameza.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that shows an on/off state and whether that state is up to date. On is green, off is
 * grey; a stale state is drawn in a dimmer tone with greyed text.
 */
public class MyToggleButton extends Button {

	private static final int COLOR_ON = Color.rgb(0x2E, 0x7D, 0x32);
	private static final int COLOR_OFF = Color.rgb(0x54, 0x6E, 0x7A);
	private static final int COLOR_ON_STALE = Color.rgb(0x6B, 0x8E, 0x6D);
	private static final int COLOR_OFF_STALE = Color.rgb(0x8A, 0x98, 0x9E);
	private static final int TEXT = Color.WHITE;
	private static final int TEXT_STALE = Color.rgb(0x21, 0x21, 0x21);

	private boolean mState = false;
	private boolean mUpToDate = true;

	public MyToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Applies the initial look, off and up to date, as soon as the button is created.
		refresh();
	}

	public void setState(boolean state) {
		mState = state;
		refresh();
	}

	public void setUpToDate(boolean upToDate) {
		mUpToDate = upToDate;
		refresh();
	}

	private void refresh() {
		// The up-to-date flag chooses the palette, and the state then picks on or off within it.
		if (mUpToDate) {
			setBackgroundColor(mState ? COLOR_ON : COLOR_OFF);
			setTextColor(TEXT);
		} else {
			setBackgroundColor(mState ? COLOR_ON_STALE : COLOR_OFF_STALE);
			setTextColor(TEXT_STALE);
		}
	}
}
