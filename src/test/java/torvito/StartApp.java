package torvito;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import torvito.activity.LoginActivity;

/**
 * The start command (mvn test -Dtest=StartApp): starts the backend stand-in and points the app at it (AppTest),
 * launches the launcher activity under Robolectric, the app's host here, prints the texts it shows and writes a
 * screenshot to target/start.png. Not a test: it asserts nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest
{
    @Test
    public void start() throws Exception
    {
        System.out.println("Backend stand-in: 127.0.0.1:" + backend.port() + ", the app's proxy");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the images load on Picasso's threads, which wait on the (paused) clock
        for (int i = 0; i < 20; i++)
        {
            // A real sleep gives Picasso's threads time to run. Each round then moves the paused
            // clock 50 ms: 20 rounds make one second of app time.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at the bitmap's 1080×1920, so the
        // drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        // Only the latest dialog is printed, and only while it shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view)
    {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // pages of a pager that lie beside the screen are left out
        if (!view.isShown() || location[0] >= view.getRootView().getWidth() || location[0] + view.getWidth() <= 0)
        {
            return;
        }
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
