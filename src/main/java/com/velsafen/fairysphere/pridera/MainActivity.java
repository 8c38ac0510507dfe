/*
 * Hosts the Unity player and connects the native SDKs to its lifecycle: onCreate hands the
 * activity to PrideraCenter.InitSdk and gets the Firebase Analytics instance, onPause and onResume
 * forward to IronSource, and onActivityResult passes results to the Pridera SDK before the base
 * class. initIronSrouce is not called from onCreate; PrideraCenter calls it after each successful
 * login with the user's serial, so rewarded video is set up only once a user is logged in. Each
 * rewarded-video event is forwarded through UnitySendMessage to the Unity object named by
 * PrideraCenter.Target_Camera, with an empty string, a boolean as text, an error code or a reward
 * name as the payload.
 */
package com.velsafen.fairysphere.pridera;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

import tw.com.pridera.sdk.core.PrideraSdk;

public class MainActivity extends UnityPlayerActivity {


    /**
     * Read only by the IronSource.init call at the end of initIronSrouce.
     */
    private final String appKey = "YOUR_IRONSOURCE_APP_KEY";
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the activity is fully created before PrideraCenter.InitSdk
        // keeps a static reference to it, which later login, bind, share and announcement calls
        // use.
        super.onCreate(savedInstanceState);

        //Unity初始化的時候 初始 SDK
        PrideraCenter.InitSdk(this);

        // 取得 FirebaseAnalytics 物件
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // IronSource is told about pause and resume after the base lifecycle call in each case.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    /**
     * 初始化 IronSrouce廣告
     *
     * @param jbsn
     */

    public void initIronSrouce(String jbsn) {

        // PrideraCenter calls this after every successful login, so it can run more than once;
        // each call sets the listener again and re-runs init with the latest jbsn as the user id.
        Log.i("IronSrouce", "initIronSrouce");

        // 註冊監聽器
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdOpened() {
                // 影片廣告 "已展示" 的事件呼叫
                UnityPlayer.UnitySendMessage(PrideraCenter.Target_Camera, "onRewardedVideoAdOpened", "");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // 影片廣告 "已關閉" 的事件呼叫
                UnityPlayer.UnitySendMessage(PrideraCenter.Target_Camera, "onRewardedVideoAdClosed", "");
            }

            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) {
                // 影片廣告可用狀態改變的事件呼叫

                UnityPlayer.UnitySendMessage(PrideraCenter.Target_Camera, "onRewardedVideoAvailabilityChanged", String.valueOf(available));


            }

            @Override
            public void onRewardedVideoAdStarted() {
                // 影片廣告開始播放的事件呼叫
                UnityPlayer.UnitySendMessage(PrideraCenter.Target_Camera, "onRewardedVideoAdStarted", "");
            }

            @Override
            public void onRewardedVideoAdEnded() {
                // 影片廣告播放完成的事件呼叫
                UnityPlayer.UnitySendMessage(PrideraCenter.Target_Camera, "onRewardedVideoAdEnded", "");
            }

            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {
                // 影片廣告結束且應給予獎勵的事件呼叫
                UnityPlayer.UnitySendMessage(PrideraCenter.Target_Camera, "onRewardedVideoAdRewarded", "");
            }

            // The int error code is converted with String.valueOf, e.g. code 1023 reaches Unity as
            // the string "1023".
            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError error) {
                // 無法展示影片廣告事件呼叫
                UnityPlayer.UnitySendMessage(PrideraCenter.Target_Camera, "onRewardedVideoAdShowFailed", String.valueOf(error.getErrorCode()));
            }

            // The opened, closed, started, ended and rewarded events send an empty payload, but
            // this one sends the placement's reward name.
            @Override
            public void onRewardedVideoAdClicked(Placement placement) {
                // 影片廣告 被按下以觀賞 的事件呼叫
                UnityPlayer.UnitySendMessage(PrideraCenter.Target_Camera, "onRewardedVideoAdClicked", placement.getRewardName());
            }
        });

        // --- 設置使用者編號
        IronSource.setUserId(jbsn);

        // --- 檢查
        IntegrationHelper.validateIntegration(this);

        // Client-side callbacks are switched on in the adapter config before init, so reward
        // events can reach the listener registered above.
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);


        // The server parameters hold one fixed pair and are attached to rewarded video before
        // init.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("other", "customData");

        // --- 啟動SDK
        IronSource.setRewardedVideoServerParameters(parameters);

        IronSource.setMetaData("AdMob_TFCD", "false");
        IronSource.setMetaData("AdMob_TFUA", "false");

        // The listener, user id, server parameters and metadata flags are all set before init so
        // that they are in place when rewarded video starts.
        IronSource.init(this, appKey, IronSource.AD_UNIT.REWARDED_VIDEO);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every activity result is passed to the same Pridera SDK singleton that PrideraCenter
        // initialises, and only afterwards to the base Unity activity.
        PrideraSdk.Companion.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }


}
