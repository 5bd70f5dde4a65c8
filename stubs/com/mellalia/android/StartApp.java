/*
 * Starts the app in its host, Robolectric, as the README's start command: MainActivity opens with
 * the stand-ins of stubs/ (the phone's microphones, documents, time and services), runs for a
 * few seconds, and its screen is saved as target/main-screen.png; the status text is printed.
 * Not a test: surefire runs it only when named, mvn -B test -Dtest=StartApp.
 */
package com.mellalia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.mellalia.android.host.FolderDocuments;
import com.mellalia.android.host.PhoneAudioInputs;
import com.mellalia.android.host.SystemHost;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        PhoneAudioInputs.install(RuntimeEnvironment.getApplication());
        FolderDocuments.install();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SystemHost.run(activity, 4_000);
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/main-screen.png\nStatus text:\n"
                + ((TextView) activity.findViewById(R.id.textStatus)).getText());
    }
}
