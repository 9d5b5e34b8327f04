/*
 * Finds the launcher activities by querying the package manager, opens each one with a copy of the
 * launcher intent that names it, then draws the window's decor view into a bitmap and saves it as
 * a PNG.
 */
package com.dalvodex.mdee;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.dalvodex.mdee.stub.LocalMediaServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its host does: under Robolectric, every launcher activity that the
 * manifest declares, through its launcher intent, with the stand-in LocalMediaServer of stubs/
 * running, and writes each screen as target/screens/NAME.png. Not part of the test suite:
 * {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void startEveryLauncherActivity() throws Exception {
        try {
            LocalMediaServer.main(new String[0]);
        } catch (BindException e) {
            System.out.println("StartApp: LocalMediaServer already runs on its port");
        }
        Screens screens = new Screens();
        String app = screens.app.getPackageName();
        // setPackage limits the query to this app's own launchers.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app);
        List<ResolveInfo> found = screens.app.getPackageManager().queryIntentActivities(launcher, 0);
        File dir = new File("target/screens");
        // mkdirs returns false when the folder exists; that result is ignored.
        dir.mkdirs();
        for (ResolveInfo info : found) {
            String name = info.activityInfo.name;
            Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
            // new Intent(launcher) copies the query intent, so each screen gets its own explicit
            // intent and the shared one stays unchanged.
            Activity activity = screens.open(screen, new Intent(launcher).setClassName(app, name)).get();
            File png = new File(dir, screen.getSimpleName() + ".png");
            write(activity.getWindow().getDecorView(), png);
            System.out.println("StartApp: " + name + " -> " + png);
        }
        screens.close();
    }

    private static void write(View view, File png) throws Exception {
        // Sized from the laid-out decor view; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
