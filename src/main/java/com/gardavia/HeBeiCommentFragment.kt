/*
 * Shows a live-room comment panel: a list of comments that starts with a notice entry,
 * pull-to-refresh paging through comment history, a bottom bar with comment box, share, collect
 * and like controls, and a red-packet entry driven by pushed messages. onCreateView reads the
 * arguments; onViewCreated builds the list, reorders the bottom bar, starts a one-second clock and
 * requests the first comment page and the article detail. The detail reply, whether it succeeds or
 * fails, leads to initBottomView, which wires the bar. Public methods such as setComment,
 * initRedPackage, updateCurrentTime, disCommont and setCommentFalg apply live updates to the
 * views. The shared fields currentTime, autoScroll, page and lastRed carry state between these
 * paths, and onDestroyView cancels every timer.
 */
package com.gardavia

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.gardavia.adapter.HeBeiCommentAdapter
import com.gardavia.socket.mod.MSG_Comment
import com.gardavia.socket.mod.MSG_RedPackage
import com.gardavia.view.RedPackage
import com.kaisengao.likeview.like.KsgLikeView
import com.mediacloud.app.assembly.util.Utility
import com.mediacloud.app.assembly.util.otherLoad
import com.mediacloud.app.assembly.views.LikeBadgeView
import com.mediacloud.app.model.interfaces.DataInvokeCallBack
import com.mediacloud.app.model.news.ArticleItem
import com.mediacloud.app.model.news.ArticleItemReciver
import com.mediacloud.app.newsmodule.R
import com.mediacloud.app.newsmodule.addnewslike.LikeRefreshUtils
import com.mediacloud.app.newsmodule.addnewslike.p.NewsLikePresenter
import com.mediacloud.app.newsmodule.fragment.baoliao.api.SpiderCmsApi
import com.mediacloud.app.newsmodule.utils.CollectionController
import com.mediacloud.app.newsmodule.utils.LoginUtils
import com.mediacloud.app.newsmodule.utils.NewsDetailInvoker
import com.mediacloud.app.newsmodule.utils.share.ShareWrap
import com.mediacloud.app.newsmodule.view.CommentPopupWindow
import com.mediacloud.app.quanzi.model.BaseDataListBean
import com.mediacloud.app.reslib.config.NewsDetailStyleConfig
import com.mediacloud.app.reslib.enums.AppFactoryGlobalConfig
import com.mediacloud.app.user.model.UserInfo
import com.mediacloud.datacollect.collect.DataCollectRequestButtonClickExpansion
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers itself as the refresh layout's listener, so a pull triggers onRefresh and loads the
 * next history page, and as the comment popup's publish listener.
 */
class HeBeiCommentFragment : Fragment(), CommentPopupWindow.OnCommentPublishListener,
    OnRefreshListener {
    /**
     * Found in onViewCreated before orderView runs, so it stays null until then; orderView fills
     * it with the reordered controls.
     */
    var bottomLayout: LinearLayout? = null
    /**
     * History page number, starting at 1. onRefresh increments it before requesting, and every
     * failed or rejected reply decrements it. For example, if page 2 fails, page goes back to 1
     * and the next pull asks for 2 again.
     */
    var page = 1
    /**
     * Holds each running like-burst timer so onDestroyView can cancel them; a burst removes its
     * own timer once it finishes.
     */
    val timerList: MutableList<Timer> = mutableListOf()
    val redPackage = RedPackage()
    /**
     * scene_code of the red packet whose countdown and click handler are currently set up;
     * setTimerDown resets it to null while that packet's start time is still ahead.
     */
    var lastRed: String? = null
    var articleID: String? = null//文章ID
    var catalogID: Int? = null
    /**
     * Bundle.getInt returns 0 for a missing key, so a bundle without "CommentFlag" yields 0, which
     * initBottomView treats as everyone muted; the value is null only when there are no arguments.
     */
    var commentFlag: Int? = null
    /**
     * True while the list cannot scroll further down. The scroll listener updates it, setComment
     * reads it, and scrollToBottomListener sets it back to true.
     */
    var autoScroll = true
    /**
     * Makes the like burst in setUserVisibleHint run only on the first time the page becomes
     * visible.
     */
    var firstShow = true
    /**
     * Set in onViewCreated. initBottomView dereferences it with !!, so it must be set before the
     * detail reply arrives.
     */
    var serverAppConfigInfo: NewsDetailStyleConfig? = null
    var newsDetailInvoker: NewsDetailInvoker? = null

    // 文章信息
    var articleItem: ArticleItem? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // articleID may stay null; getCommentList then omits relaId, and getNewsDetail keeps the
        // placeholder item's default id.
        articleID = arguments?.getString("ARTICLE_ID")
        catalogID = arguments?.getInt("catalogID")
        commentFlag = arguments?.getInt("CommentFlag")

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.hebei_microlive_im_comment_fragment, container, false)
    }


    /**
     * Fires when a pager changes visibility. requireView() needs the view to exist when the first
     * visible hint arrives.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && firstShow) {
            firstShow = false
            // The 500 ms delay and the visibility check give initBottomView, which can hide the
            // like layout based on config, a chance to run before the burst starts.
            requireView().findViewById<LikeBadgeView>(R.id.likeBadgeView).postDelayed({

                //点赞条可见才能点赞
                if (view?.findViewById<LinearLayout>(R.id.linear_like_layout)?.visibility == View.VISIBLE) {
                    showLikeEffects()
                }

            }, 500)
        }

        Log.e("setUserVisibleHint", isVisibleToUser.toString())
    }

    /**
     * Shared by the tint button in onViewCreated and in setComment. On click it removes itself and
     * hides the button, so the button only returns when setComment shows it again.
     */
    private val scrollToBottomListener = View.OnClickListener {
        requireView().findViewById<ImageView>(R.id.rlNewsTint).setOnClickListener(null)
        requireView().findViewById<ImageView>(R.id.rlNewsTint).visibility = View.GONE
        autoScroll = true
        // Scrolls toward the end of the list, using the current item count as the target.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
            .smoothScrollToPosition(adapter?.data?.size ?: 0)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be assigned before orderView runs below, because orderView adds views to this
        // layout.
        bottomLayout = view.findViewById<LinearLayout>(R.id.linear_news_bottom_back_bar)
        requireView().findViewById<ImageView>(R.id.rlNewsTint).setOnClickListener(
            scrollToBottomListener
        )
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false only at the bottom. For example, once the user
                // scrolls up to read, it returns true and autoScroll becomes false, so new
                // comments stop pulling the list down.
                if (requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
                        .canScrollVertically(1)
                ) {
                    Log.e("X_onScrolled", "false")
                    autoScroll = false
                } else {
                    autoScroll = true
                    Log.e("X_onScrolled", "true")
                }
            }
        })

        // Loaded before getNewsDetail starts, so initBottomView and the icon loaders can read it.
        serverAppConfigInfo =
            AppFactoryGlobalConfig.getAppServerConfigInfo(requireContext()).newsDetailConfig

        // These seven images are the pool the floating like animation draws from each time
        // showLikeEffects calls addFavor.
        requireView().findViewById<KsgLikeView>(R.id.live_view).addLikeImages(
            R.drawable.like1,
            R.drawable.like2,
            R.drawable.like3,
            R.drawable.like4,
            R.drawable.like5,
            R.drawable.like6,
            R.drawable.like7,
        );
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.mRecyclerView);
        recyclerView.layoutManager = LinearLayoutManager(requireContext());


        // The notice entry is added before any history arrives, so it is always the first item
        // added to the data list.
        adapter = HeBeiCommentAdapter(requireContext());
        val tip = MSG_Comment();
        val liveNotice = arguments?.getString("LiveNotice");

        // A non-empty LiveNotice argument replaces the built-in notice text; a null or empty one
        // falls back to it.
        if (liveNotice != null && liveNotice.length > 0) {
            tip.content = liveNotice;
        } else {
            tip.content =
                "欢迎来到直播间，直播间提倡健康的直播环境，对直播内容24小时巡查，任何传播违法、违规、低俗等不良信息时即将被封号。";
        }

        tip.isTip = true;
        adapter?.data?.add(tip);
        recyclerView.adapter = adapter;

        // The new-comment button icon is tinted with the app's main colour from the server config.
        requireView().findViewById<ImageView>(R.id.rlNewsTint)
            .setImageDrawable(
                Utility.tintDrawable(
                    AppFactoryGlobalConfig.getAppServerConfigInfo(requireContext()).mainColor,
                    ContextCompat.getDrawable(requireContext(), R.drawable.live_has_new_commont)
                )
            )
        requireView().findViewById<ImageView>(R.id.rlNewsTint).setBackgroundColor(Color.WHITE);
        requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
            .setOnRefreshListener(this);

        // orderView needs the views found above. getCommentList loads page 1. getNewsDetail leads
        // to initBottomView.
        orderView();
        getCommentList();
        getNewsDetail();

        // Location and widths are known only after the first layout, so the centring waits for it.
        view.post {
            val likeBadge = view.findViewById<LikeBadgeView>(R.id.likeBadgeView);
            val location = IntArray(2);
            likeBadge.getLocationOnScreen(location);

            var x = location[0];

            val likeView = view.findViewById<KsgLikeView>(R.id.live_view);
            Log.e(
                "likeViewMargin",
                "x:" + x + "   c:" + (x + (likeBadge.width / 2)) + "  like C:" + (likeView.width / 2) + "  like marginStart" + ((x + (likeBadge.width / 2)) - (likeView.width / 2))
            );
            var likeViewParams = likeView.layoutParams as ViewGroup.MarginLayoutParams;
            // Centres the like animation over the badge. For example, with the badge at x=300 and
            // 80 px wide, its centre is 340; with the like view 120 px wide, marginStart becomes
            // 340-60 = 280.
            likeViewParams.marginStart = (x + (likeBadge.width / 2)) - (likeView.width / 2)
            likeView.requestLayout();
        }

        // Advances currentTime by one second per tick on the timer thread. The lock on the
        // fragment is the same one updateCurrentTime uses, so a tick and a replacement never
        // interleave.
        timer = Timer();
        timer?.schedule(object : TimerTask() {
            override fun run() {
                synchronized(this@HeBeiCommentFragment) { currentTime += 1 }
            }
        }, 0, 1000) //毫秒为单位，立即开始，之后每1秒执行一次
    }

    /**
     * Clock in seconds since the epoch. It starts from the device clock, is advanced by the timer,
     * and can be replaced by updateCurrentTime. initRedPackage and setTimerDown compare it with
     * the message's start_time and end_time, which are in the same unit.
     */
    @Volatile
    var currentTime = System.currentTimeMillis() / 1000
    var timer: Timer? = null;

    /**
     * Replaces the clock value; later ticks continue counting from the new value.
     */
    fun updateCurrentTime(current: Long) {
        synchronized(this) { currentTime = current }
    }

    /**
     * Chooses the red-packet display from the message. If end_time has passed, the entry is
     * hidden. Status 2 with isRob()==1 shows the opened image and the result on click. Otherwise
     * status 2 branches on redpack_type 1, 2 or 3. Status 3 hides the entry and stops the popup
     * and the countdown. Any other status changes nothing.
     */
    fun initRedPackage(msg: MSG_RedPackage) {

        // For example, with currentTime 1000 and end_time 990, the entry is hidden and no other
        // branch runs.
        if (currentTime > msg.end_time) {
            view?.findViewById<LinearLayout>(R.id.llRedPackage)?.visibility = View.GONE
            return
        }
        if (msg.status == 2 || msg.status == 3) {
            if (msg.status == 2) {
                if (msg.isRob() == 1) {
                    view?.findViewById<LinearLayout>(R.id.llRedPackage)?.visibility =
                        View.VISIBLE
                    view?.findViewById<TextView>(R.id.tv_timedown)?.visibility = View.GONE
                    view?.findViewById<ImageView>(R.id.iv_red)
                        ?.setImageResource(R.drawable.hebei_red_opened)

                    view?.findViewById<LinearLayout>(R.id.llRedPackage)
                        ?.setOnClickListener {
                            if (!UserInfo.isLogin(requireContext())) {
                                LoginUtils.invokeLogin(requireContext())
                                return@setOnClickListener
                            }
                            // The result popup opens only when the message carries money info;
                            // without it the click does nothing.
                            if (msg.getMoneyInfo() != null) {
                                redPackage.openResult(
                                    requireContext(),
                                    requireView().findViewById(R.id.mRefreshLayout),
                                    msg.moneyInfo.receive_money
                                )
                            }
                        }
                } else {
                    view?.findViewById<ImageView>(R.id.iv_red)
                        ?.setImageResource(R.drawable.hebei_redpackge)
                    // A scene_code is set up only once it is shown; repeated status-2 messages for it
                    // would otherwise rebuild the countdown and click handler.
                    if (this.lastRed.equals(msg.scene_code)) {
                        return
                    }
                    lastRed = msg.scene_code
                    when (msg.redpack_type) {
                        // Type 1 counts down rule.condition seconds from start_time. For example,
                        // condition 30 gives 30000 ms, shown once currentTime reaches start_time.
                        // A null rule sets up nothing, but lastRed is already set.
                        1 ->
                            msg.rule?.let {
                                setTimerDown(it.condition.toLong() * 1000, msg.start_time, msg)
                            }
                        // Type 3 counts down to start_time and appears advance_time seconds early.
                        // For example, with start_time 1060, currentTime 1000 and advance_time
                        // 120, total is 60000 ms and the show point is 940, so the entry shows at
                        // once.
                        3 ->
                            setTimerDown(
                                (msg.start_time - currentTime) * 1000,
                                msg.start_time - msg.advance_time,
                                msg
                            )
                        // Type 2 shows immediately with no countdown and opens with a remaining
                        // time of 0.
                        2 -> {
                            view?.findViewById<LinearLayout>(R.id.llRedPackage)?.visibility =
                                View.VISIBLE
                            view?.findViewById<TextView>(R.id.tv_timedown)?.visibility =
                                View.GONE
                            view?.findViewById<LinearLayout>(R.id.llRedPackage)
                                ?.setOnClickListener {
                                    if (!UserInfo.isLogin(requireContext())) {
                                        LoginUtils.invokeLogin(requireContext())
                                        return@setOnClickListener
                                    }
                                    redPackage.openRed(
                                        requireContext(),
                                        requireView().findViewById(R.id.mRefreshLayout),
                                        0,
                                        msg
                                    )
                                }
                        }
                    }

                }
                // Replaced on every status-2 message. When RedPackage reports a grab, the icon
                // switches to the opened image and the click shows the result for that amount.
                redPackage.updateImage = object : RedPackage.onRobListener {
                    override fun updateRobImage(money: Double) {
                        view?.findViewById<ImageView>(R.id.iv_red)
                            ?.setImageResource(R.drawable.hebei_red_opened)
                        view?.findViewById<LinearLayout>(R.id.llRedPackage)
                            ?.setOnClickListener {
                                redPackage.openResult(
                                    requireContext(),
                                    requireView().findViewById(R.id.mRefreshLayout),
                                    money
                                )
                            }
                    }

                }
            }

            // Status 3 also closes any open red-packet popup and stops the countdown.
            if (msg.status == 3) {
                view?.findViewById<LinearLayout>(R.id.llRedPackage)?.visibility = View.GONE
                redPackage.closePopWindow()
                // Any exception from cancelling is caught and dropped, so this path always
                // completes.
                try {
                    redPackage.countDownTimer?.cancel()
                } catch (e: Exception) {
                }

            }

        }

    }

    /**
     * total is in milliseconds. The entry stays hidden until currentTime reaches startTime, but
     * the text and click handler are still set, and lastRed is cleared so a later message for the
     * same scene_code can show it.
     */
    private fun setTimerDown(total: Long, startTime: Long, msg: MSG_RedPackage) {
        var time = total

        if (currentTime >= startTime) {

            view?.findViewById<LinearLayout>(R.id.llRedPackage)?.visibility = View.VISIBLE

            // A type-3 packet whose start time has already passed needs no countdown, so time is 0
            // and openRed receives 0.
            if (msg.redpack_type == 3 && currentTime >= msg.start_time) {
                view?.findViewById<TextView>(R.id.tv_timedown)?.visibility = View.GONE
                time = 0;
            } else {
                if (msg.redpack_type == 3) {
                    // Recomputes the milliseconds left until start_time from the current clock.
                    time = (msg.start_time - currentTime) * 1000
                }
                view?.findViewById<TextView>(R.id.tv_timedown)?.visibility = View.VISIBLE
                // Starts the RedPackage countdown; its ticks reach the text through
                // updateTimeListener below.
                redPackage.downTime(time)
            }
        } else {
            lastRed = null
        }
        // Formats a duration as minutes and seconds in UTC, so no zone offset is added. For
        // example, total 90000 shows "01:30". Durations of an hour or more wrap, because only
        // minutes and seconds are shown.
        var sdf = SimpleDateFormat("mm:ss");
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        view?.findViewById<TextView>(R.id.tv_timedown)?.text = sdf.format(Date(total))
        // Replaced on each call. finishDown sets the captured local variable time to 0, so a click
        // after the countdown ends passes 0 to openRed.
        redPackage.updateTimeListener = object : RedPackage.OnTimeDownListener {
            override fun updateTime(time: String?) {
                view?.findViewById<TextView>(R.id.tv_timedown)?.text = time
            }

            override fun finishDown() {
                view?.findViewById<TextView>(R.id.tv_timedown)?.visibility = View.GONE
                time = 0;
            }

        }

        // The click reads time when it runs, so it passes the value after any finishDown reset
        // rather than the value when the handler was set.
        view?.findViewById<LinearLayout>(R.id.llRedPackage)?.setOnClickListener {
            if (!UserInfo.isLogin(requireContext())) {
                LoginUtils.invokeLogin(requireContext())
                return@setOnClickListener
            }
            redPackage.openRed(
                requireContext(),
                requireView().findViewById(R.id.mRefreshLayout),
                time,
                msg
            )
        }
    }

    private fun getCommentList() {
        // The JSON body sends pageNumber as a number and pageSize as the string "10". relaId is
        // present only when articleID is non-null.
        val datas = HashMap<String, Any?>()
        if (articleID != null) {
            datas["relaId"] = articleID!!
        };
        datas["pageNumber"] = page;
        datas["pageSize"] = "10";


        val requestBody = RequestBody.create(
            MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(
                datas
            )
        );
        // The tenant id from resources is passed with each comment-list request.
        SpiderCmsApi.getSpiderCmsApi(
            requireContext()
        ).getCommentList(
            requestBody,
            requireContext().getResources().getString(R.string.tenantid)
        )
            .enqueue(object : Callback<BaseDataListBean<MSG_Comment>> {
                override fun onResponse(
                    call: Call<BaseDataListBean<MSG_Comment>>,
                    response: Response<BaseDataListBean<MSG_Comment>>
                ) {
                    // Every reply re-enables pull and stops the spinner, undoing the disable done
                    // in onRefresh.
                    view?.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
                        ?.setEnableRefresh(true)
                    view?.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
                        ?.finishRefresh();
                    val body = response.body();

                    if (body != null) {
                        if (body.state == 200) {
                            val pageData = body.data

                            val list = pageData.pageRecords

                            // Further pulls are allowed only while the server reports another
                            // page.
                            view?.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
                                ?.setEnableRefresh(pageData.isHasNextPage)
                            // Gives the adapter the page number together with the records, then
                            // scrolls to the end of the list.
                            adapter?.setHistory(page, list);
                            view?.findViewById<RecyclerView>(R.id.mRecyclerView)
                                ?.smoothScrollToPosition(adapter?.data?.size ?: 0)
                        } else {
                            view?.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
                                ?.setEnableRefresh(true)
                            view?.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
                                ?.finishRefresh();
                            // A reply with a non-200 state rolls the page back, so the same page
                            // is requested next time.
                            page--;
                        }
                    } else {
                        // A reply with no body is also treated as a failure and rolls the page
                        // back.
                        page--;
                    }
                }

                override fun onFailure(call: Call<BaseDataListBean<MSG_Comment>>, t: Throwable) {
                    view?.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
                        ?.setEnableRefresh(true)
                    view?.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
                        ?.finishRefresh();
                    // A network failure rolls the page back in the same way.
                    page--;
                }
            })
    }

    var adapter: HeBeiCommentAdapter? = null
    /**
     * Hides the comment-button layout, empties the bar, then re-adds the comment box, share,
     * collect and like views in that fixed order. The comment button is looked up but never
     * re-added.
     */
    fun orderView() {

        requireView().findViewById<LinearLayout>(R.id.linear_comment_layout).visibility = View.GONE
        val layoutsMap = prepareOriginalViewMap();

        bottomLayout?.removeAllViews();

        bottomLayout?.addView(layoutsMap["comment_box"]);

        bottomLayout?.addView(layoutsMap["share_button"]);

        bottomLayout?.addView(layoutsMap["collection_button"]);

        bottomLayout?.addView(layoutsMap["good_button"]);
    }


    /**
     * The keys match the names the server config uses in linkedHashSet ("share_button",
     * "collection_button", "good_button"), which initBottomView checks.
     */
    fun prepareOriginalViewMap(): HashMap<String, View> {
        val map = HashMap<String, View>();
        map["collection_button"] =
            requireView().findViewById<View>(R.id.linear_collect_layout);
        map["share_button"] =
            requireView().findViewById<View>(R.id.linear_share_layout);
        map["good_button"] =
            requireView().findViewById<View>(R.id.linear_like_layout)

        map["comment_button"] =
            requireView().findViewById<View>(R.id.linear_comment_layout);

        map["comment_box"] =
            requireView().findViewById<View>(R.id.tv_letme_say);

        return map;
    }

    /**
     * Runs after the detail request returns, on success or fault. Share, collect and like are each
     * shown only if their name is in the config set. serverAppConfigInfo must be non-null here.
     */
    fun initBottomView() {
        val shareWrap = ShareWrap(requireContext(), false, false);

        //分享按钮

        var bShowShare =
            serverAppConfigInfo!!.linkedHashSet.contains("share_button")
        if (bShowShare) {
            requireView().findViewById<LinearLayout>(R.id.linear_share_layout).visibility =
                View.VISIBLE;
        } else {
            requireView().findViewById<LinearLayout>(R.id.linear_share_layout).visibility =
                View.GONE;
        }
        showShareStatus();
        // Opens the share panel anchored to the comment list.
        requireView().findViewById<ImageView>(R.id.image_bottom_share).setOnClickListener {

            shareWrap.show(requireView().findViewById(R.id.mRecyclerView));

        }

        //收藏按钮
        var collectShow =
            serverAppConfigInfo?.linkedHashSet?.contains("collection_button");

        if (collectShow!!) {
            requireView().findViewById<LinearLayout>(R.id.linear_collect_layout).visibility =
                View.VISIBLE;
        } else {
            requireView().findViewById<LinearLayout>(R.id.linear_collect_layout).visibility =
                View.GONE;
        }
        //收藏控制器
        val collectionController = CollectionController(
            requireContext(),
            null,
            articleItem,
            object : CollectionController.CollectStatusListener {
                override fun onCollectionStatus(isCollected: Boolean) {
                    view?.findViewById<ImageView>(R.id.image_bottom_collect)?.isEnabled = true
                    if (view != null) showCollectionBtnStatus(isCollected)
                }

                override fun onCollectionOk(isCollected: Boolean, msg: String?) {
                    if (view != null) showCollectionBtnStatus(isCollected)
                }

                override fun onCollectionErr(msg: String?) {

                }

            }
        )
        // Asks for the current collected state; the answer arrives in onCollectionStatus.
        collectionController.checkCollection()

        requireView().findViewById<ImageView>(R.id.image_bottom_collect).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.image_bottom_collect).isEnabled = true
            collectionController.collection()
        }

        val goodShow = serverAppConfigInfo?.linkedHashSet?.contains("good_button")
        if (goodShow!!) {
            requireView().findViewById<LinearLayout>(R.id.linear_like_layout).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.linear_like_layout).visibility = View.GONE
        }


        val likeBadge = requireView().findViewById<LikeBadgeView>(R.id.likeBadgeView)
        likeBadge.showBadgeText(true)

        // The presenter starts from the article's isSupport flag when an item is present.
        // initLikes is given a callback that plays the like burst.
        val presenter = NewsLikePresenter(likeBadge.context, likeBadge)

        if (articleItem != null) {
            presenter.setIsSupport(articleItem!!.isSupport)
        }


        NewsLikePresenter.initLikes(
            presenter.addLikeDataInvoke,
            likeBadge, likeBadge.getBadgeTextView(),
            articleItem, likeBadge.context, 1, true
        ) { likesMethod ->
            showLikeEffects();
        };

        likeBadge.isEnabled = true;

        likeBadge.setArticleItem(articleItem);
        likeBadge.setLikeNum(articleItem);
        // When logged in, records a like (1) or unlike (-1) with the user's nickname and id;
        // otherwise opens login.
        likeBadge.setmButtonClickLike { isLike, contId, contName ->
            if (UserInfo.isLogin(requireContext())) {
                val info = UserInfo.getUserInfo(requireContext())
                DataCollectRequestButtonClickExpansion.operateLike(
                    activity?.javaClass!!.name,
                    if (isLike) 1 else -1,
                    contId,
                    contName,
                    info.nickname,
                    info.userid
                )
            } else {
                LoginUtils.invokeLogin(requireContext())
            }
        }

        //评论对话框
        val popupWindow: CommentPopupWindow = CommentPopupWindow(requireActivity());
        // Records each comment through the data-collect hook, with the article's catalog id and id
        // as strings.
        popupWindow.setOnCommentListener { content, contId, contName ->
            val info = UserInfo.getUserInfo(requireContext())
            DataCollectRequestButtonClickExpansion.operateComment(
                activity?.javaClass!!.name,
                1,
                articleItem?.catalogId.toString(),
                articleItem?.id.toString(),
                content,
                info.nickname,
                contId,
                info.userid,
                contName
            )
        };
        popupWindow.onCommentPublishListener = this;
        // commentFlag null or non-zero enables the box. 0 disables it, shows the muted text and
        // removes its icons.
        if (commentFlag == null || commentFlag != 0) {
            requireView().findViewById<TextView>(R.id.tv_letme_say).isEnabled = true;
        } else {
            requireView().findViewById<TextView>(R.id.tv_letme_say).isEnabled = false;
            requireView().findViewById<TextView>(R.id.tv_letme_say).text = "全员禁言中...";
            requireView().findViewById<TextView>(R.id.tv_letme_say)
                .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // Opening the comment popup requires login; the popup is given the current articleItem
        // each time it opens.
        requireView().findViewById<TextView>(R.id.tv_letme_say).setOnClickListener(View.OnClickListener { //在底部评论条，点击此处即可打开评论框
            if (UserInfo.isLogin(requireContext())) {

                popupWindow.articleItem = articleItem
                popupWindow.show(requireView().findViewById(R.id.mRecyclerView));
            } else {
                LoginUtils.invokeLogin(requireContext());
            }
        });

        // articleID is turned into a Long, with 0 when it is null. A non-numeric id throws during
        // that conversion, and the exception is caught and printed here.
        try {
            LikeRefreshUtils.getLikeStatus2(
                requireContext(), articleID?.toLong() ?: 0L,
                presenter, 1, requireView().findViewById<View>(R.id.likeBadgeView)
            );
        } catch (e: Exception) {
            e.printStackTrace();

        }

    }

    /**
     * 点赞效果
     */
    var countLimit = 0;
    fun showLikeEffects() {
        if (countLimit > 3) {
            return;
        }
        countLimit++;
        // Each burst is its own Timer firing every 400 ms. Each tick adds one floating like on the
        // UI thread, and the tick after 4 s have passed cancels the timer and frees its slot, so a
        // burst adds about eleven or twelve likes.
        var likeTimer = Timer();
        timerList.add(likeTimer);
        var startTime = System.currentTimeMillis();

        likeTimer.schedule(object : TimerTask() {
            override fun run() {
                val activity = activity
                // No like is added while the fragment is not attached to an activity.
                if (activity != null) {
                    activity.runOnUiThread(Runnable {
                        // Skips the tick if the activity was destroyed between posting and
                        // running.
                        if (activity.isDestroyed) {
                            return@Runnable
                        }
                        view?.findViewById<KsgLikeView>(R.id.live_view)
                            ?.addFavor();

                        if (System.currentTimeMillis() - startTime > 4 * 1000) {

                            likeTimer.cancel();
                            timerList.remove(likeTimer);
                            countLimit--;
                        }
                    })
                }
            }
        }, 0, 400);
    }

    /**
     * Appends one comment and announces only that insertion at the last index, so existing rows
     * are not rebound.
     */
    fun freshView(comment: MSG_Comment) {
        adapter?.data?.add(comment)
        adapter?.data?.let { adapter!!.notifyItemInserted(it.size - 1) }

    }

    /**
     * forbidden == 1 mutes this user's comment box with a message; any other value restores the
     * prompt. It uses requireView, so the view must exist when it is called.
     */
    fun disCommont(forbidden: Int) {
        if (forbidden == 1) {
            view?.findViewById<TextView>(R.id.tv_letme_say)?.text = "禁言中..."
            requireView().findViewById<TextView>(R.id.tv_letme_say)?.isEnabled = false;
        } else {
            requireView().findViewById<TextView>(R.id.tv_letme_say)?.text = "评论一下"
            requireView().findViewById<TextView>(R.id.tv_letme_say)?.isEnabled = true;
        }
    }

    /**
     * 0 mutes everyone; any other value restores the prompt. It uses view?, so it does nothing
     * when the view is gone.
     */
    fun setCommentFalg(flag: Int) {

        if (flag == 0) {
            view?.findViewById<TextView>(R.id.tv_letme_say)?.text = "全员禁言中..."
            view?.findViewById<TextView>(R.id.tv_letme_say)?.isEnabled = false;
        } else {
            view?.findViewById<TextView>(R.id.tv_letme_say)?.text = "评论一下"
            view?.findViewById<TextView>(R.id.tv_letme_say)?.isEnabled = true;
        }
    }

    fun setComment(comment: MSG_Comment) {
        // Read before the insertion, so the choice reflects where the list was when the comment
        // arrived, not what the new row's layout does to the scroll state.
        val wasAtBottom = autoScroll

        freshView(comment)
        // The 200 ms delay lets the new row lay out first. A list that was at the bottom scrolls
        // to the end; otherwise the new-comment button appears, and tapping it jumps to the end.
        requireView().findViewById<ImageView>(R.id.rlNewsTint)
            .postDelayed(
                {

                    if (wasAtBottom) {
                        view?.findViewById<RecyclerView>(R.id.mRecyclerView)
                            ?.smoothScrollToPosition(adapter?.data?.size ?: 0)
                    } else {
                        view?.findViewById<ImageView>(R.id.rlNewsTint)?.visibility =
                            View.VISIBLE
                        view?.findViewById<ImageView>(R.id.rlNewsTint)?.setOnClickListener(
                            scrollToBottomListener
                        )
                    }
                }, 200
            );

    }

    /**
     * Pulling loads the next history page. Pull stays disabled until the reply re-enables it, so a
     * second pull cannot request the same page again.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        page++;
        requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setEnableRefresh(false);
        getCommentList();
    }


    /**
     * Cancels the clock, the red-packet countdown and every like timer so none of them runs after
     * the views are gone; their like slots are given back for a later view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        try {
            timer?.cancel()
        } catch (e: Exception) {}
        try {
            redPackage.countDownTimer?.cancel()
        } catch (e: Exception) {}

        for (likeTimer in timerList) {
            try {
                likeTimer.cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        countLimit = 0
    }


    override fun onComment(content: String?) {
    }

    /**
     * 获取详情页信息
     */
    private fun getNewsDetail() {
        newsDetailInvoker = NewsDetailInvoker(object : DataInvokeCallBack<ArticleItemReciver?> {
            override fun success(data: ArticleItemReciver?) {
                if (null != data) {
                    if (data.state) {
                        articleItem = data.articleItem
                        if (view != null) initBottomView()
                    }
                }
            }

            override fun fault(data: Any?) {
                if (view != null) initBottomView()
            }
        })
        val info = UserInfo.getUserInfo(requireContext())
        if (articleItem == null) {
            articleItem = ArticleItem()
            articleID?.let { articleItem!!.id = it.toLong() }
            catalogID?.let { articleItem!!.catalogId = it }
        }

        // Logged-in users get the lookup that includes their user id; the two calls take their
        // arguments in different orders.
        if (info.isLogin()) {
            newsDetailInvoker!!.getArticleByIdWithUid(
                "" + articleItem!!.id, "",
                info.userid
            )
        } else {
            newsDetailInvoker!!.getArticleById("" + articleItem!!.id, info.userid, "")
        }

    }

    /**
     * Shows the default collected or not-collected icon when the config has no URL for that state;
     * otherwise it loads the configured icon with the default as placeholder. Each listener
     * returns false, so Glide still runs its own target handling after the view update.
     */
    private fun showCollectionBtnStatus(isCollected: Boolean) {
        if (isCollected) {
            val defaultDrawable = ContextCompat.getDrawable(
                requireContext(), R.drawable.common_collected
            )
            if (TextUtils.isEmpty(serverAppConfigInfo?.showIcon?.collection_button_on_icon)
            ) {
                requireView().findViewById<ImageView>(R.id.image_bottom_collect)
                    .setImageDrawable(
                        defaultDrawable
                    )
            } else {
                otherLoad(requireContext(), serverAppConfigInfo?.showIcon?.collection_button_on_icon, defaultDrawable,
                    object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Drawable?>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // A failed load falls back to the built-in collected icon.
                            view?.findViewById<ImageView>(R.id.image_bottom_collect)
                                ?.setImageResource(R.drawable.common_collected)
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable?>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            view?.findViewById<ImageView>(R.id.image_bottom_collect)
                                ?.setImageDrawable(
                                    resource
                                )
                            return false
                        }


                    })
            }
        } else {
            val defaultDrawable = ContextCompat.getDrawable(
                requireContext(), R.drawable.common_un_collect
            )

            if (TextUtils.isEmpty(serverAppConfigInfo?.showIcon?.collection_button_un_icon)
            ) {
                requireView().findViewById<ImageView>(R.id.image_bottom_collect)
                    .setImageDrawable(
                        defaultDrawable
                    )
            } else {
                otherLoad(requireContext(), serverAppConfigInfo?.showIcon?.collection_button_un_icon, defaultDrawable,
                    object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Drawable?>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // A failed load falls back to the built-in not-collected icon.
                            view?.findViewById<ImageView>(R.id.image_bottom_collect)
                                ?.setImageResource(R.drawable.common_un_collect)
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable?>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            view?.findViewById<ImageView>(R.id.image_bottom_collect)
                                ?.setImageDrawable(
                                    resource
                                )
                            return false
                        }

                    })
            }
        }
    }

    /**
     * Same pattern for the share icon, using share_button_un_icon. On a failed load it reuses the
     * default drawable object rather than a resource id.
     */
    fun showShareStatus() {
        val defaultDrawable = ContextCompat.getDrawable(
            requireContext(), R.drawable.common_share
        )
        if (TextUtils.isEmpty(
                serverAppConfigInfo
                    ?.showIcon?.share_button_un_icon
            )
        ) {
            requireView().findViewById<ImageView>(R.id.image_bottom_share)
                .setImageDrawable(
                    defaultDrawable
                )
        } else {
            otherLoad(requireContext(), serverAppConfigInfo?.showIcon?.share_button_un_icon, defaultDrawable,
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable?>,
                        isFirstResource: Boolean
                    ): Boolean {
                        view?.findViewById<ImageView>(R.id.image_bottom_share)
                            ?.setImageDrawable(
                                defaultDrawable
                            )
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable?>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        view?.findViewById<ImageView>(R.id.image_bottom_share)
                            ?.setImageDrawable(
                                resource
                            )
                        return false
                    }
                })
        }
    }

}
