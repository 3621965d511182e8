package com.velnetra.louis.sleepdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsThirtyMinutesAndOnlyEnable() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(activity.getString(R.string.time_before_lock, 30),
                ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(180, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        assertTrue(activity.findViewById(R.id.btnEnable).isEnabled());
        assertFalse(activity.findViewById(R.id.button).isEnabled());
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
    }
}
