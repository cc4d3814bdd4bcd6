/*
 * Top navigation bar that inflates a back icon, a centered title and a right-side menu container
 * into itself and exposes them for callers to fill in. Every constructor runs initViews, so the
 * child references are set as soon as the view exists.
 */
package com.dorridor.gysdk.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorridor.gysdk.R;

import app.util.ScreenMetrics;

/**
 * App导航条：顶部导航栏
 **/
public class GYAppBar extends RelativeLayout {
    public final Context context;
    public ImageView backImageView;
    public TextView centerTextView;
    public LinearLayout rightMenuLayout;
    public RelativeLayout appBarLayout;
    public ScreenMetrics screenMetrics;


    public GYAppBar(Context context) {
        super(context);
        this.context = context;
        initViews();
    }
    public GYAppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }
    public GYAppBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Inflates with this view as parent, so the layout's children are attached here and
     * findViewById can locate them; a layout lacking any of these ids leaves that field null.
     */
    public final void initViews() {
        screenMetrics = ScreenMetrics.getInstance();
        inflate(context, R.layout.gy_layout_app_bar, this);
        backImageView = findViewById(R.id.iv_back);
        centerTextView = findViewById(R.id.tv_title_center);
        rightMenuLayout = findViewById(R.id.ll_right_menu);
        appBarLayout = findViewById(R.id.rl_layout_title_bar);
    }

    /**
     * These getters return the inflated children so callers can set the title, add menu items or
     * hook the back icon.
     */
    public RelativeLayout getAppBarLayout() {
        return this.appBarLayout;
    }
    public TextView getCenterTextView() {
        return this.centerTextView;
    }
    public LinearLayout getRightMenuLayout() {
        return this.rightMenuLayout;
    }
    public ImageView getBackImageView() {
        return this.backImageView;
    }
}
