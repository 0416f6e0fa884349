package com.sollaren.doctorpad;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sollaren.doctorpad.testing.PageShadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app in its host: opens MainActivity, lets the host report the portal page as loaded,
 * and writes a screenshot of the window to the file named by -Dscreenshot. Only the host's part
 * is here; the page itself cannot run under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = PageShadow.class)
public class Launch {
    @Test
    public void launch() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is added at run time as the first child of the container.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.webview_container)).getChildAt(0);
        PageShadow page = Shadow.extract(web);
        // The host would report the page as finished; idle then runs the work that report posted.
        page.loaded();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // The window size comes from the qualifiers: 1280×800 dp at mdpi, so 1280×800 pixels.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // Defaults to target/doctorpad.png. The path is made absolute so getParentFile is not null
        // for a bare file name.
        File file = new File(System.getProperty("screenshot", "target/doctorpad.png")).getAbsoluteFile();
        // The result is ignored; if the folder cannot be made, the FileOutputStream below throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("DoctorPad is showing " + web.getUrl() + " with " + page.posted.size()
            + " page channels offered; screenshot: " + file);
    }
}
