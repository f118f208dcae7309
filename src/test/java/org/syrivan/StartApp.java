/*
 * Boots the activity the manifest marks as launcher and lets the services it starts answer. It
 * then waits until its list, if there is one, has rows. findList walks the view tree depth-first
 * to locate the first RecyclerView. texts flattens each row into its visible strings for the
 * printed listing.
 */
package org.syrivan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: the manifest's launcher activity, with the replacement
 * servers up, writes target/start.png and prints the list the screen shows. Run it with the
 * command the README gives; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.startServers();
        // The launch intent comes from the package manager, so a new launcher activity in the
        // manifest needs no change here; asSubclass throws ClassCastException if that class is not
        // an Activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs the services the launch started so their answers can fill the list before the wait
        // below.
        AppHost.runStartedServices();
        final RecyclerView list = findList(activity.getWindow().getDecorView());
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A screen without a RecyclerView satisfies the wait at once instead of polling.
                return list == null || list.getChildCount() > 0;
            }
        });

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width or
        // height, so setup must have measured the view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // The subtitle is read only from an AppCompat action bar; other activities print null.
        CharSequence subtitle = activity instanceof AppCompatActivity
                ? ((AppCompatActivity) activity).getSupportActionBar().getSubtitle() : null;
        System.out.println(activity.getTitle() + " - " + subtitle);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            System.out.println("  " + texts(list.getChildAt(i)).trim());
        }
        System.out.println("Screen written to target/start.png");
    }

    private static RecyclerView findList(View view) {
        // The first RecyclerView in child order wins, searching each subtree fully before the next
        // sibling.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String texts(View view) {
        // Visibility is checked only on TextViews, so a hidden ViewGroup is still walked; each
        // text ends with two spaces, which the caller trims from the last.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) return ((TextView) view).getText() + "  ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
