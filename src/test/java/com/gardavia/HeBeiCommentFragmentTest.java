/*
 * Robolectric tests of the live comment screen, run against a local CMS server that each test
 * starts on the port taken from cms_base_url. launch() opens HeBeiCommentActivity with fixed
 * extras and waits for the first page (the tip row plus ten comments) and a like count of 12.
 * await() alternates real sleeps with idling the main looper, because HTTP work runs on other
 * threads and its callbacks are posted back to the main thread. The tests then drive the fragment
 * through clicks or its public methods. They check the adapter's data, views, popups, toasts, logs
 * and the server's stored state.
 */
package com.gardavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import android.app.Application;
import cmsserver.CmsServer;
import com.gardavia.socket.mod.MSG_Comment;
import com.gardavia.socket.mod.MSG_RedPackage;
import com.google.gson.Gson;
import com.mediacloud.app.newsmodule.R;
import com.mediacloud.app.newsmodule.fragment.baoliao.api.SpiderCmsApi;
import com.mediacloud.app.reslib.enums.AppFactoryGlobalConfig;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeBeiCommentFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CmsServer server;
    private HeBeiCommentActivity activity;
    private HeBeiCommentFragment fragment;

    @Before
    public void startServer() throws Exception {
        // A new server for every test, on the port of the same cms_base_url string that the API
        // builds its base URL from, so the app's calls reach it.
        server = new CmsServer(URI.create(app.getString(R.string.cms_base_url)).getPort());
    }

    @After
    public void stopServer() {
        // Stopped after every test so the next @Before can take the same port again.
        server.stop();
    }

    private void launch(Integer commentFlag) {
        // Article 1001 in catalog 7. The server keeps its comments under this id, as
        // server.comments.get("1001") shows.
        Intent intent = new Intent(app, HeBeiCommentActivity.class).putExtra("ARTICLE_ID", "1001").putExtra("catalogID", 7);
        // A null flag leaves CommentFlag out of the extras entirely, which is the case
        // commentFlagZeroOrMissingMutesTheRoom checks.
        if (commentFlag != null) intent.putExtra("CommentFlag", (int) commentFlag);
        // setup() runs create, start, resume and visible, so onStart has already set the
        // fragment's userVisibleHint when this returns.
        activity = Robolectric.buildActivity(HeBeiCommentActivity.class, intent).setup().get();
        fragment = (HeBeiCommentFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // 11 rows means the tip row plus the newest page of 10 comments. 12 is the like count the
        // server starts with for this article.
        await(() -> fragment.getAdapter().getData().size() == 11 && likeCount().equals("12"));
    }

    private void await(BooleanSupplier done) {
        // At most 300 rounds, each a 10 ms real sleep plus 10 ms of looper time (about 3 s of
        // each). The sleep lets HTTP threads finish, and idling runs the callbacks they posted and
        // moves timers forward.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checked again after the loop, so a condition that is never met fails here instead of the
        // test passing silently.
        assertTrue(done.getAsBoolean());
    }

    private <T extends View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private void signIn(String userid) {
        // Signing in here only writes these preference entries; no server call is made.
        app.getSharedPreferences("user", 0).edit().putString("userid", userid).putString("nickname", "测试").commit();
    }

    private String likeCount() {
        // The badge text is read straight from the LikeBadgeView's TextView, which both the
        // like-status reply and the like reply write to.
        return ((com.mediacloud.app.assembly.views.LikeBadgeView) view(R.id.likeBadgeView)).getBadgeTextView().getText().toString();
    }

    private int shownDrawable(int id) {
        // Robolectric records the resource id each drawable was created from, so this tells which
        // built-in icon an ImageView is showing.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private String content(int position) {
        return fragment.getAdapter().getData().get(position).content;
    }

    private PopupWindow latestPopup() {
        // Robolectric's most recently created PopupWindow in the app, whether or not it is still
        // showing.
        return shadowOf(app).getLatestPopupWindow();
    }

    private String popupText() {
        PopupWindow popup = latestPopup();
        // Returns null once the latest popup is dismissed, which lets tests assert that a popup
        // has closed.
        return popup.isShowing() ? ((TextView) popup.getContentView().findViewById(R.id.tv_red_msg)).getText().toString() : null;
    }

    @Test
    public void opensWithTipRowNewestPageAndBottomBar() {
        launch(1);
        // Row 0 is the tip. Rows 1 to 10 are the newest page in server order, from "今天讲什么" to
        // "下次再来".
        assertTrue(fragment.getAdapter().getData().get(0).isTip);
        assertTrue(content(0).startsWith("欢迎来到直播间"));
        assertEquals("今天讲什么", content(1));
        assertEquals("下次再来", content(10));
        LinearLayout bar = view(R.id.linear_news_bottom_back_bar);
        // With CommentFlag 1 and the default config, the bar's first four children must appear in
        // exactly this order, all visible.
        int[] order = {R.id.tv_letme_say, R.id.linear_share_layout, R.id.linear_collect_layout, R.id.linear_like_layout};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], bar.getChildAt(i).getId());
            assertEquals(View.VISIBLE, bar.getChildAt(i).getVisibility());
        }
        assertEquals(R.drawable.common_share, shownDrawable(R.id.image_bottom_share));
    }

    @Test
    public void liveNoticeIsTheTipRow() {
        // There is no ARTICLE_ID and nothing is awaited. The notice must already be row 0 when
        // setup() returns, in place of the default welcome text.
        Intent intent = new Intent(app, HeBeiCommentActivity.class).putExtra("LiveNotice", "今晚八点开播");
        activity = Robolectric.buildActivity(HeBeiCommentActivity.class, intent).setup().get();
        fragment = (HeBeiCommentFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("今晚八点开播", content(0));
    }

    @Test
    public void pullLoadsOlderPagesUntilNoneIsLeft() {
        launch(1);
        SmartRefreshLayout refresh = view(R.id.mRefreshLayout);
        // autoRefresh() returns true when a pull can start; the pull ends up in the fragment's
        // onRefresh, which asks for the next older page.
        assertTrue(refresh.autoRefresh());
        // Page 2 holds three older comments, inserted after the tip row: 11 + 3 = 14 rows. "直播开始了"
        // becomes row 1, and the earlier row 1, "今天讲什么", moves to row 4.
        await(() -> fragment.getAdapter().getData().size() == 14);
        assertEquals("直播开始了", content(1));
        assertEquals("今天讲什么", content(4));
        assertEquals(2, fragment.getPage());
        // Once the refresh has settled, autoRefresh() returns false: with no older page left, no
        // further pull is allowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(refresh.autoRefresh());
    }

    @Test
    public void refusedOrFailedPageStepsBack() {
        launch(1);
        SmartRefreshLayout refresh = view(R.id.mRefreshLayout);
        // A different tenantId header makes the server refuse the page. The page counter must go
        // back to 1.
        server.tenantId = "another";
        fragment.onRefresh(refresh);
        await(() -> fragment.getPage() == 1);
        // With the server stopped the call fails outright (null body), and the counter again goes
        // back to 1.
        server.stop();
        fragment.onRefresh(refresh);
        await(() -> fragment.getPage() == 1);
        // Neither attempt inserted rows; the 11 rows from the first load remain.
        assertEquals(11, fragment.getAdapter().getData().size());
    }

    @Test
    public void writesCommentWhenSignedIn() {
        launch(1);
        // Not signed in, so the tap only shows the sign-in toast.
        view(R.id.tv_letme_say).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        signIn("u1");
        view(R.id.tv_letme_say).performClick();
        // The comment box is the latest popup: a LinearLayout whose first child is the EditText
        // and whose second is the send button.
        View box = latestPopup().getContentView();
        ((EditText) ((LinearLayout) box).getChildAt(0)).setText("主持人辛苦了");
        ((LinearLayout) box).getChildAt(1).performClick();
        // Sending logs exactly one DataCollect entry, and the test waits for it before reading the
        // server's store.
        await(() -> ShadowLog.getLogsForTag("DataCollect").size() == 1);
        // Index 13 means the server already held 13 comments for 1001 (10 newest plus 3 older),
        // and the new one was appended after them.
        assertEquals("主持人辛苦了", server.comments.get("1001").get(13).get("content").getAsString());
        assertTrue(ShadowLog.getLogsForTag("DataCollect").get(0).msg.contains("主持人辛苦了"));
    }

    @Test
    public void commentFlagZeroOrMissingMutesTheRoom() {
        launch(0);
        TextView say = view(R.id.tv_letme_say);
        assertFalse(say.isEnabled());
        assertEquals("全员禁言中...", say.getText().toString());
        // A second launch in the same test replaces both fields with a new activity and fragment.
        // A missing flag mutes the room just as 0 does.
        launch(null);
        assertFalse(((TextView) view(R.id.tv_letme_say)).isEnabled());
    }

    @Test
    public void callerMutesUserAndRoom() {
        launch(1);
        TextView say = view(R.id.tv_letme_say);
        // disCommont(1) mutes only this user and disCommont(0) lifts it. setCommentFalg switches
        // the whole room, and 1 brings back the "评论一下" prompt.
        fragment.disCommont(1);
        assertEquals("禁言中...", say.getText().toString());
        assertFalse(say.isEnabled());
        fragment.disCommont(0);
        assertTrue(say.isEnabled());
        fragment.setCommentFalg(0);
        assertEquals("全员禁言中...", say.getText().toString());
        assertFalse(say.isEnabled());
        fragment.setCommentFalg(1);
        assertEquals("评论一下", say.getText().toString());
        assertTrue(say.isEnabled());
    }

    @Test
    public void shareOpensTheShareSheet() {
        launch(1);
        view(R.id.image_bottom_share).performClick();
        // Sharing goes through the system chooser, seen here as the action of the next activity
        // started.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void collectTogglesOnTheServer() {
        // Signed in before launch, so the first collect-status request already carries userid u1.
        signIn("u1");
        launch(1);
        // Each tap toggles the collect state on the server, and the icon follows the reply, so
        // every state change is awaited.
        await(() -> shownDrawable(R.id.image_bottom_collect) == R.drawable.common_un_collect);
        view(R.id.image_bottom_collect).performClick();
        await(() -> shownDrawable(R.id.image_bottom_collect) == R.drawable.common_collected);
        view(R.id.image_bottom_collect).performClick();
        await(() -> shownDrawable(R.id.image_bottom_collect) == R.drawable.common_un_collect);
    }

    @Test
    public void failingIconUrlFallsBackToBuiltIn() {
        // Points the share icon at a URL the server does not have, before launch. The load fails,
        // and the built-in common_share must be shown instead.
        AppFactoryGlobalConfig.INSTANCE.getAppServerConfigInfo(app).getNewsDetailConfig().getShowIcon()
                .setShare_button_un_icon(app.getString(R.string.cms_base_url) + "missing.png");
        launch(1);
        // getDrawable() is tested first because the ImageView can have no drawable while loading,
        // and shownDrawable would then fail on null.
        await(() -> ((ImageView) view(R.id.image_bottom_share)).getDrawable() != null
                && shownDrawable(R.id.image_bottom_share) == R.drawable.common_share);
    }

    @Test
    public void buttonsLeftOutOfConfigAreHidden() {
        // Only comment_box stays in the config's button set, so the share, collect and like
        // sections must all be GONE.
        AppFactoryGlobalConfig.INSTANCE.getAppServerConfigInfo(app).getNewsDetailConfig().getLinkedHashSet()
                .retainAll(java.util.List.of("comment_box"));
        launch(1);
        assertEquals(View.GONE, view(R.id.linear_share_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.linear_collect_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.linear_like_layout).getVisibility());
        // With the like button left out, no like effect has run; compare the count limit of 1 in
        // likeCountsUpAndPlaysTheEffect.
        assertEquals(0, fragment.getCountLimit());
    }

    @Test
    public void likeCountsUpAndPlaysTheEffect() {
        launch(1);
        // After 500 ms of looper time the fragment has played one like effect with no tap, so the
        // count limit reads 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, fragment.getCountLimit());
        view(R.id.likeBadgeView).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        signIn("u1");
        view(R.id.likeBadgeView).performClick();
        // A signed-in tap raises the server's count from 12 to 13 and plays one more effect,
        // bringing the limit to 2.
        await(() -> likeCount().equals("13") && fragment.getCountLimit() == 2);
    }

    @Test
    public void atMostFourLikeEffectsAtOnce() {
        launch(1);
        // Six calls in a row, but only four effects are allowed at once, each adding one Timer to
        // getTimerList.
        for (int i = 0; i < 6; i++) fragment.showLikeEffects();
        assertEquals(4, fragment.getCountLimit());
        assertEquals(4, fragment.getTimerList().size());
    }

    @Test
    public void liveCommentFollowsAtBottomElseShowsHint() {
        launch(1);
        // nickname is left null, so the adapter draws this row as ": 新评论".
        MSG_Comment comment = new MSG_Comment();
        comment.content = "新评论";
        fragment.setComment(comment);
        // 300 ms of looper time lets the row land at the end (row 11). While the list sits at the
        // bottom it follows the new row and the hint stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("新评论", content(11));
        assertEquals(View.GONE, view(R.id.rlNewsTint).getVisibility());
        RecyclerView list = view(R.id.mRecyclerView);
        // Scrolling to the top turns off following. The next comment then shows the rlNewsTint
        // hint instead of scrolling, and tapping the hint hides it and turns following back on.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.getAutoScroll());
        fragment.setComment(comment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, view(R.id.rlNewsTint).getVisibility());
        view(R.id.rlNewsTint).performClick();
        assertEquals(View.GONE, view(R.id.rlNewsTint).getVisibility());
        assertTrue(fragment.getAutoScroll());
    }

    private MSG_RedPackage packet(String json) {
        // Gson.fromJson reads leniently, so these single-quoted literals with unquoted keys parse.
        // Fields left out stay 0, false or null.
        return new Gson().fromJson(json, MSG_RedPackage.class);
    }

    @Test
    public void instantPacketIsGrabbedOnceAndShowsTheAmount() {
        signIn("u1");
        launch(1);
        // Current time of 1000 s; the packets' start, advance and end times below are compared
        // with it.
        fragment.updateCurrentTime(1000);
        // Type 2 opens at once: start 900 has passed and end 2000 has not, so the packet shows
        // with no countdown.
        fragment.initRedPackage(packet("{scene_code:'rp-100',redpack_type:2,status:2,start_time:900,end_time:2000}"));
        assertEquals(View.VISIBLE, view(R.id.llRedPackage).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_timedown).getVisibility());
        view(R.id.llRedPackage).performClick();
        assertEquals("红包来了", popupText());
        ((Button) latestPopup().getContentView().findViewById(R.id.btn_red_open)).performClick();
        // The server pays 3.33 for rp-100, and openResult formats it with two decimals.
        await(() -> "恭喜获得 3.33 元".equals(popupText()));
        // After the win the packet icon switches to hebei_red_opened.
        assertEquals(R.drawable.hebei_red_opened, shownDrawable(R.id.iv_red));
        // status 3 ends the packet: it is hidden and the result popup is closed, so popupText
        // gives null.
        fragment.initRedPackage(packet("{scene_code:'rp-100',status:3,end_time:2000}"));
        assertEquals(View.GONE, view(R.id.llRedPackage).getVisibility());
        assertNull(popupText());
    }

    @Test
    public void grabbedOrEndedPackets() {
        signIn("u1");
        launch(1);
        fragment.updateCurrentTime(1000);
        // is_rob 1 marks the packet as already grabbed. The opened icon shows at once, and a tap
        // shows the stored receive_money instead of a grab button.
        fragment.initRedPackage(packet("{scene_code:'rp-100',redpack_type:2,status:2,is_rob:1,end_time:2000,moneyInfo:{receive_money:1.5}}"));
        assertEquals(R.drawable.hebei_red_opened, shownDrawable(R.id.iv_red));
        view(R.id.llRedPackage).performClick();
        assertEquals("恭喜获得 1.50 元", popupText());
        // 2001 is past end_time 2000, so a new running packet is not shown at all.
        fragment.updateCurrentTime(2001);
        fragment.initRedPackage(packet("{scene_code:'rp-200',redpack_type:2,status:2,end_time:2000}"));
        assertEquals(View.GONE, view(R.id.llRedPackage).getVisibility());
    }

    @Test
    public void packetRefusedWhenNoneIsLeft() throws Exception {
        signIn("u1");
        launch(1);
        // u2 grabs rp-200 first, synchronously through execute(), so the server has none left when
        // u1 tries. The refusal message replaces the popup text.
        SpiderCmsApi.Companion.getSpiderCmsApi(app).robRedPackage("rp-200", "u2").execute();
        fragment.updateCurrentTime(1000);
        fragment.initRedPackage(packet("{scene_code:'rp-200',redpack_type:2,status:2,end_time:2000}"));
        view(R.id.llRedPackage).performClick();
        ((Button) latestPopup().getContentView().findViewById(R.id.btn_red_open)).performClick();
        await(() -> "红包已被抢完".equals(popupText()));
    }

    @Test
    public void countdownPacketsShowFromTheirStart() {
        signIn("u1");
        launch(1);
        fragment.updateCurrentTime(1000);
        // This type 1 packet starts at 1100, still in the future at 1000, so nothing shows.
        fragment.initRedPackage(packet("{scene_code:'a',redpack_type:1,status:2,start_time:1100,end_time:2000,rule:{condition:5}}"));
        assertEquals(View.GONE, view(R.id.llRedPackage).getVisibility());
        // Type 3 shows advance_time (60 s) before its start of 1100, that is from 1040 on: hidden
        // at 1000, shown at 1050.
        String early = "{scene_code:'b',redpack_type:3,status:2,start_time:1100,advance_time:60,end_time:2000}";
        fragment.initRedPackage(packet(early));
        assertEquals(View.GONE, view(R.id.llRedPackage).getVisibility());
        fragment.updateCurrentTime(1050);
        fragment.initRedPackage(packet(early));
        assertEquals(View.VISIBLE, view(R.id.llRedPackage).getVisibility());
        // This type 1 packet started at 900, so it shows at once with a countdown of
        // rule.condition (5 s). The badge reads "00:05" and the popup says the grab opens in
        // 00:05.
        fragment.initRedPackage(packet("{scene_code:'c',redpack_type:1,status:2,start_time:900,end_time:2000,rule:{condition:5}}"));
        assertEquals(View.VISIBLE, view(R.id.llRedPackage).getVisibility());
        assertEquals("00:05", ((TextView) view(R.id.tv_timedown)).getText().toString());
        view(R.id.llRedPackage).performClick();
        assertEquals("红包 00:05 后开抢", popupText());
        // Six seconds of looper time let the 5 s countdown finish. The countdown text is hidden
        // and the packet can now be grabbed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, view(R.id.tv_timedown).getVisibility());
        view(R.id.llRedPackage).performClick();
        assertEquals("红包来了", popupText());
        fragment.updateCurrentTime(1050);
        // At 1050 this type 3 packet is inside its advance window and counts down toward its start
        // of 1100.
        fragment.initRedPackage(packet("{scene_code:'d',redpack_type:3,status:2,start_time:1100,advance_time:60,end_time:2000}"));
        assertEquals(View.VISIBLE, view(R.id.tv_timedown).getVisibility());
        // At exactly 1100 the packet opens at once, with no countdown shown.
        fragment.updateCurrentTime(1100);
        fragment.initRedPackage(packet("{scene_code:'e',redpack_type:3,status:2,start_time:1100,advance_time:60,end_time:2000}"));
        assertEquals(View.GONE, view(R.id.tv_timedown).getVisibility());
        view(R.id.llRedPackage).performClick();
        assertEquals("红包来了", popupText());
    }

    @Test
    public void leavingStopsEveryTimerAndOutlivesPendingReplies() {
        launch(1);
        fragment.showLikeEffects();
        // A page request is left in flight while the fragment is removed.
        fragment.onRefresh(view(R.id.mRefreshLayout));
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The reply still lands in the adapter after removal without a crash, as the 14 rows show.
        await(() -> fragment.getAdapter().getData().size() == 14);
        // Timer.schedule throws IllegalStateException on a cancelled Timer. These asserts
        // therefore show that removal cancelled the fragment's timer and every like-effect timer.
        assertThrows(IllegalStateException.class, () -> fragment.getTimer().schedule(new java.util.TimerTask() {
            public void run() {}
        }, 0));
        for (java.util.Timer timer : fragment.getTimerList()) {
            assertThrows(IllegalStateException.class, () -> timer.schedule(new java.util.TimerTask() {
                public void run() {}
            }, 0));
        }
    }
}
