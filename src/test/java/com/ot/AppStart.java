/*
 * The start (not a test: surefire's patterns don't match it; the README's start command runs it).
 * It does the host's part and no more: a device with the USB host feature and a simulated electrode
 * plugged in, the manifest's launcher started the way Android starts it (MainApplication, then the
 * launcher activity), and what the screen shows written out: its visible texts to the console and
 * a PNG of the window to target/start-screen.png.
 */
package com.ot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        plugElectrode(1, true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = launch(type, launcher).visible().get();
        waitUntil(() -> true);

        View window = activity.getWindow().getDecorView();
        System.out.println("Application: " + app.getClass().getName() + ", screen: " + type.getName());
        for (String text : visibleTexts(window)) {
            System.out.println("  " + text);
        }
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/start-screen.png");
    }
}
