/*
 * Native view that NotificationManager hands to React Native. Each constructor inflates one layout
 * into this LinearLayout and keeps a reference to the WebView found in it.
 */
package com.alnero.guninday.notification;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;

import com.alnero.guninday.R;

public class NotificationView extends LinearLayout {
    /**
     * Stays null if the inflated layout has no view with the wv_edge ID.
     */
    WebView mWebView;

    public NotificationView(Context context) {
        super(context);
        initializeViews(context, null);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context, attrs);
    }

    public NotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context, attrs);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NotificationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context, attrs);
    }

    /**
     * Sets full width and content height before inflating. With attachToRoot true the layout
     * becomes this view's child and the returned view is this object, so findViewById searches the
     * inflated children.
     */
    private void initializeViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View view = inflater.inflate(R.layout.view_tdi_ads_view, this, true);

        mWebView = view.findViewById(R.id.wv_edge);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

}
