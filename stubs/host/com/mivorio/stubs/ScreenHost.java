// Stand-in for the Android device: starts one screen under Robolectric (the host here) and prints
// what it shows. Run it with: mvn -q test -Dtest=ScreenHost -Dscreen=Audio596930
package com.mivorio.stubs;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev905094.app1036756.AudioCacheService;
import com.mivorio.dev905094.app1036756.AudioItem;
import com.mivorio.dev905094.app1036756.AudioService;
import com.mivorio.dev905094.app1036756.PlaylistAdapter;
import com.mivorio.dev905094.app1036756.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenHost {

    private StreamServer server;

    @Before
    public void startServer() throws Exception {
        server = new StreamServer(StreamServer.DEFAULT_PORT, new File("stubs/server/files"));
        server.start();
        ServicePump.reset();
        prepareHost();
    }

    /**
     * Does what the device does for the app: hands each screen the binders of its two bound
     * services, and lets MediaPlayer take any track (three seconds long, ready at once).
     */
    public static void prepareHost() {
        ServicePump.bind(AudioService.class, "com.mivorio.dev905094.app1036756.audio.action.START");
        ServicePump.bind(AudioCacheService.class, "com.mivorio.dev905094.app1036756.AudioCache.action.START");
        // Every data source gets a 3000 ms MediaInfo here, whatever the file holds, whereas a
        // device's MediaPlayer reports the file's real duration and fails on a source it cannot
        // open.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void show() throws Exception {
        String screen = System.getProperty("screen", "Audio596930");
        Class<? extends Activity> type = Class.forName("com.mivorio.dev905094.app1036756." + screen)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        ServicePump.run();
        System.out.println("Screen:    " + screen);
        System.out.println("Title:     " + activity.getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        System.out.println("Rows:      " + count);
        for (int i = 0; i < count; i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description
                    + " [" + item.type + "]");
        }
        System.out.println("Track:     " + text(activity, R.id.track_title));
        System.out.println("Time:      " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        StringBuilder buttons = new StringBuilder();
        int[] ids = {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                buttons.append(' ').append(activity.getResources().getResourceEntryName(id))
                        .append(view.isEnabled() ? "" : "(off)");
            }
        }
        System.out.println("Controls: " + buttons);
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "-" : String.valueOf(view.getText());
    }
}
