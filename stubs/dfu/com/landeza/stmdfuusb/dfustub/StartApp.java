// STAND-IN runner, not app code: starts the app's MainActivity under Robolectric with the DFU
// stand-in (DfuStandIn) plugged in, runs the main looper until the loader's init task has
// finished, and prints the text the screen's log (tvLog) shows. Its name does not end in Test,
// so the normal suite leaves it out; start it with:  mvn -q -B test -Dtest=StartApp
package com.landeza.stmdfuusb.dfustub;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.landeza.stmdfuusb.CDfuUsbLoader;
import com.landeza.stmdfuusb.CPageInfo;
import com.landeza.stmdfuusb.MainActivity;
import com.landeza.stmdfuusb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private volatile boolean mInitFinished;

    @Test
    public void start() {
        // Shared singletons start fresh, as in a new process.
        ReflectionHelpers.setStaticField(CDfuUsbLoader.class, "sCDfuUsbLoader", null);
        ReflectionHelpers.setStaticField(CPageInfo.class, "sPageInfo", null);

        DfuStandIn dfu = new DfuStandIn();
        dfu.attach();   // the board is plugged in, in DFU mode, before the app starts

        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(CDfuUsbLoader.EXTRA_TASK_ID, 0) == CDfuUsbLoader.TASK_ID_INIT) {
                    mInitFinished = true;
                }
            }
        }, new IntentFilter(CDfuUsbLoader.ACTION_FINISH), Context.RECEIVER_EXPORTED);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        boolean finished = DfuStandIn.runMainLooperUntil(() -> mInitFinished, 20000);

        TextView log = controller.get().findViewById(R.id.tvLog);
        System.out.println("===== StmDfuUsb: MainActivity log (tvLog) =====");
        System.out.println(log.getText());
        System.out.println("===== end of log =====");
        assertTrue("the loader's init task finished", finished);
    }
}
