/*
 * Runs the SDK end to end without a device. main starts a local task server, publishes its address
 * in the gysdk.baseUrl system property and has JUnit run the nested Robolectric class Host in this
 * JVM. Host reads nothing from main except that property, so the property must be set before
 * runClasses is called. Failures are printed as stack traces, and the process exit code is 0 only
 * when the run succeeded.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorridor.gysdk.GYSdk;
import com.dorridor.gysdk.R;
import com.dorridor.gysdk.entity.GYOption;
import com.dorridor.gysdk.ui.activity.GYMainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import taskserver.TaskServer;

/**
 * Does the host app's part, and no more: starts the task server's replacement on a free port of
 * 127.0.0.1, points the SDK at it, calls GYSdk.start and lets Android (Robolectric here) start the
 * screen it asked for. Prints the tasks the list shows and writes a screenshot to
 * target/start-example.png.
 */
public class StartExample {

    /**
     * Relative to the working directory, so the PNG lands under target/ of wherever the program is
     * started.
     */
    static final File SCREENSHOT = new File("target/start-example.png");

    public static void main(String[] args) throws Exception {
        TaskServer server = new TaskServer();
        // Port 0 asks for any free port, which is why the address is read back from the server
        // instead of being fixed.
        server.start(0);
        // Set before the test class runs, so the SDK sees this server's address when it first
        // reads the property.
        System.setProperty("gysdk.baseUrl", server.baseUrl());
        System.out.println("Task server: " + server.baseUrl());
        // Runs in this same JVM, so Host sees the system property set above.
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Stopped only after runClasses returns, so the server stays up for the whole test.
        server.stop();
        // Robolectric leaves a non-daemon main thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes drawing the decor view into a Bitmap produce real pixels, which
     * the screenshot needs.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            GYOption option = new GYOption();
            option.setAppKey("demo-app-key");
            option.setTargetId("demo-user");
            option.setOaid("example-oaid");
            option.setTitle("任务大厅");
            // GYSdk.start does not build the screen itself; it starts an intent, which Robolectric
            // records on the application.
            GYSdk.start(app, option);

            // Building the activity from that recorded intent and calling setup takes it through
            // create, start and resume.
            GYMainActivity activity = Robolectric.buildActivity(GYMainActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            RecyclerView list = activity.findViewById(R.id.rv_list);
            // Runs the main looper while the SDK talks to the server and the icons load.
            long end = System.currentTimeMillis() + 20_000;
            // Polls until the adapter is set and at least one row is laid out, or 20 seconds pass.
            // Each pass runs the tasks posted to the main looper and then sleeps 50 ms so that
            // network threads can post more.
            while (System.currentTimeMillis() < end && (list.getAdapter() == null || list.getChildCount() == 0)) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // A further 40 passes of 50 ms, about two seconds, let late work such as icon loads
            // reach the rows before they are read.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // The item count can be larger than the number printed below, because only rows laid
            // out on screen are children of the list.
            System.out.println("Tasks shown (" + list.getAdapter().getItemCount() + "):");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + text(row, R.id.tv_task_name) + " | " + text(row, R.id.tv_price)
                        + " | " + text(row, R.id.tv_status));
            }

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
            // alpha for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Creates target/ if it is missing; the result is not checked, so an existing
            // directory is fine.
            SCREENSHOT.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(SCREENSHOT)) {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + SCREENSHOT.getAbsolutePath());
        }

        private static String text(View row, int id) {
            // The cast assumes each id names a TextView in the row's layout.
            return ((TextView) row.findViewById(id)).getText().toString();
        }
    }
}
