/*
 * A probe rather than a check. It builds MainActivity the way a launcher start would and waits for
 * its images and layout. It then prints which screen came up, the button and description text,
 * where the guiding finger rests and every StatsAgent log line, and saves a PNG of the content
 * view. NATIVE graphics mode makes the drawing produce real pixels, and the qualifiers give a 360
 * by 740 dp phone screen. Apart from the waits inside Device's helpers, it asserts nothing.
 */
package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralerix.plugin.activity.MainActivity;
import com.ikeyboard.theme.glitter.black.pink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would and reports its first screen: mvn -q test -Dtest=Launch
 * (-Dkeyboard=installed first installs the keyboard app). Draws the screen to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Launch {

    @Test
    public void launch() throws Exception {
        // Without -Dkeyboard=installed the device has no keyboard, and the install screen appears.
        if ("installed".equals(System.getProperty("keyboard"))) {
            Device.installKeyboard();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        Device.awaitImages(activity);
        // Runs whatever is still queued so that layout and the finger's position are settled
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = ((ViewGroup) content).getChildAt(0);
        View finger = content.findViewById(R.id.finger);
        TextView description = content.findViewById(R.id.description);
        System.out.println("screen: " + screen.getClass().getSimpleName());
        System.out.println("cta: " + ((TextView) content.findViewById(R.id.ctaBtn)).getText());
        // A hidden description prints (hidden) instead of its text.
        System.out.println("description: " + (description.getVisibility() == View.VISIBLE
                ? description.getText() : "(hidden)"));
        // Checked in order: hidden, over the install button, over the set-as-wallpaper button,
        // otherwise elsewhere.
        System.out.println("finger: " + (finger.getVisibility() != View.VISIBLE ? "(hidden)"
                : Device.fingerPointsAt(activity, R.id.install) ? "install button"
                : Device.fingerPointsAt(activity, R.id.setAsWallpaperTV) ? "set-as-wallpaper button"
                : "elsewhere"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("StatsAgent".equals(item.tag)) {
                System.out.println("logcat: " + item.tag + ": " + item.msg);
            }
        }

        // Sized to the content view after layout; createBitmap throws if either side is still 0.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(),
                Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn: target/launch.png");
    }
}
