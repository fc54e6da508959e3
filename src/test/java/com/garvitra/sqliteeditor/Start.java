package com.garvitra.sqliteeditor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts UI as Android does, with the update page stand-in
 * answering the installed version, idles until the start settles, then writes a PNG of the
 * window to target/ and prints the toasts shown. Not a test: surefire runs it only by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        serveUpdatePage(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(packageName, 0).versionCode);
        startUi();
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && latestDialog() instanceof ProgressDialog && latestDialog().isShowing(); idle())
            Thread.sleep(50);
        // a second of looper time lets the window's frames lay it out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View window = ui.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogWindow = dialog.getWindow().getDecorView();
            canvas.translate((window.getWidth() - dialogWindow.getWidth()) / 2f,
                    (window.getHeight() - dialogWindow.getHeight()) / 2f);
            dialogWindow.draw(canvas);
        }
        String png = String.format("target/start-%s.png", G.isLiteVersion ? "lite" : "full");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(packageName + " started; window written to " + png);
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
    }
}
