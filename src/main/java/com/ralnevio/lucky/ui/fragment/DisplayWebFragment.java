/*
 * Hosts a WebView that loads the page passed as the "url" argument, with the stored login cookie,
 * and turns certain links on that page into app actions. shouldOverrideUrlLoading sends URLs
 * containing known keywords through a one-second throttle to openAction. openAction picks one
 * action by keyword: close the screen, save a login, load the DZP page with a device header, open
 * product detail, top-up or share, or hand the link to another app. Other links open outside the
 * app when enableJump is set and load in place otherwise. Page images stay blocked, and the
 * EmptyView covers the page, until a delayed check after each page finishes. A receiver registered
 * in onCreateView and removed in onDestroy shows share results.
 */
package com.ralnevio.lucky.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralnevio.d.DeviceKeyGenerator;
import com.ralnevio.lucky.Lucky;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.shared.ShareInfo;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.ui.activity.Home;
import com.ralnevio.lucky.ui.activity.LoginActivity;
import com.ralnevio.lucky.ui.activity.LuckyDetailActivity;
import com.ralnevio.lucky.ui.activity.PayTopUpActivity;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.noties.scrollable.CanScrollVerticallyDelegate;

public class DisplayWebFragment extends StatedFragment implements EmptyView.OnReloadListener, CanScrollVerticallyDelegate {

    /**
     * Set in initViews; onReload and onBackPressed use it without a null check, so they need
     * onCreateView to have run.
     */
    protected WebView mWebView;

    private EmptyView mEmptyView;

    private String url;

    /**
     * Set by onReceivedError and cleared only in onReload, so after one failure every later
     * finished page still shows the failed state until the user reloads.
     */
    private boolean isFailed;

    /**
     * Posts the 200 ms delayed state switch from onPageFinished on the thread that created the
     * fragment.
     */
    private Handler mUiHandler = new Handler();

    /**
     * When true, ordinary links leave the app through an ACTION_VIEW intent instead of loading in
     * this WebView.
     */
    private boolean enableJump = false;

    /**
     * When true, the first load goes through loadDZP instead of loading the given URL.
     */
    private boolean isDZP;

    private SharedReceiver mReceiver;
    
    /**
     * Time of the last share broadcast; SharedReceiver uses it to drop repeats.
     */
    private long lastWxTime;
    
    /**
     * Throttle window in milliseconds, shared by link actions and share broadcasts.
     */
    private static final int LIMIT_TIME = 1000;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.take_money, null);
        // The fragment must be created with arguments; if "url" is absent or empty, nothing is
        // loaded.
        url = getArguments().getString("url");
        initViews(root, url);
        // Registered on the hosting activity so share result broadcasts reach SharedReceiver;
        // onDestroy unregisters it.
        initSharedReceiver();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    public void initViews(View root, String url) {
        mWebView = (WebView) root.findViewById(R.id.web_view);
        mEmptyView = (EmptyView) root.findViewById(R.id.emtpy);
        mEmptyView.setOnReloadListener(this);
        enableJump = getArguments().getBoolean("enableJump", false);
        isDZP = getArguments().getBoolean("isDZP", false);
        initWebView();
        // initWebView runs first so the clients and settings are in place before anything loads;
        // cookies are then applied again for the URL's host.
        if (!TextUtils.isEmpty(url)) {
            refreshCookie(url);
            if (isDZP) {
                loadDZP(mWebView, url);
            } else {
                mWebView.loadUrl(url);
            }

        }
    }

    private void initSharedReceiver() {
        mReceiver = new SharedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnevio.richread.ACTION_SHARED");
        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * Applies the one stored cookie string to the URL's host. An empty stored cookie clears every
     * cookie in the shared CookieManager instead.
     */
    public void refreshCookie(String url) {
        String cookie = Preferences.getCookie();
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        RLog.d(" host >>>>   " + host);
        CookieSyncManager.createInstance(Lucky.S_CTX);
        RLog.d(" set Cookie >>>>   " + !TextUtils.isEmpty(cookie));
        CookieManager cookieManager = CookieManager.getInstance();
        if (TextUtils.isEmpty(cookie)) {
            cookieManager.removeAllCookie();
        } else {
            CookieManager.setAcceptFileSchemeCookies(true);
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(host, cookie);
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Lets the host switch pages with fresh cookies; it always loads the URL directly, even in a
     * fragment opened in DZP mode.
     */
    public void reLoad(String url) {
        refreshCookie(url);
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void initWebView() {
        WebSettings settings = mWebView.getSettings();
        // enable javascript
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setSaveFormData(true);
        settings.setSavePassword(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setSupportZoom(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        settings.setSupportMultipleWindows(true);
        mWebView.setLongClickable(true);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setDrawingCacheEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Network images stay blocked until the delayed check in onPageFinished unblocks them on a
        // page that did not fail.
        settings.setBlockNetworkImage(true);

        // Reads the url field, not the initViews parameter. The cookie jar is wiped first, and the
        // cookie is set for the full URL, while refreshCookie later sets it for the host alone.
        String cookie = Preferences.getCookie();
        if (!TextUtils.isEmpty(url)) {
            CookieSyncManager.createInstance(Lucky.S_CTX);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            if (TextUtils.isEmpty(cookie)) {
                cookieManager.removeAllCookie();
            } else {
                cookieManager.setAcceptCookie(true);
                cookieManager.setCookie(url, cookie);
                CookieSyncManager.getInstance().sync();
            }
        }

        mWebView.setWebChromeClient(new WebChromeClient());

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                RLog.d("shouldOverrideUrlLoading Url >>>>>   " + url);
                // app actions are throttled to one per second
                if (url.contains("lydbclick") || url.contains("productid") || url.contains("recharge")
                        || url.contains("shareTitle") || url.contains("DZP") || url.contains("registerSuccess")
                        || url.contains("closeThisPage")) {
                    synchronized (lock) {
                        long now = System.currentTimeMillis();
                        // lastLoad is updated even when an action is dropped, so a burst keeps
                        // pushing the window on: taps at 5000, 5600 and 6300 ms open only the
                        // first, because each later tap is under 1000 ms after the one before.
                        if (now - lastLoad > LIMIT_TIME) {
                            lastLoad = now;
                            // The URL is percent-decoded before its parameters are matched, so
                            // values such as share titles reach openAction decoded.
                            openAction(view, URLDecoder.decode(url));
                        }
                        lastLoad = now;
                    }
                } else {
                    // With enableJump, every non-action link, ordinary web pages included, goes to
                    // another app.
                    if (enableJump) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else
                        view.loadUrl(url);
                }
                // Returning true claims every URL, so the WebView never navigates on its own;
                // in-place loads happen only through view.loadUrl above.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                isFailed = true;
                RLog.d("web load failed .....");
                mEmptyView.switchView(EmptyView.EMPTY_FAILED);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                CookieManager cookieManager = CookieManager.getInstance();
                String CookieStr = cookieManager.getCookie(url);
                RLog.d("webcookie", "Cookies set = " + !TextUtils.isEmpty(CookieStr));
                // The EmptyView is switched 200 ms after the page finishes and reads isFailed only
                // then, so an error reported in that gap still shows the failed state.
                mUiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isFailed) {
                            mEmptyView.switchView(EmptyView.EMPTY_FAILED);
                        } else {
                            mEmptyView.switchView(EmptyView.EMPTY_NON);
                            view.getSettings().setBlockNetworkImage(false);
                        }
                    }

                }, 200);
            }
        });
    }

    private void loadDZP(WebView view, String url) {
        HashMap<String, String> header = new HashMap<String, String>();
        // The same timestamp string goes to both DeviceKeyGenerator.gk, whose result becomes the
        // DEVICE-KEY header, and Utils.getADUrl, which builds the query.
        String time = System.currentTimeMillis() + "";
        String deviceKey = DeviceKeyGenerator.gk(Lucky.S_CTX, time);
        header.put("DEVICE-KEY", deviceKey);
        String finalUrl = "http://dzp.example/?" + Utils.getADUrl(view.getSettings().getUserAgentString(), time);
        view.loadUrl(finalUrl, header);
        RLog.d("url = " + finalUrl);
    }

    /**
     * Time of the last link action, whether it ran or was dropped; read and written only while
     * holding lock.
     */
    private long lastLoad = 0;

    private Object lock = new Object();

    /**
     * Checks run in order, so a URL carrying several keywords runs only the first match, and
     * closeThisPage beats all others. These tests need the "=1" or "=" forms, so a URL that passed
     * the looser test in shouldOverrideUrlLoading, for example one with DZP but not DZP=1, does
     * nothing.
     */
    private void openAction(WebView view, String url) {
        if (url.contains("closeThisPage")) {
            getActivity().finish();
        } else if (url.contains("registerSuccess")) {
            // only the app's own pages may sign a user in
            if (!"0.lucky-app.example".equals(Uri.parse(String.valueOf(view.getUrl())).getHost())) {
                return;
            }
            Uri uri = Uri.parse(url);
            String phone = uri.getQueryParameter("phone");
            String password = uri.getQueryParameter("password");
            RLog.d("phone = " + phone);
            // The phone number also becomes the username. Home is started with the refresh display
            // mode and CLEAR_TOP plus SINGLE_TOP before this screen closes.
            UserData user = new UserData();
            user.phone = phone;
            user.password = password;
            user.username = phone;
            user.isAnonymous = false;
            Preferences.saveUserInfo(user);
            Intent i = new Intent(getActivity(), Home.class);
            i.putExtra(Home.DISPLAY_MODE, Home.DISPLAY_MODE_REFRESH);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            getActivity().finish();
        } else if (url.contains("DZP=1")) {
            // Loads the fixed DZP address through loadDZP and starts the TCAgent page timer that
            // onBackPressed ends.
            loadDZP(view, url);
            TCAgent.onPageStart(getActivity(), "dazuanpan");
        } else if (url.contains("lydbclick=1")) {
            // lydbclick=1 links open outside the app through ACTION_VIEW.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (url.contains("productid=")) {
            openLuckyDetail(url);
        } else if (url.contains("recharge=")) {
            openRecharge(url);
        } else if (url.contains("shareTitle=")) {
            openShare(url);
        }
    }

    private void openLuckyDetail(String url) {
        // For example, productid=12a&x=1 gives 12a, then 12 after non-digits are stripped. A
        // result of 0, from no digits or a failed parse, opens nothing.
        String value = findProductid(url);
        if (!TextUtils.isEmpty(value)) {
            value = clearunNumber(value);
            int id = parseInt(value);
            if (id != 0) {
                Intent i = new Intent(getActivity(), LuckyDetailActivity.class);
                i.putExtra("id", id);
                startActivity(i);
            }
        }
    }

    private void openRecharge(String url) {
        // Without a saved user, the login screen opens instead. A value with no digits still opens
        // top-up, with 0, but recharge=& gives an empty value and opens nothing.
        UserData user = Preferences.getUserInfo();
        if (user == null) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else {
            String value = findRecharge(url);
            if (!TextUtils.isEmpty(value)) {
                value = clearunNumber(value);
                int payValue = parseInt(value);
                startActivity(new Intent(getActivity(), PayTopUpActivity.class).putExtra("value", payValue));
            }
        }
    }

    /**
     * Drops every character that is not an ASCII digit, so "1,000" becomes "1000" and "-5" becomes
     * "5".
     */
    private String clearunNumber(String value) {
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(value);
        value = m.replaceAll("").trim();
        return value;
    }

    private void openShare(String url) {
        // Each field falls back to the whole URL when its key is missing, because matchResult
        // returns its input when nothing matches.
        SharedDialog dialog = new SharedDialog(getActivity());
        ShareInfo info = new ShareInfo();
        info.shareTitle = findShareTitle(url);
        info.shareDescription = findShareDescription(url);
        info.shareThumbnail = findShareThumbnail(url);
        info.shareUrl = findShareUrl(url);
        dialog.setShareInfo(info);
        dialog.show();
    }

    /**
     * Returns 0 for empty, non-numeric or out-of-int-range input such as 99999999999;
     * openLuckyDetail treats 0 as nothing to open.
     */
    private int parseInt(String value) {
        int i = 0;
        try {
            i = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return i;
    }

    private String findProductid(String url) {
        String pattern = "productid=(\\S*)";
        return matchResult(pattern, url);
    }

    private String findRecharge(String url) {
        String pattern = "recharge=(\\S*)";
        return matchResult(pattern, url);
    }

    private String findShareTitle(String url) {
        String pattern = "shareTitle=(\\S*)";
        return matchResult(pattern, url);
    }

    private String findShareDescription(String url) {
        String pattern = "shareDescription=(\\S*)";
        return matchResult(pattern, url);
    }

    private String findShareThumbnail(String url) {
        String pattern = "shareThumbnail=(\\S*)";
        return matchResult(pattern, url);
    }

    private String findShareUrl(String url) {
        String pattern = "shareUrl=(\\S*)";
        return matchResult(pattern, url);
    }

    /**
     * Captures from the key up to the next whitespace, then cuts at the first '&', so
     * a?shareTitle=Hi&shareUrl=x gives Hi. An empty capture stays empty, and a missing key returns
     * the whole input.
     */
    private String matchResult(String pattern, String url) {
        Pattern p = Pattern.compile(pattern);
        Matcher match = p.matcher(url);
        String s;
        if (match.find()) {
            s = match.group(1);
            if (s.contains("&")) {
                s = s.split("&")[0];
            }
        } else {
            s = url;
        }
        return s;
    }

    @Override
    public void onReload() {
        isFailed = false;
        mWebView.loadUrl(url);
        mEmptyView.switchView(EmptyView.EMPTY_LOADING);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Only the URL is saved; onRestoreState rebuilds the WebView from it.
        outState.putString("url", url);
        super.onSaveState(outState);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // Reruns initViews on the existing view. That reapplies settings and cookies and loads the
        // saved URL, or goes through loadDZP when the isDZP argument is set.
        if (getView() != null) {
            String url = savedInstanceState.getString("url");
            initViews(getView(), url);
        }
        super.onRestoreState(savedInstanceState);
    }

    /**
     * Sends a synchronous HEAD request and returns its status code, or -1 if the request throws an
     * IOException.
     */
    private int getRespStatus(String url) {
        HttpHead head = null;
        HttpClient client = null;
        int status = -1;
        try {
            head = new HttpHead(url);
            client = new DefaultHttpClient();
            HttpResponse resp = client.execute(head);
            status = resp.getStatusLine().getStatusCode();
            RLog.d("url  " + url + "    status code " + status);
        } catch (IOException e) {
        }
        return status;
    }

    /**
     * Returns true when the WebView had history and stepped back, and false so the caller handles
     * back itself. The DZP timer ends when the URL read after goBack starts with the DZP address.
     */
    public boolean onBackPressed() {
        boolean ret = false;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            if (mWebView.getUrl().startsWith("http://dzp.example/?")) {
                TCAgent.onPageEnd(getActivity(), "dazuanpan");
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Lets the scrollable container ask the WebView; before a WebView exists, it reports that
        // it can't scroll.
        return mWebView != null && mWebView.canScrollVertically(direction);
    }

    private class SharedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long currentTime = System.currentTimeMillis();
            // A broadcast within a second of the last one is dropped but still restarts the
            // window, so repeats that are each under a second apart all fold into the first.
            if (currentTime - lastWxTime < LIMIT_TIME) {
                lastWxTime = currentTime;
            } else {
                lastWxTime = currentTime;
                Bundle b = intent.getExtras();
                if (b != null) {
                    // Bundle.getInt returns 0 for a missing code, so a result without one is shown
                    // as a success; any other code shows the failure toast.
                    int code = b.getInt("code");
                    if (code == 0) {
                        Toast.makeText(Lucky.S_CTX, "分享成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Lucky.S_CTX, "分享失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }

    }

}
