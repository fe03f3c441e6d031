/*
 * Each test drives the one model that NativeAdModelHolder hands out: it initializes the model,
 * loads or delivers ads, then reads the results two ways. Callback results are collected as
 * strings, and Unity's NativeADHelper messages are read back from the log. tearDown destroys the
 * holder's instance, so each test starts with an empty, uninitialized model and no cached ads.
 */
package com.qq.e.union.demo;

import static com.qq.e.union.demo.AdTestSupport.deliver;
import static com.qq.e.union.demo.AdTestSupport.idle;
import static com.qq.e.union.demo.AdTestSupport.unity;
import static com.qq.e.union.demo.AdTestSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qq.e.union.demo.AdTestSupport.TrackedAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 15: native ads load into the model's cache and are reported to the callback and Unity. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdModelTest {
    /**
     * Holds, in call order, either the JSON of a loaded ad or "failed: " followed by the error, so
     * tests can check both what was reported and how often.
     */
    private final List<String> results = new ArrayList<>();
    private final NativeAdModel.AdCallback callback = new NativeAdModel.AdCallback() {
        @Override
        public void onAdLoaded(String adDataJson) {
            results.add(adDataJson);
        }

        @Override
        public void onAdLoadFailed(String error) {
            results.add("failed: " + error);
        }
    };

    @After
    public void tearDown() {
        // Without this, cached ads and the initialized state would carry into the next test, since
        // every test reaches the model through the holder's singleton.
        NativeAdModelHolder.destroyInstance();
    }

    /**
     * Looks the model up on every call rather than keeping it, so after destroyInstance this
     * returns the fresh instance.
     */
    private NativeAdModel model() {
        return NativeAdModelHolder.getInstance().getModel();
    }

    @Test
    public void loadGivesTheFirstAdsJsonToTheCallbackAndUnity() throws Exception {
        model().initAdManager(RuntimeEnvironment.getApplication(), "pos-9", "app-1", "open-1", 2, 5, 60);
        model().loadData(true, callback);
        // The loading flag is set at once, but the result arrives only when the main looper runs,
        // so isLoading is true before idle() and false after it.
        assertTrue(model().isLoading());
        idle();

        assertFalse(model().isLoading());
        assertTrue(NativeAdModelHolder.getInstance().isPreloadVideo());
        // Only the first ad's JSON is reported, once to the callback and once to Unity.
        assertEquals(1, results.size());
        // The aid is the pos id plus an underscore and a suffix, and the title is "ad " plus that
        // aid; an ad without images has no imgList key at all.
        JSONObject dto = new JSONObject(results.get(0));
        String aid = dto.getString("aid");
        assertTrue(aid.startsWith("pos-9_"));
        assertEquals("ad " + aid, dto.getString("title"));
        assertEquals(1, dto.getInt("adPatternType"));
        assertEquals(-1, dto.getInt("appStatus"));
        assertEquals("", dto.getString("desc"));
        assertFalse(dto.has("imgList"));
        assertEquals(List.of("NativeADHelper.OnAdLoaded(" + results.get(0) + ")"), unity());
        // The holder's lookup and the model's lookup return the same cached object, not a copy.
        assertSame(model().getAdData(aid), NativeAdModelHolder.getInstance().getAdData(aid));
        assertTrue(model().getLoadParams().toString().contains("loginType=QQ, "));
    }

    @Test
    public void failuresReachTheCallbackAndUnity() {
        // Before initAdManager the failure is reported at once, with no looper run needed.
        model().loadData(false, callback);
        assertEquals(List.of("failed: AdManager not initialized. Call initAdManager first."), results);

        // An empty pos id gets error 4001 once the looper runs, and delivering no ads reports "Ad
        // list is empty"; in results that failure is the third entry.
        model().initAdManager(RuntimeEnvironment.getApplication(), "", "app-1", "open-1", 1, 5, 60);
        model().loadData(false, callback);
        idle();
        deliver();
        assertEquals(List.of("NativeADHelper.OnLoadFailed(ErrorCode:4001 Msg:no pos id in the request)",
                "NativeADHelper.OnLoadFailed(Ad list is empty)"), unity());
        assertEquals("failed: Ad list is empty", results.get(2));
    }

    @Test
    public void adsAreCachedByAidReplacedAndCleared() {
        TrackedAd first = video("a1");
        TrackedAd other = video("a2");
        TrackedAd third = video("a3");
        deliver(first, other, third);
        assertEquals(3, model().getLoadedAdAids().size());

        // A new instance under a cached aid replaces the old ad and destroys it, while handing
        // over the cached instance again leaves it alive.
        TrackedAd replacement = video("a1");
        deliver(replacement);
        assertTrue("an ad with the same aid destroys the old one", first.destroyed);
        assertSame(replacement, model().getAdData("a1"));
        deliver(replacement);
        assertFalse("the same instance again is kept", replacement.destroyed);

        model().ClearAD("a2");
        assertTrue(other.destroyed);
        assertNull(model().getAdData("a2"));

        // ClearAllAD destroys every cached ad but does not reset the current show aid, which can
        // then name an ad that no longer exists.
        NativeAdModelHolder.getInstance().setCurrentShowAid("a3");
        assertEquals("a3", NativeAdModelHolder.getInstance().getCurrentShowAid());
        model().ClearAllAD();
        assertTrue(replacement.destroyed && third.destroyed);
        assertTrue(model().getLoadedAdAids().isEmpty());
        assertNull("the show aid can outlive its ad", NativeAdModelHolder.getInstance().getAdData("a3"));

        deliver(video("a4"));
        // destroyInstance empties the old model's cache, and the next model() is a new,
        // uninitialized one, so loading fails with the same message; results holds only that entry
        // because nothing earlier in this test called loadData.
        NativeAdModel old = model();
        NativeAdModelHolder.destroyInstance();
        assertTrue(old.getLoadedAdAids().isEmpty());
        assertFalse(old == model());
        model().loadData(false, callback);
        assertEquals(List.of("failed: AdManager not initialized. Call initAdManager first."), results);
    }
}
