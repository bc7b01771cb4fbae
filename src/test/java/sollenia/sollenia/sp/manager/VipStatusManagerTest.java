/*
 * Tests of VipStatusManager.getVipStatus against the stub server. status() turns the callback's
 * (vip, end) into {1 or 0, end} and waits until the callback has fired. The tests compare that
 * result with a server-side sign-in and with a session that has no user.
 */
package sollenia.sollenia.sp.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.atomic.AtomicReference;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.model.UserInfo;

@RunWith(AppTestRunner.class)
public class VipStatusManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private long[] status() {
        AtomicReference<long[]> result = new AtomicReference<>();
        VipStatusManager.getInstance(context).getVipStatus(
                (vip, end) -> result.set(new long[] {vip ? 1 : 0, end}));
        // The callback may arrive on another thread; waitFor polls until it has fired, and
        // AtomicReference makes its value visible here.
        AppTestRunner.waitFor(() -> result.get() != null);
        return result.get();
    }

    private UserInfo registerAndLogIn(String name) throws Exception {
        ApiClient.getApiService().register(name, "secret1").execute();
        UserInfo user = ApiClient.getApiService().login(name, "secret1").execute().body().getData();
        UserManager.getInstance(context).saveUser(user);
        return user;
    }

    @Test
    public void loggedInUserGetsVipStateFromVerifyToken() throws Exception {
        UserInfo user = registerAndLogIn("vip" + System.nanoTime() % 100000);
        assertEquals(0, status()[0]);

        // After signGetVip, the status must report VIP, with an end time later than the current
        // time in seconds.
        ApiClient.getApiService().signGetVip(user.getToken(), System.currentTimeMillis() / 1000, user.getUserId()).execute();
        long[] vip = status();
        assertEquals(1, vip[0]);
        assertTrue(vip[1] > System.currentTimeMillis() / 1000);
    }

    @Test
    public void loggedOutUserIsNotVip() {
        // With no user saved, both the flag and the end time are 0.
        long[] result = status();
        assertEquals(0, result[0]);
        assertEquals(0, result[1]);
        assertFalse(UserManager.getInstance(context).isLoggedIn());
    }
}
