/*
 * Runs the launch screen: it asks for phone, location and storage permissions and continues
 * whatever the answer. It then resolves the server base address, fetches app settings, starts site
 * and parser downloads on their own threads, and works through a queue of start-up tasks before
 * opening the login or main screen. Control passes through nested OnGetListener callbacks in the
 * order initRun, applyYM, checkWWW, getAppIni, and the init listener then calls nextTask, which
 * pops and runs one queued Runnable at a time. Each queued task must end by calling nextTask, or
 * the chain stops. Almost every callback first checks whether the fragment manager is destroyed,
 * so nothing continues after the activity is gone.
 */
package com.github.tvbox.osc.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.github.tvbox.osc.R;
import com.github.tvbox.osc.ad.AdConfig;
import com.github.tvbox.osc.ad.LauncherAd;
import com.github.tvbox.osc.bean.HomeTabExtend;
import com.github.tvbox.osc.beanry.InitBean;
import com.github.tvbox.osc.beanry.ReJieXiBean;
import com.github.tvbox.osc.beanry.SiteBean;
import com.github.tvbox.osc.util.BaseR;
import com.github.tvbox.osc.util.HawkConfig;
import com.github.tvbox.osc.util.MMkvUtils;
import com.github.tvbox.osc.util.OnGetListener;
import com.github.tvbox.osc.util.ToolUtils;
import com.github.tvbox.osc.util.gson.IntTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.Activity.LoginActivity;

public class QidongActivity extends AppCompatActivity {

    /**
     * Built on the thread that creates the activity, so delayed retries run on the main thread;
     * onDestroy empties its queue.
     */
    private final Handler handler = new Handler();

    /**
     * Prefix of failure toasts; fetchBaseUrl appends "2" to it.
     */
    private String netErrorTips = "网络异常";

    public ViewGroup adContainerLayout;

    private LauncherAd launcherAd;

    /**
     * Retry delay in seconds after a start-up failure; init multiplies it by 1000, so the default
     * waits 5000 ms.
     */
    public int timeout = 5;

    /**
     * Queue of start-up steps consumed front-first by nextTask; initTask refills it.
     */
    private List<Runnable> taskList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qidong);
        adContainerLayout = findViewById(R.id.adContainerLayout);

        //全面屏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the layout draw under the status bar on API 19 and later.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        //权限
        requestPermission();
    }

    /**
     * Rebuilds the task queue, then runs the resolve-and-configure chain. On success the queue
     * starts; on failure a toast is shown and the whole chain is retried after timeout seconds,
     * repeating until it succeeds or onDestroy cancels the pending retry.
     */
    private void init() {
        initTask();
        initRun(new OnGetListener<Boolean>() {

            // Keeps a reference to this listener so the delayed retry can pass the same listener
            // back into initRun; inside the Runnable, this would mean the Runnable.
            final OnGetListener<Boolean> onGetListener = this;

            @Override
            public void onSuccess(Boolean model) {
                // The Boolean model is ignored, so getAppIni reporting onSuccess(false) still
                // starts the task queue; only onFail leads to a retry.
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                // 执行任务列表
                nextTask();
            }

            @Override
            public void onFail(String msg) {
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                Toast.makeText(QidongActivity.this, msg, Toast.LENGTH_SHORT).show();
                //延迟重试
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initRun(onGetListener);
                    }
                }, timeout * 1000);
            }
        });
    }

    /**
     * The home-tab request runs first, then the ad. Clearing first keeps a repeated init from
     * queuing the steps twice.
     */
    private void initTask() {
        //排除重复
        taskList.clear();
        taskList.add(new Runnable() {
            @Override
            public void run() {
                loadHomeTabExtend();
            }
        });
        //广告
        taskList.add(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    /**
     * Removes and runs the head task, or leaves for the next screen when the queue is empty.
     * Example: after initTask, the first call runs loadHomeTabExtend, the second loadAd, the third
     * goNextActivity.
     */
    private void nextTask() {
        if (taskList.size() > 0) {
            //执行任务
            Runnable runnable = taskList.remove(0);
            runnable.run();
        } else {
            //结束任务，进入应用主页
            goNextActivity();
        }
    }

    //校验域名
    private void checkWWWImpl(OnGetListener<Boolean> listener) {
        // Reports success at once without any request, so checkWWW always moves on to getAppIni.
        listener.onSuccess(true);
    }

    /**
     * First step of the chain: resolve the base address, then hand the same outer listener on to
     * checkWWW; a failure goes straight to the outer listener.
     */
    private void initRun(OnGetListener<Boolean> listener) {
        applyYM(new OnGetListener<Boolean>() {
            @Override
            public void onSuccess(Boolean model) {
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                checkWWW(listener);
            }

            @Override
            public void onFail(String msg) {
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                listener.onFail(msg);
            }
        });
    }

    private void checkWWW(OnGetListener<Boolean> listener) {
        checkWWWImpl(new OnGetListener<Boolean>() {
            @Override
            public void onSuccess(Boolean model) {
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                // Only getAppIni reports back to the listener; getSite and getJieXi start on their
                // own threads and nothing waits for them.
                getAppIni(listener);
                //api
                getSite();
                //解析
                getJieXi();
            }

            @Override
            public void onFail(String msg) {
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                listener.onFail(msg);
            }
        });
    }

    //获取真实域名
    private void applyYM(OnGetListener<Boolean> listener) {
        // With no config URL the lookup is skipped and the current HawkConfig.BASE_URL is kept.
        if (TextUtils.isEmpty(HawkConfig.CONFIG_URL)) {
            listener.onSuccess(true);
        } else {
            fetchBaseUrl(listener);
        }
    }

    //权限
    private void requestPermission() {
        //电话、位置、存储读写
        List<String> permissionList = new ArrayList<>();
        // Only permissions not yet granted are collected; if none remain, start-up begins without
        // a prompt.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionList.size() == 0) {
            init();
        } else {
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            // Request code 1 is not checked in onRequestPermissionsResult, which starts up for any
            // result.
            requestPermissions(permissions, 1);
        }
    }

    /**
     * Returns false at the first denied result; an empty array yields true.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // init runs either here or from requestPermission, not both in one pass, because the
        // prompt is only shown when something was missing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //无论是否授权都继续启动
        init();
    }

    private void loadAd() {
        // If the ad setup has already finished the ad loads at once. Otherwise a listener waits
        // for initAd, and a failed setup skips the ad by moving to the next task.
        if (AdConfig.getInstance().isInitFinish()) {
            loadImpl();
        } else {
            AdConfig.getInstance().setInitAdListener(new OnGetListener<Boolean>() {
                @Override
                public void onSuccess(Boolean model) {
                    if (getSupportFragmentManager().isDestroyed()) {
                        return;
                    }
                    loadImpl();
                }

                @Override
                public void onFail(String msg) {
                    if (getSupportFragmentManager().isDestroyed()) {
                        return;
                    }
                    nextTask();
                }
            });
            // The listener is set before initAd is started, so the setup result has a receiver.
            AdConfig.getInstance().initAd();
        }
    }

    /**
     * Fetches custom home-tab data for this app id. Network errors and unparsable bodies skip
     * ahead, an empty list removes the stored entry, and otherwise only the first element is
     * stored as JSON under HomeTabExtend.
     */
    private void loadHomeTabExtend() {
        OkGo.<String>get(HawkConfig.BASE_URL + "/shouc/diydh.php").
                params("id", HawkConfig.APP_ID).
                execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        if (getSupportFragmentManager().isDestroyed()) {
                            return;
                        }
                        nextTask();
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        if (getSupportFragmentManager().isDestroyed()) {
                            return;
                        }
                        List<HomeTabExtend> list = null;
                        try {
                            list = new Gson().fromJson(response.body(), new TypeToken<List<HomeTabExtend>>() {
                            }.getType());
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        //控制异常
                        if(list==null){
                            nextTask();
                            return;
                        }
                        //控制空
                        if (list.size() <= 0) {
                            Hawk.delete("HomeTabExtend");
                            nextTask();
                            return;
                        }

                        // Example: a body holding three tab objects keeps only list.get(0); the
                        // other two are dropped.
                        HomeTabExtend homeTabExtend = list.get(0);
                        Hawk.put("HomeTabExtend", new Gson().toJson(homeTabExtend));
                        nextTask();
                    }
                });
    }

    private void loadImpl() {
        // A second call returns early without advancing the queue, so only the first LauncherAd's
        // onFinish moves on.
        if (launcherAd != null) {
            return;
        }
        launcherAd = new LauncherAd(QidongActivity.this);
        launcherAd.setListener(new LauncherAd.OnListener() {

            @Override
            public void onFinish(String msg) {
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                nextTask();
            }
        });
        launcherAd.load();
    }

    public void goNextActivity() {
        Intent mIntent;
        // With no stored user bean LoginActivity opens, otherwise MainActivity; finish removes the
        // launch screen from the back stack.
        if (MMkvUtils.loadReUserBean("") == null) {
            mIntent = new Intent(this, LoginActivity.class);
        } else {
            mIntent = new Intent(this, MainActivity.class);
        }
        startActivity(mIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (launcherAd != null) {
            launcherAd.destroy();
        }
        // Clearing the listener stops the AdConfig singleton from calling back into this activity;
        // removing handler callbacks cancels any pending retry.
        AdConfig.getInstance().setInitAdListener(null);
        adContainerLayout.removeAllViews();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the launching one.
        setIntent(intent);
    }

    private void fetchBaseUrl(OnGetListener<Boolean> listener) {
        OkGo.<String>get(HawkConfig.CONFIG_URL).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                String body = response.body();
                String marker = "url=";
                // Everything after the first "url=" becomes BASE_URL, trailing text included; for
                // example, the body "x;url=abc" gives "abc". Without the marker BASE_URL is left
                // as it was and the chain still succeeds.
                int index = body.indexOf(marker);
                if (index != -1) {
                    body = body.substring(index + marker.length());
                    HawkConfig.BASE_URL = body;
                }
                listener.onSuccess(true);
            }

            @Override
            public void onError(Response<String> response) {
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                // Only a network error here becomes onFail, which the init listener turns into a
                // toast and a timed retry.
                listener.onFail(netErrorTips + "2");
            }
        });
    }

    //验证jiuKey (JIU_KEY1)
    private boolean checkJiuKey(int jiuKey) {
        // Passes only when jiuKey minus 1932 equals 1932 plus JIU_KEY_1, that is jiuKey equals
        // 3864 plus JIU_KEY_1; for example, with JIU_KEY_1 of 5 only 3869 passes.
        int key = HawkConfig.JIU_KEY_1;
        int baseKey = 1932;
        int n = baseKey + key;
        return jiuKey - baseKey == n;
    }

    /**
     * Posts with the current time in seconds and a signature. It reports onSuccess(false) on a
     * request error, a rejected response or bad JSON, and onFail only when the key check fails.
     */
    private void getAppIni(OnGetListener<Boolean> listener) {
        OkGo.<String>post(ToolUtils.setApi("ini") + "&pay")
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", ToolUtils.setSign("pay"))
                .execute(new AbsCallback<String>() {


                    @Override
                    public void onSuccess(Response<String> response) {
                        if (getSupportFragmentManager().isDestroyed()) {
                            return;
                        }
                        if (!ToolUtils.iniData(response, QidongActivity.this)) {
                            listener.onSuccess(false);
                            return;
                        }

                        String result = BaseR.decry_R(response.body());

                        InitBean bean = null;
                        try {
                            // IntTypeAdapter is registered for both int and Integer, so numeric
                            // fields of either kind are parsed through it.
                            bean = new GsonBuilder()
                                    .registerTypeAdapter(int.class, new IntTypeAdapter())
                                    .registerTypeAdapter(Integer.class, new IntTypeAdapter())
                                    .create()
                                    .fromJson(result, InitBean.class);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }


                        if (bean == null || bean.msg == null || bean.code != 200) {
                            //服务器异常或解析异常
                            listener.onSuccess(false);
                            return;
                        }

                        if (!checkJiuKey(bean.msg.jiukey1)) {
                            //校验失败
                            listener.onFail("后端访问异常，错误代码001");
                            return;
                        }
                        String appJson = bean.msg.appJson;
                        // Falls back to appJsonb only when appJson is empty and appJsonb is not.
                        if (!ToolUtils.isNotEmpty(appJson) && ToolUtils.isNotEmpty(bean.msg.appJsonb)) {
                            appJson = bean.msg.appJsonb;
                        }
                        String old = Hawk.get("json_url", null);
                        // A changed config address clears api_url before the new json_url is
                        // saved; reading the old value before the put is what detects the change.
                        if (!TextUtils.equals(old, appJson)) {
                            Hawk.put("api_url", null);
                        }
                        Hawk.put("json_url", appJson);
                        Hawk.put("json_url2", bean.msg.appJsonc);
                        MMkvUtils.saveInitBean(bean);
                        listener.onSuccess(true);
                    }

                    @Override
                    public String convertResponse(okhttp3.Response response) throws Throwable {

                        // Reads the whole body as a string, which onSuccess then checks and
                        // parses.
                        return response.body().string();
                    }

                    @Override
                    public void onError(Response<String> error) {
                        if (getSupportFragmentManager().isDestroyed()) {
                            return;
                        }
                        listener.onSuccess(false);
                    }
                });
    }

    private void getSite() {
        // Started on a separate thread and not awaited; the parsed SiteBean is stored, and nothing
        // reports back to the start-up chain.
        new Thread(() -> {
            OkGo.<String>post(ToolUtils.setApi("site"))
                    .params("t", System.currentTimeMillis() / 1000)
                    .params("sign", ToolUtils.setSign("null"))
                    .execute(new AbsCallback<String>() {

                        @Override
                        public void onStart(Request<String, ? extends Request> request) {
                            Log.d("QidongActivity", "onStart333: " + request.getCacheKey());
                        }


                        @Override
                        public void onSuccess(Response<String> response) {
                            // A response rejected by ToolUtils.iniData stores nothing.
                            if (!ToolUtils.iniData(response, QidongActivity.this)) {
                                return;
                            }

                            String result = BaseR.decry_R(response.body());

                            SiteBean bean = new Gson().fromJson(result, SiteBean.class);
                            MMkvUtils.saveSiteBean(bean);
                        }

                        @Override
                        public String convertResponse(okhttp3.Response response) throws Throwable {
                            return response.body().string();
                        }

                    });
        }).start();
    }

    private void getJieXi() {
        // Follows the same pattern as getSite for the exten endpoint and stores the parsed
        // ReJieXiBean, again without reporting back to the chain.
        new Thread(() -> {
            OkGo.<String>post(ToolUtils.setApi("exten"))
                    .params("t", System.currentTimeMillis() / 1000)
                    .params("sign", ToolUtils.setSign("null"))
                    .execute(new AbsCallback<String>() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            if (!ToolUtils.iniData(response, QidongActivity.this)) {
                                return;
                            }

                            String result = BaseR.decry_R(response.body());

                            ReJieXiBean bean = new Gson().fromJson(result, ReJieXiBean.class);
                            MMkvUtils.saveReJieXiBean(bean);
                        }

                        @Override
                        public String convertResponse(okhttp3.Response response) throws Throwable {

                            return response.body().string();
                        }

                    });
        }).start();
    }
}
