/*
 * Bridges a Unity game and the Noah SDK. Unity-side code calls the public methods, many of which
 * forward straight to static Noah calls, while calls that touch the UI or connect are posted to
 * the activity's handler. The SDK reports back through the Noah.Application callbacks. Each
 * non-empty callback packs its arguments into a JSON string and passes it to
 * UnityPlayer.UnitySendMessage, aimed at a method of the same capitalized name on the object named
 * by noahObjectName. Banner and reward views arrive in onBannerView and onRewardView and are
 * placed at offsets stored earlier by getBannerView and getRewardView. Those views are added to
 * the overlay layouts that initialize creates, so initialize must have run first.
 */
package jp.co.calvotor.noah.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.util.List;

import jp.noahapps.sdk.Noah;

import org.json.JSONException;
import org.json.JSONObject;

public class NoahUnityActivity extends UnityPlayerActivity implements Noah.Application
  {
    private final static String logtag = "NoahUnityActivity";
    /**
     * Name of the Unity GameObject that every UnitySendMessage call in this class targets; the
     * method name and JSON payload are the other two arguments.
     */
    private final static String noahObjectName = "Noah";
    /**
     * Set by the constructor, so it holds the most recently constructed instance of this activity.
     */
    static protected NoahUnityActivity instance = null;
    /**
     * Overlay layouts created inside the runnable posted by initialize; being static, they are
     * shared by all instances and stay null until that runnable has run.
     */
    private static LinearLayout bannerLayout;
    /**
     * Banner offsets in pixels, stored by getBannerView(int,int,int) and read when onBannerView
     * later delivers the view; both default to 0.
     */
    private static int bannerX = 0;
    private static int bannerY = 0;
    /**
     * Reward offsets, stored by getRewardView(int,int) and read by onRewardView in the same way as
     * the banner offsets.
     */
    private static int rewardX = 0;
    private static int rewardY = 0;
    private static FrameLayout rewardLayout;
    /**
     * A Handler built with no arguments binds to the looper of the constructing thread, and posted
     * runnables run there in the order they were posted.
     */
    private Handler handler = new Handler();
    private Context context = this;

    protected NoahUnityActivity()
    {
      instance = this;
    }

    @Override
    public void on15minutes(){}

    /**
     * Sends {"result": result} to OnConnect. If building the JSON throws, it retries with result
     * set to 901 and logs the first exception after the retry. If the retry also throws, that is
     * only logged and Unity receives nothing.
     */
    @Override
    public void onConnect(int result){
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);

            UnityPlayer.UnitySendMessage(noahObjectName, "OnConnect", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnConnect", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onConnect fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onConnect JSONException:" + e.toString());
        }
    }
    @Override
    public void onDelete(int result){
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);

            UnityPlayer.UnitySendMessage(noahObjectName, "OnDelete", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnDelete", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onDelete fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onDelete JSONException:" + e.toString());
        }
    }
    /**
     * Example: result 900 and point 50 give {"result":900,"point":50}. The fallback overwrites
     * only result with 901, so a point that was already put stays in the payload.
     */
    @Override
    public void onGetPoint(int result, int point){
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            sendObj.put("point", point);

            UnityPlayer.UnitySendMessage(noahObjectName, "OnGetPoint", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnGetPoint", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onGetPoint fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onGetPoint JSONException:" + e.toString());
        }
    }

    /**
     * A null action_id leaves that key out, because org.json's put with a null value removes the
     * mapping. Failure handling matches onConnect.
     */
    @Override
    public void onCommit(int result, String action_id){
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            sendObj.put("action_id", action_id);

            UnityPlayer.UnitySendMessage(noahObjectName, "OnCommit", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnCommit", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onCommit fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onCommit JSONException:" + e.toString());
        }
    }
    /**
     * Same pattern as onConnect, sending only the result to OnGUID.
     */
    @Override
    public void onGUID(int result){
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            UnityPlayer.UnitySendMessage(noahObjectName, "OnGUID", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnGUID", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onDelete fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onDelete JSONException:" + e.toString());
        }
    }
    @Override
    public void onPurchased(int result, List<String> goods_list){
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            // Goods are added only when result is 900; any other result sends just the result key.
            // Example: ["a","b"] gives
            // {"result":900,"goods_count":2,"goods_id0":"a","goods_id1":"b"}.
            if(result == 900){
                sendObj.put("goods_count", goods_list.size());
                for(int i = 0; i < goods_list.size(); i++){
                    sendObj.put("goods_id" + i, goods_list.get(i));
                }
            }
            UnityPlayer.UnitySendMessage(noahObjectName, "OnPurchased", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnPurchased", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onPurchased fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onPurchased JSONException:" + e.toString());
        }
    }
    /**
     * Sends result and point to OnUsedPoint, with the same fallback as onGetPoint.
     */
    @Override
    public void onUsedPoint(int result, int point){
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            sendObj.put("point", point);

            UnityPlayer.UnitySendMessage(noahObjectName, "OnUsedPoint", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnUsedPoint", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onUsedPoint fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onUsedPoint JSONException:" + e.toString());
        }
    }
    @Override
    public void onBannerView(int result, View view){
        // addBannerView only posts the attach, using the offsets from the last
        // getBannerView(int,int,int) call, or 0,0 if there was none. Because of that, Unity's
        // OnBannerView message may be sent before the view is on screen.
        if(result == 900){
            addBannerView(view,bannerX,bannerY);
        }
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);

            UnityPlayer.UnitySendMessage(noahObjectName, "OnBannerView", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnBannerView", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onUsedPoint fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onUsedPoint JSONException:" + e.toString());
        }
    }
    @Override
    public void onBanner(int result){}
    @Override
    public void onReview(int result){
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);

            UnityPlayer.UnitySendMessage(noahObjectName, "OnReview", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnReview", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onUsedPoint fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onUsedPoint JSONException:" + e.toString());
        }
    }
    @Override
    public void onRewardView(int result, View view){
        // Mirrors onBannerView: on 900 the view is posted for attaching at the stored reward
        // offsets, then the result is sent to OnRewardView.
        if(result == 900){
            addRewardView(view,rewardX,rewardY);
        }
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);

            UnityPlayer.UnitySendMessage(noahObjectName, "OnRewardView", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnRewardView", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onUsedPoint fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onUsedPoint JSONException:" + e.toString());
        }
    }

    /**
     * Both overlays are added over the Unity content at full size, banner first, then reward.
     * Views added later by addContentView are drawn on top, so the reward layer sits above the
     * banner layer.
     */
    public void initialize(){
        handler.post(new Runnable() {
            @Override
            public synchronized void run() {
                bannerLayout = new LinearLayout(context);
                rewardLayout = new FrameLayout(context);
                addContentView(bannerLayout, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));
                addContentView(rewardLayout, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT));
            }
        });
    }
    public void close(){}

    /**
     * The SDK close call is posted, so it runs on the handler's thread rather than the caller's.
     */
    public void closeBanner(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Noah.closeBanner();
            }
        });
    }

    public void commit(String action_id) {
        Noah.commit(action_id);
    }

    /**
     * Uses this activity as the host and delegates to the posted form.
     */
    public void connect(String consumer_key, String secret_key) {
        connect(this, consumer_key, secret_key);
    }

    public void connect(String consumer_key, String secret_key, String action_id) {
        connect(this, consumer_key, secret_key, action_id);
    }

    /**
     * Noah.connect runs later on the handler's thread and is always passed 1 as its fourth
     * argument.
     */
    public void connect(final Activity activity, final String consumer_key, final String secret_key) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Noah.connect(activity, consumer_key, secret_key, 1);
            }
        });
    }

    public void connect(final Activity activity,final String consumer_key, final String secret_key, final String action_id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Noah.connect(activity, consumer_key, secret_key, 1, action_id);
            }
        });
    }

    public void delete() {
        Noah.delete();
    }

    /**
     * Stores the offsets, then posts a runnable that calls getBannerView(int), which posts again.
     * The SDK call therefore runs two queue turns later, and a second call made before the view
     * arrives overwrites the offsets.
     */
    public void getBannerView(final int banner_type, int x, int y) {
        bannerX = x;
        bannerY = y;
        handler.post(new Runnable() {
            @Override
            public void run() {
                getBannerView(banner_type);
            }
        });
    }

    public void getBannerView(final int banner_type){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Noah.getBannerView(banner_type);
            }
        });
    }

    public boolean getBannerFlag() {
        return Noah.getBannerFlag();
    }

    /**
     * Returns the literal string "null" when the SDK has no ID, so the result is never a null
     * reference; Noah.getNoahID is called twice.
     */
    public String getNoahID() {
        return (Noah.getNoahID() != null) ? Noah.getNoahID() : "null";
    }

    public boolean getOfferFlag() {
        return Noah.getOfferFlag();
    }

    /**
     * Encodes the SDK bitmap as PNG; the quality value 100 has no effect for lossless PNG. When
     * there is no bitmap, it returns an empty array rather than null.
     */
    public byte[] getOfferBitmap(int size) {
        Bitmap bmp = Noah.getOfferBitmap(size);
        byte[] bs;
        if (bmp != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bs = baos.toByteArray();
        } else {
            bs = new byte[] {};
        }
        return bs;
    }

    public void getPoint(){
        Noah.getPoint();
    }

    public void getPurchased() {
        Noah.getPurchased();
    }

    public boolean getReviewFlag() {
        return Noah.getReviewFlag();
    }

    public boolean getRewardFlag() {
        return Noah.getRewardFlag();
    }
    public int getRewardNum() {
        return Noah.getRewardNum();
    }

    public void setRewardEffect(int reward_effect){
        Noah.setRewardEffect(reward_effect);
    }

    /**
     * Unlike getBannerView, there is only one post here: the runnable calls getRewardView(), which
     * calls the SDK directly on the handler's thread.
     */
    public void getRewardView(int x, int y) {
        rewardX = x;
        rewardY = y;

        handler.post(new Runnable() {
            @Override
            public void run() {
                getRewardView();
            }
        });
    }

    /**
     * Calls the SDK on the caller's thread; only the (x, y) form moves the call onto the handler's
     * thread.
     */
    public void getRewardView(){
        Noah.getRewardView();
    }

    public boolean getShopFlag() {
        return Noah.getShopFlag();
    }

    public String getVersion() {
        return Noah.getVersion();
    }

    public void offer(String guid, int orientation) {
        Noah.offer(guid, orientation);
    }

    @Override
    public void onPause() {
        // The superclass pause runs first, then the SDK is told.
        super.onPause();
        Noah.onPause();
    }

    public void review() {
        Noah.review();
    }

    public void setBannerEffect(int banner_effect) {
        Noah.setBannerEffect(banner_effect);
    }

    public void setDebugMode(boolean flag) {
        Noah.setDebugMode(flag);
    }


    public void setGUID(String guid) {
        Noah.setGUID(guid);
    }

    public void shop(String guid, int orientation) {
        Noah.shop(guid, orientation);
    }

    public void usePoint(int use_point){
        Noah.usePoint(use_point);
    }

    public boolean hasNewOffer() {
        return Noah.hasNewOffer();
    }

    /**
     * Same PNG encoding and empty-array result as getOfferBitmap.
     */
    public byte[] getNewBadge(int size) {
        Bitmap bmp = Noah.getNewBadge(size);
        byte[] bs;
        if (bmp != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bs = baos.toByteArray();
        } else {
            bs = new byte[] {};
        }
        return bs;
    }

    public void bannerWall(int orientation) {
        Noah.startBannerWallActivity(orientation);
    }

    public void bannerWall(int orientation, boolean isTablet) {
        Noah.startBannerWallActivity(orientation, isTablet);
    }

    /**
     * Runs on the handler's thread and ignores a null view. It uses bannerLayout, so it depends on
     * initialize's runnable having run earlier in the queue.
     */
    public void addBannerView(final View view, final int x, final int y){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    Log.w("Noah", "banner x = " + x + ", y = " + y);
                    // Clearing the old children keeps at most one banner in the layer when banners
                    // arrive repeatedly.
                    bannerLayout.removeAllViews();
                    // Replaces the full-size params from initialize with wrap-content ones, so the
                    // banner layer covers only the banner plus its padding.
                    bannerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));
                    // Padding moves the banner away from the top-left corner; for example, x = 0
                    // and y = 100 place it 100 pixels below the top edge.
                    bannerLayout.setPadding(x, y, 0, 0);
                    bannerLayout.addView(view); //追加
                }
            }
        });
    }

    /**
     * Works like addBannerView, but rewardLayout keeps its full-size params from initialize, so
     * only the padding positions the view.
     */
    public void addRewardView(final View view, final int x, final int y){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    rewardLayout.removeAllViews();
                    rewardLayout.setPadding(x, y, 0, 0);
                    rewardLayout.addView(view); //追加
                }
            }
        });
    }

    /**
     * Posting lets the toast be requested from any thread while it is shown on the handler's
     * thread.
     */
    public void toast(final String str){
        handler.post(new Runnable(){
            @Override
            public void run(){
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
