/*
 * Drives the app's push receivers, its three notification-click screens and its two OPPO message
 * services under Robolectric, then checks what they leave in the "push" SharedPreferences file and
 * which activity they start. Broadcasts go through deliver, and the screens and services are built
 * directly with Robolectric controllers. Every test reads and writes the same "push" file, so the
 * click test clears it after each screen.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.heytap.msp.push.service.DataMessageCallbackService;
import com.valdavo.ywy.push.oppo.OppoAppPushMessageService;
import com.valdavo.ywy.push.oppo.OppoClickActivity;
import com.valdavo.ywy.push.oppo.OppoPushMessageService;
import com.valdavo.ywy.push.vivo.VivoClickActivity;
import com.valdavo.ywy.push.xiaomi.MiClickActivity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    /**
     * Robolectric's application for the running test; all preferences, broadcasts and started
     * activities below go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the file that the code under test writes to, under the keys XIAOMI, VIVO and pushData.
     */
    private SharedPreferences push()
    {
        return app.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    private void deliver(Intent intent)
    {
        // setPackage limits the broadcast to receivers of this app's own package.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        // Broadcasts are queued on the main looper, so idling it runs the receiver before the
        // caller reads the preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void xiaomiRegisterResultKeepsRegIdOnlyForCodeZero()
    {
        // The receiver base class reads the extra "message" and passes a MiPushCommandMessage to
        // onReceiveRegisterResult. A nonzero result code must leave XIAOMI unset, and code 0 must
        // store the first argument.
        deliver(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("message",
                new MiPushCommandMessage("register", Collections.singletonList("failed-id"), 70000001L)));
        assertNull(push().getString("XIAOMI", null));
        deliver(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("message",
                new MiPushCommandMessage("register", Collections.singletonList("mi-reg-id"), 0L)));
        assertEquals("mi-reg-id", push().getString("XIAOMI", null));
    }

    @Test
    public void vivoKeepsRegIdsLongerThan18Characters()
    {
        // An 18-character id is dropped and a 19-character one is kept, which pins the rule to
        // strictly longer than 18.
        deliver(new Intent("com.vivo.pushclient.action.RECEIVE").putExtra("regId", "123456789012345678"));
        assertNull(push().getString("VIVO", null));
        deliver(new Intent("com.vivo.pushclient.action.RECEIVE").putExtra("regId", "1234567890123456789"));
        assertEquals("1234567890123456789", push().getString("VIVO", null));
    }

    @Test
    public void clickScreensHandOnPushDataAndClose()
    {
        // Registers app.StartActivity as this package's launcher activity, so the screens'
        // launcher lookup finds the component the assertions below expect.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo start = new ResolveInfo();
        start.activityInfo = new ActivityInfo();
        start.activityInfo.packageName = app.getPackageName();
        start.activityInfo.name = "app.StartActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, start);

        for (Class<? extends Activity> screen : Arrays.asList(MiClickActivity.class, VivoClickActivity.class, OppoClickActivity.class))
        {
            // With no pushData extra, a screen must finish, start nothing and store nothing.
            Activity empty = Robolectric.buildActivity(screen).setup().get();
            assertTrue(empty.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertNull(push().getString("pushData", null));

            // The extra is the class's simple name, for example "MiClickActivity". The screen must
            // store it under pushData, pass it on as an extra to app.StartActivity, and finish.
            Activity click = Robolectric.buildActivity(screen, new Intent().putExtra("pushData", screen.getSimpleName())).setup().get();
            assertTrue(click.isFinishing());
            assertEquals(screen.getSimpleName(), push().getString("pushData", null));
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals("app.StartActivity", opened.getComponent().getClassName());
            assertEquals(screen.getSimpleName(), opened.getStringExtra("pushData"));
            // commit clears the file synchronously, so the next screen's empty case starts without
            // this screen's value.
            push().edit().clear().commit();
        }
    }

    @Test
    public void oppoDataMessagesReachTheSdkBaseClass()
    {
        for (Class<? extends DataMessageCallbackService> service : Arrays.asList(OppoPushMessageService.class, OppoAppPushMessageService.class))
        {
            // startCommand runs onStartCommand, where the base class wraps the extra "content" in
            // a DataMessage and passes it to processMessage. lastMessage is set only if the
            // service lets the call reach the base implementation.
            DataMessageCallbackService started = Robolectric.buildService(service, new Intent().putExtra("content", "oppo"))
                    .create().startCommand(0, 1).get();
            assertEquals("oppo", started.lastMessage.getContent());
        }
    }
}
