/*
 * Shows a web page inside a JavaScript-enabled WebView, loading a fixed host with the stored
 * "token" and "ue_id" preferences as query parameters. MyWebViewClient sorts each navigation: one
 * custom protocol string opens the host activity's menu, links on the same host load in the
 * WebView, and any other URL is handed to an external activity via ACTION_VIEW. initUI runs from
 * onActivityCreated because it needs the view built in onCreateView.
 */
package com.ralrano.retain;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.utils.Preferences;

import ralrano.core.utils.Trace;

public class Fornet_PluginFragment extends Fragment{
    
    public static final String TAG = Fornet_PluginFragment.class.getSimpleName();
    
    private WebView mPluginList;
    
    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fornet_plugin_fragment,
                container, false);
        return view;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must follow onCreateView, since initUI looks up the WebView through getView.
        initUI();
    }

    /**
     * 初始化界面
     * 
     * @Title: initUI
     */
    private void initUI() {
        mPluginList = (WebView) this.getView().findViewById(R.id.plugin_list);
        mPluginList.setWebViewClient(new MyWebViewClient());
        mPluginList.getSettings().setJavaScriptEnabled(true);
        // A missing preference becomes an empty string, so both query parameters are always
        // present.
        String token = Preferences.getString("token", "");
        String ue_id = Preferences.getString("ue_id", "");
        mPluginList.loadUrl("https://order.shop.example/?token="+token+"&ue_id="+ue_id);
        // The logged URL leaves out the token.
        Trace.e("mzw", "the load url ==== "+"https://order.shop.example/?ue_id="+ue_id);
    }
    
    /**
     * 继承WebViewClient
     * 
     * className：MyWebViewClient
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Trace.e("mzw", "the url ==== ||||"+url);
            // Returning true tells the WebView the URL was dealt with here and must not be loaded;
            // false lets the WebView load it.
            boolean handled = false;
            // Exact match on the page's sentinel URL; the menu only opens if the host is
            // MPSMainPager, yet the URL is consumed either way.
            if("protocol:fornet:goBackToNavigation".equals(url)) {
                // 回到导航菜单
                if(getActivity()!=null){
                    if(getActivity() instanceof MPSMainPager){
                        ((MPSMainPager)getActivity()).showMenu();
                    }
                }
                handled = true;
            }else if("order.shop.example".equals(Uri.parse(url).getHost())) {
                // This is my web site, so do not override; let my WebView load
                // the page
                handled = false;
            }else {
                // Otherwise, the link is not for a page on my site, so launch
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                // With no app able to open the URL it is only logged; the WebView still does not
                // load it.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Trace.e("mzw", "no activity for url ==== "+url);
                }
                handled = true;
            }
            return handled;
        }
    }
}
