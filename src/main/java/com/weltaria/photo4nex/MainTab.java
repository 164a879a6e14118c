/*
 * Hosts five child activities as tabs of a TabHost inside an ActivityGroup and switches between
 * them with five radio buttons, repainting every button's top icon by hand on each switch. The
 * string field current and the flag onCameraTab are shared by the check listener, onResume and
 * chroeCheck to keep buttons and the shown tab in step. onCreate must find the views, build the
 * TabHost and intents, then add the tabs before any button is checked, and it picks the start tab
 * from the login state kept in the application. Child activities steer the tab bar through a
 * broadcast, and a location client is started once, its first result stored in the application as
 * text.
 */
package com.weltaria.photo4nex;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 主界面（5个标签）
 * 
 */
@SuppressLint({ "ResourceAsColor", "ResourceAsColor" })
public class MainTab extends ActivityGroup implements
        CompoundButton.OnCheckedChangeListener {
    // 定义界面组件
    private TabHost mHost;
    // Buttons map in order to the tags my, pub, camera, user and more, so rbtn3 is the camera tab;
    // each has a _sel and a _nor icon that the code swaps itself.
    private RadioButton rbtn1, rbtn2, rbtn4, rbtn5, rbtn3;
    // Registered in onCreate and unregistered in onDestroy, so it lives as long as this activity.
    private ShowTabReceiver showTabReceiver;
    private RadioGroup mainRG;
    // Starts false, so the first onResume goes through chroeCheck rather than the camera branch.
    private boolean onCameraTab;

    // 定义5个界面
    private Intent pubIntent;
    private Intent myIntent;
    private Intent userIntent;
    private Intent moreIntent;
    private Intent cameIntent;

    // 当前显示的Activity
    private String current;
    // 程序Application
    protected JtApplication app;
    // Created in onCreate; the listener stops it on its first callback, so each start gives one
    // fix.
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls, which search this layout.
        setContentView(R.layout.maintabs);

        // 获取控件
        rbtn1 = (RadioButton) findViewById(R.id.radio_button1);
        rbtn2 = (RadioButton) findViewById(R.id.radio_button2);
        rbtn3 = (RadioButton) findViewById(R.id.radio_button3);
        rbtn4 = (RadioButton) findViewById(R.id.radio_button4);
        rbtn5 = (RadioButton) findViewById(R.id.radio_button5);
        mainRG = (RadioGroup) findViewById(R.id.main_radio);
        // initTabs has to run before setupIntent, which reads mHost and the five intents it
        // creates.
        initTabs();
        // 按钮点击事件设置
        initRadios();
        // 设置tab切换
        setupIntent();

        // 定义广播
        showTabReceiver = new ShowTabReceiver();
        IntentFilter filter = new IntentFilter();
        // The action is the fully-qualified class name, so children must broadcast with exactly
        // that action for ShowTabReceiver to get it.
        filter.addAction(MainTab.class.getName());
        registerReceiver(showTabReceiver, filter);
        ShareSDK.initSDK(this);
        // app is set before the first setChecked below; the radio_button1 branch of
        // onCheckedChanged reads app, so checking a button earlier would hit a null field.
        app = (JtApplication) getApplication();
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(
                myListener);
        initLocation();
        // initLocation has already set the options, which the client needs before start.
        mLocationClient.start();
        if (app.isOnline() == true) {
            // 如果登录了，则默认为个人界面
            rbtn1.setChecked(true);
            rbtn1.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                    .getDrawable(R.drawable.mine_btn_sel), null, null);

            rbtn2.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.public_btn_nor), null,
                    null);
            rbtn3.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.camera_btn_nor), null,
                    null);
            rbtn4.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.profile_btn_nor),
                    null, null);

            rbtn5.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.more_btn_nor), null,
                    null);
            mHost.setCurrentTabByTag("my");
            current = "my";
        } else {
            // 如果未登录，则默认为公共界面
            rbtn2.setChecked(true);
            rbtn1.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.mine_btn_nor), null,
                    null);
            rbtn2.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.public_btn_sel), null,
                    null);

            rbtn3.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.camera_btn_nor), null,
                    null);
            rbtn4.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.profile_btn_nor),
                    null, null);
            rbtn5.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.more_btn_nor), null,
                    null);
            mHost.setCurrentTabByTag("pub");
            current = "pub";
        }
    }

    // 初始化TabHost和各标签的Intent
    private void initTabs() {

        mHost = (TabHost) findViewById(R.id.tabhost);
        // The local activity manager is what lets the tabs show activities started from Intents
        // inside this ActivityGroup.
        mHost.setup(this.getLocalActivityManager());
        myIntent = new Intent(this, MyActivity.class);
        pubIntent = new Intent(this, PubActivity.class);
        cameIntent = new Intent(this,CameraChoseActivity.class);
        userIntent = new Intent(this, UserActivity.class);
        moreIntent = new Intent(this, MoreActivity.class);
    }
    // Asks for GPS, full address data and gcj02 coordinates with caching off; called from onCreate
    // before mLocationClient.start.
    private void initLocation(){
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setAddrType("all");
        option.setCoorType("gcj02");
        option.disableCache(true);
        mLocationClient.setLocOption(option);
    }
    @Override
    protected void onDestroy() {
        // Any exception here is dropped; if stopSDK throws, the receiver is not unregistered,
        // since both calls share one try.
        try {
        ShareSDK.stopSDK(this);
            this.unregisterReceiver(showTabReceiver);
        } catch (Exception e) {

        }
        // 释放
        System.gc();
        // Runs after the local cleanup, whether or not it threw.
        super.onDestroy();
    }

    // 初始化Button
    private void initRadios() {

        // Listeners are on each button, so one switch fires twice, once for the button losing its
        // check and once for the one gaining it; onCheckedChanged acts only on the second.
        rbtn1.setOnCheckedChangeListener(this);
        rbtn2.setOnCheckedChangeListener(this);
        rbtn3.setOnCheckedChangeListener(this);
        rbtn4.setOnCheckedChangeListener(this);
        rbtn5.setOnCheckedChangeListener(this);

    }

    // 添加tab
    private void setupIntent() {
        // Tags given here are the names used by setCurrentTabByTag, chroeCheck and the broadcast
        // id extra; the order matches the five buttons except that the tag order puts my before
        // pub.
        mHost.addTab(buildTabSpec("my", "aaaa", R.drawable.ic_launcher,
                myIntent));
        mHost.addTab(buildTabSpec("pub", "aaaa", R.drawable.ic_launcher,
                pubIntent));
        mHost.addTab(buildTabSpec("camera", "bbbbbb", R.drawable.ic_launcher,
                cameIntent));
        mHost.addTab(buildTabSpec("user", "bbbbbb", R.drawable.ic_launcher,
                userIntent));
        mHost.addTab(buildTabSpec("more", "bbbbbb", R.drawable.ic_launcher,
                moreIntent));

    }

    // 清除所有按钮选中状态
    private void clearcheck() {

        // Clears only the selected state; the checked state is left to the radio button calls.
        rbtn1.setSelected(false);
        rbtn2.setSelected(false);
        rbtn3.setSelected(false);
        rbtn4.setSelected(false);
        rbtn5.setSelected(false);

    }

    // 根据当前所在界面，更新按钮状态
    private void chroeCheck() {
        // current is always set in onCreate before any onResume, so it is never null here;
        // "camera" has no branch, so on that tab nothing changes. Checking a button that is not
        // checked re-enters onCheckedChanged for it, which repeats that tab's icon and tab switch.
        if (current.equals("my")) {
            rbtn1.setChecked(true);
            rbtn1.setSelected(true);
        } else if (current.equals("pub")) {
            rbtn2.setChecked(true);
            rbtn2.setSelected(true);
        } else if (current.equals("user")) {
            rbtn4.setChecked(true);
            rbtn4.setSelected(true);
        } else if (current.equals("more")) {
            rbtn5.setChecked(true);
            rbtn5.setSelected(true);
        }
    }

    // 选中按钮状态改变事件监听
    @SuppressLint("ResourceAsColor")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 不同RadioButton选中时,对应不同的特效
        if (isChecked) {
            // Each case clears selection, sets all five icons with one _sel, updates onCameraTab,
            // then shows the tab and records its tag in current.
            switch (buttonView.getId()) {
            /*
             * 在每次进行切换的时候， 1.将所有的按钮的信息设置成未选择,导致图标不显示 因此要设置图标资源
             * 2.清除所有图标的选中
             */
            // 个人（未登录时跳转到用户界面）
            case R.id.radio_button1:
                // An offline tap on the first button lands on the user tab instead. Trace: rbtn1
                // is unchecked, current becomes "user", chroeCheck checks rbtn4, and the user tab
                // shows with only the profile icon highlighted.
                if (app.isOnline() == false) {
                    clearcheck();
                    // This unchecking fires the listener with isChecked false, which returns
                    // without action.
                    rbtn1.setChecked(false);
                    onCameraTab = false;
                    mHost.setCurrentTabByTag("user");
                    current = "user";
                    // With current now "user", this checks rbtn4 and re-enters this method in the
                    // radio_button4 case; the icon calls after it set the same state again.
                    chroeCheck();

                    rbtn1.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            getResources().getDrawable(R.drawable.mine_btn_nor),
                            null, null);
                    rbtn2.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            getResources().getDrawable(R.drawable.public_btn_nor),
                            null, null);
                    rbtn3.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            getResources().getDrawable(R.drawable.camera_btn_nor),
                            null, null);
                    rbtn4.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            getResources().getDrawable(R.drawable.profile_btn_sel),
                            null, null);
                    rbtn5.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            getResources().getDrawable(R.drawable.more_btn_nor),
                            null, null);
                } else {
                    // Online path: same steps as the other buttons, showing the "my" tab.
                    clearcheck();
                    onCameraTab = false;
                    rbtn1.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            getResources().getDrawable(R.drawable.mine_btn_sel),
                            null, null);
                    rbtn2.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            getResources().getDrawable(R.drawable.public_btn_nor),
                            null, null);
                    rbtn3.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            getResources().getDrawable(R.drawable.camera_btn_nor),
                            null, null);
                    rbtn4.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            getResources().getDrawable(R.drawable.profile_btn_nor),
                            null, null);
                    rbtn5.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            getResources().getDrawable(R.drawable.more_btn_nor),
                            null, null);
                    mHost.setCurrentTabByTag("my");
                    current = "my";
                }
                break;
            // 公共
            case R.id.radio_button2:
                clearcheck();
                onCameraTab = false;
                rbtn1.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(R.drawable.mine_btn_nor), null, null);
                rbtn2.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.public_btn_sel),
                        null, null);
                rbtn3.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.camera_btn_nor),
                        null, null);
                rbtn4.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.profile_btn_nor),
                        null, null);
                rbtn5.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.more_btn_nor),
                        null, null);
                mHost.setCurrentTabByTag("pub");
                current = "pub";
                break;
            // 拍照
            case R.id.radio_button3:
                clearcheck();
                // onCameraTab is true only while the camera tab is current. onResume reads it to
                // decide whether to jump back to "my".
                onCameraTab = true;
                rbtn1.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.mine_btn_nor),
                        null, null);
                rbtn2.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.public_btn_nor),
                        null, null);
                rbtn3.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.camera_btn_sel),
                        null, null);
                rbtn4.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.profile_btn_nor),
                        null, null);
                rbtn5.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.more_btn_nor),
                        null, null);
                // current is set before the tab switch here; nothing between the two reads
                // current, so the order has no effect.
                current = "camera";
                mHost.setCurrentTabByTag("camera");
                break;
            // 用户
            case R.id.radio_button4:
                clearcheck();
                onCameraTab = false;
                rbtn1.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.mine_btn_nor),
                        null, null);
                rbtn2.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.public_btn_nor),
                        null, null);
                rbtn3.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.camera_btn_nor),
                        null, null);
                rbtn4.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.profile_btn_sel),
                        null, null);
                rbtn5.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.more_btn_nor),
                        null, null);
                mHost.setCurrentTabByTag("user");
                current = "user";
                break;
            // 更多
            case R.id.radio_button5:
                clearcheck();
                onCameraTab = false;
                rbtn1.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.mine_btn_nor),
                        null, null);
                rbtn2.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.public_btn_nor),
                        null, null);
                rbtn3.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.camera_btn_nor),
                        null, null);
                rbtn4.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.profile_btn_nor),
                        null, null);
                rbtn5.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.more_btn_sel),
                        null, null);
                mHost.setCurrentTabByTag("more");
                current = "more";
                break;
            }
        }
    }

    // 根据不同的menu和对应的Activity的Intent 设置新的View的tabsec的分页标签
    private TabHost.TabSpec buildTabSpec(String tag, String resLabel, int resIcon,
            final Intent content) {
        // The tag names the tab, the label and icon form the indicator, and the Intent is started
        // through the local activity manager when the tab is shown.
        return mHost
                .newTabSpec(tag)
                .setIndicator(resLabel, getResources().getDrawable(resIcon))
                .setContent(content);
    }

    @Override
    protected void onPause() {

        // No extra work on pause; tab state is kept in the fields and applied again in onResume.
        super.onPause();
    }

    @Override
    protected void onResume() {

        // Camera is the only button that sets onCameraTab to true, so on returning from the camera
        // tab the view lands on "my" when online. The setChecked call re-enters onCheckedChanged
        // for radio_button1 if rbtn1 was not already checked, which resets onCameraTab to false
        // and, when offline, redirects to "user"; the online-only lines below leave that redirect
        // alone.
        if (onCameraTab) {
            rbtn1.setChecked(true);
            if (app.isOnline() == true) {
                rbtn1.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(R.drawable.mine_btn_sel), null, null);
                rbtn2.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(R.drawable.public_btn_nor), null, null);
                rbtn3.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(R.drawable.camera_btn_nor), null, null);
                rbtn4.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(R.drawable.profile_btn_nor), null, null);
                rbtn5.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(R.drawable.more_btn_nor), null, null);
                // Repeats what the nested onCheckedChanged did, and covers the case where rbtn1
                // was already checked and no event fired.
                mHost.setCurrentTabByTag("my");
                current = "my";
            } else {
                // the radio group unchecked rbtn4 after the redirect, as it took in rbtn1's check
                chroeCheck();
            }
        } else {
            // Any tab but camera just re-applies the checked and selected state for current.
            chroeCheck();
        }
        // Called after the tab logic, so the tab choice is made before the base resume runs.
        super.onResume();
    }

    // 这个Broadcast，用于在子Activity中调用parent的切换
    class ShowTabReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast must carry an extras bundle. getInt gives 0 when "display" is
            // absent, so a broadcast with neither key hides the bar; display 1 shows it and other
            // values do nothing.
            String id = intent.getExtras().getString("id");
            int i = intent.getExtras().getInt("display");
            // 当传入tag的时候，跳转到tag界面
            if (id != null) {
                if (id.equals("my")) {
                    // Checking a button fires onCheckedChanged, which updates icons, current and
                    // the tab; for "camera", "more" or any other tag only the tab below changes
                    // and current stays as it was.
                    rbtn1.setChecked(true);
                } else if (id.equals("pub")) {
                    rbtn2.setChecked(true);
                } else if (id.equals("user")) {
                    rbtn4.setChecked(true);
                }
                mHost.setCurrentTabByTag(id);
            } else {
                // 当不传tag的时候，根据display隐藏或显示标签栏
                if (i == 0) {
                    // GONE removes the bar from layout, not just from view; display 1 brings it
                    // back.
                    mainRG.setVisibility(android.widget.RadioGroup.GONE);
                } else if (i == 1) {
                    mainRG.setVisibility(android.widget.RadioGroup.VISIBLE);
                }
            }

        }
    }
    
// Inner, not static, so it reaches mLocationClient and app of the enclosing activity; app is set
// before the client starts, so it is not null here.
class MyLocationListener implements BDLocationListener {
        
        @Override
        public void onReceiveLocation(BDLocation location) {
        // 只定位一次，收到结果后停止
        mLocationClient.stop();
            // A null result leaves the last stored latitude and longitude in the application
            // unchanged.
            if (location != null)
            {
                // Stored as decimal text, e.g. a latitude of 39.9 is saved as "39.9".
                app.setLat(Double.toString(location.getLatitude()));
                app.setLng(Double.toString(location.getLongitude()));
            }
        }
    @Override
    public void onReceivePoi(BDLocation poiLocation) {
    }
    }
}
