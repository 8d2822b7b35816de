/*
 * Lets the user pick a point on a map and returns it to the caller. The WebView shows the page
 * built by MapDocument, and its click handler calls Bridge.select. Bridge.select moves to the UI
 * thread, checks the point and updates the coordinate label. Confirm returns RESULT_OK with "lat"
 * and "lon" extras only after a point has been selected, either by a tap or by a "lat" extra in
 * the starting intent.
 */
package com.ixrizo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class MapActivity extends Activity {
    /**
     * selected stays false until select accepts a point, and it gates the confirm button.
     */
    double lat, lon; boolean selected; WebView web; TextView coords;
    int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFEDF3F2);
        root.setOnApplyWindowInsetsListener((view,insets)->{
            // Pads the root by the system bars and display cutout so content stays clear of them;
            // older releases use the system-window insets instead.
            if(Build.VERSION.SDK_INT>=30){Insets bars=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());view.setPadding(bars.left,bars.top,bars.right,bars.bottom);}
            else view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            return insets;
        }); setContentView(root); root.requestApplyInsets();
        coords=new TextView(this); coords.setTextSize(16); coords.setPadding(dp(16),dp(12),dp(16),dp(12)); coords.setText("Tocá el mapa para elegir la captura"); root.addView(coords);
        // Returning true from shouldOverrideUrlLoading keeps the WebView from navigating away from
        // the map page.
        web=new WebView(this); root.addView(web,new LinearLayout.LayoutParams(-1,0,1)); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false); web.setWebViewClient(new WebViewClient(){ @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){return true;}}); web.addJavascriptInterface(new Bridge(),"Bridge");
        // Without extras, the map starts at the default point but nothing counts as selected.
        double startLat=getIntent().getDoubleExtra("lat",-53.79), startLon=getIntent().getDoubleExtra("lon",-67.70);
        if(getIntent().hasExtra("lat")) select(startLat,startLon);
        MapDocument.load(this,web,startLat,startLon,true); LinearLayout actions=new LinearLayout(this); actions.setPadding(dp(12),dp(8),dp(12),dp(8)); root.addView(actions); Button confirm=new Button(this); confirm.setText("Confirmar ubicación"); actions.addView(confirm,new LinearLayout.LayoutParams(-1,dp(52))); confirm.setOnClickListener(v->{if(!selected){Toast.makeText(this,"Elegí un punto en el mapa",Toast.LENGTH_SHORT).show();return;}setResult(RESULT_OK,new Intent().putExtra("lat",lat).putExtra("lon",lon));finish();});
    }
    /**
     * Ignores NaN, infinite or out-of-range coordinates and keeps any earlier choice; Locale.US
     * makes the label's decimal separator a point.
     */
    void select(double latitude,double longitude){if(!Double.isFinite(latitude)||!Double.isFinite(longitude)||Math.abs(latitude)>90||Math.abs(longitude)>180)return;lat=latitude;lon=longitude;selected=true;coords.setText(String.format(Locale.US,"%.6f, %.6f",lat,lon)); }
    /**
     * JavaScript calls arrive off the UI thread, so the work is posted to it before any view is
     * touched.
     */
    public class Bridge{ @JavascriptInterface public void select(double latitude,double longitude){runOnUiThread(()->MapActivity.this.select(latitude,longitude));}}
    /**
     * Detaches the WebView from its parent before destroying it.
     */
    @Override protected void onDestroy(){if(web!=null){if(web.getParent() instanceof ViewGroup)((ViewGroup)web.getParent()).removeView(web);web.destroy();}super.onDestroy();}
}
