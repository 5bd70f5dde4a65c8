package com.mellalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void mainScreenOpensWithItsViews() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.findViewById(R.id.spinnerMicA) instanceof Spinner);
        assertTrue(activity.findViewById(R.id.checkDspNr) instanceof CheckBox);
        assertTrue(activity.findViewById(R.id.seekDspAvg) instanceof SeekBar);
        assertEquals(600, ((ProgressBar) activity.findViewById(R.id.meterB)).getMax());
        assertEquals("START", ((Button) activity.findViewById(R.id.buttonStart)).getText().toString());
        assertEquals("No directory selected",
                ((TextView) activity.findViewById(R.id.textDirectory)).getText().toString());
        assertNotNull(activity.getActionBar());
    }

    @Test
    public void eachRFieldNamesItsOwnResource() throws Exception {
        Resources resources = Robolectric.setupActivity(MainActivity.class).getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                        resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
            }
        }
        assertEquals("mellaLia", resources.getString(R.string.app_name));
        assertNotNull(resources.getDrawable(R.drawable.ic_mellalia, null));
        assertNotNull(resources.getDrawable(R.drawable.ic_stat_mellalia, null));
        assertNotNull(resources.getLayout(R.layout.activity_main));
    }
}
