/*
 * Checks what App's onCreate did against the stub server. ApiClient.BASE_URL must be the server's
 * URL, and the ad config fetched at startup must reach AdConfigManager.
 */
package sollenia.sollenia.sp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.model.AdConfigResponse;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class AppTest {

    @Test
    public void onCreateDecryptsTheServerAndSavesTheAdConfig() throws Exception {
        // Robolectric has created App and run its onCreate for this test.
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(StubServer.baseUrl(), ApiClient.BASE_URL);

        AdConfigManager ads = AdConfigManager.getInstance(app);
        // isFirstLaunch turning false is taken as the sign that the fetched config has been saved.
        // The looper runs until then.
        AppTestRunner.waitFor(() -> !ads.isFirstLaunch());

        // The expected values come from a fresh synchronous request to the same server, not from
        // constants.
        AdConfigResponse.AdConfigData served = ApiClient.getApiService().getAdConfig().execute().body().getData();
        assertEquals(served.getAppId(), ads.getSavedAppId());
        assertEquals(served.getNativeId(), ads.getNativeId());
        assertTrue(ads.canInitializeAd());
        assertFalse(ads.getJilishipId().isEmpty());
    }
}
