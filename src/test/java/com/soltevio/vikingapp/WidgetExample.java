/*
 * Runs the whole widget flow once against the test hosts from WidgetTestCase and prints each step,
 * so its output reads as a walkthrough. It asserts nothing, so it fails only when a step throws.
 */
package com.soltevio.vikingapp;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.soltevio.vikingapp.screens.MyVikingAppWidgetConfigureActivity;
import com.soltevio.vikingapp.widget.MyVikingAppWidgetBridge;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's example: logs in, places a default-size widget, configures it with the first of
 * two SIMs, answers its usage request as the JS side would, then prints what the widget shows and
 * writes target/widget.png and target/configure-screen.png. Run with: mvn -B test -Dtest=WidgetExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetExample extends WidgetTestCase {

    @Test
    public void run() throws IOException {
        // Tokens are stored first, so the requests below carry them and the widget starts logged
        // in.
        bridge.onAppLogin("refresh-token", "access-token");
        int id = placeWidget();
        // 300 by 300 dp picks the default-size layout, as resizeChoosesTheLayoutBySize shows, so
        // widget.png shows that layout.
        resize(id, 300, 300);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup runs the screen up to resumed, and on the way it sends the app-state request
        // printed next.
        Activity screen = Robolectric.buildActivity(MyVikingAppWidgetConfigureActivity.class, configure).setup().visible().get();
        // lastRequest drains every service start since the previous call, so the next print shows
        // only newer requests.
        System.out.println("Request to the JS side: " + lastRequest());
        // Answers as the JS side would, through the bridge's static entry; both SIMs come from
        // sim, so their descriptions read "Plan of sim-1" and "Plan of sim-2".
        MyVikingAppWidgetBridge.updateAppState(JavaOnlyMap.of("isLoggedIn", true, "subscriptions",
                JavaOnlyArray.of(sim("sim-1", "My phone", "0470 12 34 56"), sim("sim-2", "Tablet", "0470 00 00 00"))));
        // Runs queued main-thread work so the card views exist before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        writePng(screen.getWindow().getDecorView(), "target/configure-screen.png");
        // The first card starts selected, so confirming stores sim-1 and sends the usage request
        // printed next.
        screen.findViewById(R.id.footerButton).performClick();

        System.out.println("Request to the JS side: " + lastRequest());
        // Only the data entry carries a throttled message, so only its cell gets the throttled
        // marker.
        JavaOnlyMap data = entry("Data", "3,25 GB", "DATA");
        data.putString("throttledMessage", "Speed reduced until the 1st");
        // UNLIMITED as a value makes the calls cell show its unlimited view instead of a number.
        JavaOnlyMap[] usage = {entry("Calls", MyVikingAppWidgetBridge.UNLIMITED, "CALLS"), data, entry("Sms", "120", "SMS")};
        // The cast hands over the array as the varargs list itself, one argument per entry.
        System.out.println("The JS side answers with: " + JavaOnlyArray.of((Object[]) usage));
        // answerUsage adds lastUpdated 12:30 and bundlesExpired false, so the usage cells show
        // rather than the expired notice.
        answerUsage(id, sim("sim-1", "My phone", "0470 12 34 56"), false, usage);

        // The launcher shadow returns the view built from the widget's current RemoteViews.
        View widget = launcher.getViewFor(id);
        System.out.println("The widget shows:");
        print(widget, "  ");
        // Measuring and laying out at exactly 900 by 450 pixels fixes the size writePng reads;
        // createBitmap rejects a zero width or height.
        widget.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 900, 450);
        writePng(widget, "target/widget.png");
        System.out.println("Wrote target/widget.png and target/configure-screen.png");
    }

    /**
     * Walks the tree depth first and prints only visible views: non-empty text as its id name and
     * quoted text, images that hold a drawable as [image], and groups as a heading before their
     * children. A hidden view cuts off its whole subtree.
     */
    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print an empty name, since getResourceEntryName cannot look up
        // NO_ID.
        String name = view.getId() == View.NO_ID ? "" : app.getResources().getResourceEntryName(view.getId());
        // A TextView with no text or an ImageView with no drawable is not a ViewGroup either, so
        // it prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + name + ": \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + name + ": [image]");
        } else if (view instanceof ViewGroup) {
            System.out.println(indent + (name.isEmpty() ? "(group)" : name));
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Draws the view at its laid-out size into an ARGB_8888 bitmap and saves it as a PNG, which is
     * lossless, so the quality of 100 has no effect; the target directory must already exist, as
     * it does under a Maven build.
     */
    private static void writePng(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
