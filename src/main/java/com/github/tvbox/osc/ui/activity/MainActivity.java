/*
 * Hosts four main pages in a view pager tied to the bottom navigation. On start it reads launch
 * options, titles the third tab from stored JSON, and compares the stored server version with the
 * installed one to offer an update. Each resume looks for proxy system properties or an active
 * tun0/ppp0 interface. If one is found, it restarts the task at QidongActivity and finishes. Back
 * presses leave the extension page for home, then let the home page restore its grid or return to
 * its first tab, and otherwise need a second press within two seconds to kill the process.
 */
package com.github.tvbox.osc.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.github.tvbox.osc.base.BaseLazyFragment;
import com.github.tvbox.osc.base.BaseVbActivity;
import com.github.tvbox.osc.bean.HomeTabExtend;
import com.github.tvbox.osc.beanry.InitBean;
import com.github.tvbox.osc.databinding.ActivityMainBinding;
import com.github.tvbox.osc.ui.fragment.ExtendFragment;
import com.github.tvbox.osc.ui.fragment.GridFragment;
import com.github.tvbox.osc.ui.fragment.LiveFragment;
import com.github.tvbox.osc.util.MMkvUtils;
import com.github.tvbox.osc.util.ToolUtils;
import com.github.tvbox.osc.view.HomeDialog;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import sollenia.sollenia.sp.fragment.HomeFragment;
import sollenia.sollenia.sp.fragment.MyFragment;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class MainActivity extends BaseVbActivity<ActivityMainBinding> {

    private TextView tishi;
    List<Fragment> fragments = new ArrayList<>();
    public boolean useCacheConfig = false;
    private float countSize;
    private float currentSize;
    private InitBean initData;
    private String newApkUrl;
    private OnActivityMethodListener onActivityMethodListener;

    private final Handler mHandler = new Handler();

    private long mExitTime = 0;

    private long exitTime = 0;
    /**
     * Becomes true only when a stored server version exists and is not newer than the installed
     * one.
     */
    private boolean isNotice = false;

    /**
     * A page registers through setOnActivityMethodListener. dispatchKeyEvent is told about every
     * key event but cannot consume it, while onKeyUp returning true skips the activity's default
     * key-up handling.
     */
    public interface OnActivityMethodListener {
        void dispatchKeyEvent(KeyEvent event);

        boolean onKeyUp(int keyCode, KeyEvent event);
    }

    @Override
    protected void init() {
        // Reset first, then read the "useCache" extra; it stays false when the intent has no
        // extras.
        useCacheConfig = false;
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            useCacheConfig = bundle.getBoolean("useCache", false);
        }

        initVp();

        // The menu item's order value is used as the page index, so menu orders must match the
        // fragment positions 0 to 3 set in initVp.
        mBinding.bottomNav.setOnNavigationItemSelectedListener(item -> {
            mBinding.vp.setCurrentItem(item.getOrder(), false);
            return true;
        });
        initExtendNavigation();

        // Keeps the sync two-way: swiping pages checks the menu item at the same position.
        mBinding.vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mBinding.bottomNav.getMenu().getItem(position).setChecked(true);
            }
        });
        // Must load before getAppVersion, which returns without action when this is null.
        initData = MMkvUtils.loadInitBean("");

        // 获取app版本
        getAppVersion();

        loadAd();

    }

    private void initExtendNavigation() {
        String tabExtendJson = Hawk.get("HomeTabExtend", null);
        HomeTabExtend tabExtend = null;
        try {
            tabExtend = new Gson().fromJson(tabExtendJson, HomeTabExtend.class);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // Menu item index 2 is the extension page. If the stored JSON is missing or fails to
        // parse, tabExtend stays null and the title is set to null.
        mBinding.bottomNav.getMenu().getItem(2).setTitle(tabExtend != null ? tabExtend.name : null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just at launch, so turning on a proxy or VPN while the app is
        // in the background also sends the user back to QidongActivity.
        if (isUseProxy() || isUseVpn()) {
            Toast.makeText(this, "请关闭代理或者VPN,APP已自动退出", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, QidongActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private Boolean isProxyNet(Context context) {
        String proxyHost = System.getProperty("http.proxyHost");
        // The port defaults to -1, so a host with no port set gives false. Host "proxy" with port
        // "8080" gives true. A non-numeric port throws here.
        int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "-1"));
        return (proxyHost != null && !proxyHost.isEmpty() && proxyPort != -1);
    }

    private boolean isUseProxy() {
        return isProxyNet(this);
    }

    private boolean isUseVpn() {
        try {
            // Any failure while listing interfaces counts as no VPN.
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    // Interfaces that are down or have no address are skipped before their names
                    // are checked.
                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        return true; // The VPN is up
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * List order fixes page positions: 0 home, 1 live, 2 extension, 3 my. onBackPressed casts
     * index 0 to HomeFragment, and initExtendNavigation titles index 2.
     */
    private void initVp() {
        fragments.add(new HomeFragment());
        fragments.add(new LiveFragment());
        fragments.add(new ExtendFragment());
        fragments.add(new MyFragment());
        mBinding.vp.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        // A limit equal to the page count keeps every page alive after its first load.
        mBinding.vp.setOffscreenPageLimit(fragments.size());
    }

    @Override
    public void onBackPressed() {
        // From the extension page, back jumps to home instead of exiting.
        if (mBinding.vp.getCurrentItem() == 2) {
            mBinding.vp.setCurrentItem(0);
            return;
        }
        HomeFragment homeFragment = (HomeFragment) fragments.get(0);
        if (!homeFragment.isAdded()) {
            confirmExit();
            return;
        }

        // 当前分类页先尝试恢复视图，再回到第一个分类，都不行则退出
        List<BaseLazyFragment> pages = homeFragment.getAllFragments();
        if (pages.isEmpty()) {
            confirmExit();
            return;
        } else {
            // getTabIndex is used directly as an index, so it must stay within the home fragment's
            // page list.
            BaseLazyFragment currPage = pages.get(homeFragment.getTabIndex());

            if (currPage instanceof GridFragment) {
                // Tries the grid's own restore first, then a move to the first tab, and asks to
                // exit only when both return false.
                if (!((GridFragment) currPage).restoreView() && !homeFragment.scrollToFirstTab())
                    confirmExit();
            } else {
                confirmExit();
            }
        }


    }

    private void confirmExit() {
        // Needs two presses within 2000 ms. A press at 10000 ms with exitTime 0 shows the toast
        // and stores 10000. A press at 11500 ms is 1500 ms later, so every activity is finished
        // and the process is killed. A press at 12500 ms would show the toast again.
        if (System.currentTimeMillis() - exitTime > 2000) {
            ToastUtils.showShort("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            ActivityUtils.finishAllActivities(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * 获取app版本
     */
    private void getAppVersion() {
        // Versions are compared part by part: numeric parts as numbers, so "5.10.0" counts as newer
        // than "5.8.8", other parts as lowercase strings. A missing part counts as "0".
        if (initData != null && ToolUtils.isNotEmpty(initData.msg.appBb)) {
            // Tracing "5.10.0" against installed "5.8.8": part 0 is 5 vs 5, equal; part 1 is 10 vs
            // 8, so cmp is 1 and the dialog shows. "5.8.8" against "5.8" compares 8 with the
            // filler "0", so the stored version is newer.
            String[] newVersion = initData.msg.appBb.toLowerCase().split("\\.");
            String[] oldVersion = ToolUtils.getVersion(mContext).toLowerCase().split("\\.");
            int cmp = 0;
            for (int i = 0; cmp == 0 && i < Math.max(newVersion.length, oldVersion.length); i++) {
                String n = i < newVersion.length ? newVersion[i] : "0", o = i < oldVersion.length ? oldVersion[i] : "0";
                // The 18-digit cap keeps numeric parts within long range. Longer or non-numeric
                // parts, such as "8b", fall back to string order.
                cmp = n.matches("\\d{1,18}") && o.matches("\\d{1,18}") ? Long.compare(Long.parseLong(n), Long.parseLong(o)) : n.compareTo(o);
            }
            if (cmp > 0) showUpdateDialog(initData.msg.appNshow, initData.msg.appNurl, initData.msg.gxqx);
            else isNotice = true;
        }
    }

    /**
     * 更新app
     */
    private void showUpdateDialog(String appNshow, String appNurl, int gxqx) {
        HomeDialog.Builder builder = new HomeDialog.Builder(mContext);
        builder.setTitle("发现新版本 version " + initData.msg.appBb);
        // Semicolons become line breaks, with none after the last part: "a;b;c" becomes "a\nb\nc".
        String[] lines = appNshow.split(";");
        String message = "";
        for (int i = 0; i < lines.length; i++) {
            if (i == lines.length - 1) message += lines[i];
            else message += lines[i] + "\n";
        }
        builder.setMessage(message);
        // When gxqx is 2, only the download button is offered. Any other value also adds an ignore
        // button that just dismisses the dialog.
        if (gxqx == 2) {
            builder.setPositiveButton("立即下载更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appNurl));
                    startActivity(intent);
                }
            });
        } else {
            builder.setPositiveButton("立即下载更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appNurl));
                    startActivity(intent);
                }
            });
            builder.setNeutralButton("忽略该版本", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        Dialog dialog = builder.create();
        // Since the dialog cannot be cancelled, only its buttons can act on it.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A listener that returns true stops the base key-up handling.
        if (onActivityMethodListener != null && onActivityMethodListener.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Clears the bundle before passing it on, so the base implementation finds no saved
        // entries to restore.
        savedInstanceState.clear();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (onActivityMethodListener != null) {
            onActivityMethodListener.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnActivityMethodListener(OnActivityMethodListener listener) {
        this.onActivityMethodListener = listener;
    }

    private void loadAd() {
    }

}
