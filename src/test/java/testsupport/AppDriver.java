package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.LoginActivity;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.activity.VpnAddrActivity;
import com.welvobex.sslvpn.development.services.DBHelper;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.tool.PublicData;

import gateway.StandInGateway;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app from its start the way a user does: address screen, connect, login. */
public class AppDriver {
    public final StandInGateway gateway;

    public AppDriver() throws Exception {
        freshProcess();
        gateway = StandInGateway.start(0);
    }

    /**
     * Robolectric keeps static fields from one test to the next in the same JVM; a real start is a
     * new process. Clears the process-wide state the app keeps between screens.
     */
    public static void freshProcess() throws Exception {
        PublicData.portal = null;
        PublicData.userData = null;
        PublicData.userDataRsp = null;
        PublicData.loginInfo = null;
        PublicData.trustLoginInfo = null;
        PublicData.isNeedRefresh = true;
        ((GlobalApp) RuntimeEnvironment.getApplication()).setRuntimeData(null, null);
        new DBHelper(RuntimeEnvironment.getApplication()).exitCloseDB();
        Field db = LoginInfoDB.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        db.set(null, null);
    }

    public void stop() throws Exception {
        gateway.stop();
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or the time is over. */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return condition.getAsBoolean();
    }

    public static <T extends Activity> T build(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity of the given class that the given one started, waiting for it. */
    public static Intent nextStarted(Activity from, Class<? extends Activity> cls, int seconds) {
        final Intent[] next = new Intent[1];
        idleUntil(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        }, seconds);
        return next[0];
    }

    public VpnAddrActivity launch() {
        VpnAddrActivity activity = Robolectric.buildActivity(VpnAddrActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /** Types the gateway's address and presses connect; returns the login screen it opens. */
    public LoginActivity connect(VpnAddrActivity activity) {
        ((EditText) activity.findViewById(R.id.portal_ip)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.portal_port)).setText(String.valueOf(gateway.getPort()));
        activity.findViewById(R.id.portal_connect_button).performClick();
        Intent next = nextStarted(activity, LoginActivity.class, 30);
        if (next == null) throw new AssertionError("connect opened no screen");
        return build(LoginActivity.class, next);
    }

    /** Types the user and password on the login screen and presses login; returns the main page. */
    public MainPageActivity login(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.login_user)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        Intent next = nextStarted(activity, MainPageActivity.class, 30);
        if (next == null) throw new AssertionError("login opened no main page");
        return build(MainPageActivity.class, next);
    }
}
