package alsalio.alsalio2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/**
 * Starts the program: the host's part under Robolectric (the host) and no more. Starts the stand-in
 * server, launches the launcher activity, runs the main looper until idle (the splash's 1 s delay
 * included), saves a screenshot of the screen reached as target/screen.png and prints which activity
 * shows. Not a test: run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server is started before the app runs, so its first requests can reach it; the
        // finally below stops it even when a step throws.
        StandInServer server = StandInServer.start();
        try {
            // Firebase's init provider is set up before the first activity, so Firebase is
            // initialised by the time the app uses it.
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "alsalio.alsalio2.firebaseinitprovider");
            Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            // This advances the clock 1.5 s, past the splash's 1 s delay, so the splash has
            // already started its next activity.
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            Intent next;
            // Each started activity is built and run in turn; the last one built is the one
            // captured.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // the system's own screens (e.g. the permission request) are not part of this program
                if (next.getComponent() == null) {
                    continue;
                }
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            }
            View decor = activity.getWindow().getDecorView();
            // The decor must be laid out by now, because createBitmap rejects a zero width or
            // height.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Without the basedir property, the file goes under the working directory.
            File out = new File(System.getProperty("basedir", "."), "target/screen.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Showing " + activity.getClass().getSimpleName() + ", screenshot " + out);
        } finally {
            server.stop();
        }
    }
}
