/*
 * A full-screen welcome overlay that inflates its layout into itself. It shows page dots while
 * paging and swaps them for a close control on page index 4. Tapping close removes the overlay
 * from its parent, and the overlay consumes all touches that reach it.
 */
package io.dcloud.appstream.layout;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dcloud.RInformation;

public class WelBaseLayout extends RelativeLayout {

    WelView pager;

    TextView closeButton;

    LinearLayout closeGroup;

    ViewGroup dotsContainer;

    public WelBaseLayout(Context context) {
        super(context);

        initView(context);
    }

    private void initView(Context context) {

        View.inflate(context, RInformation.DCLOUD_WEL_BASE_LAYOUT, this);

        closeButton = (TextView) findViewById(RInformation.DCLOUD_WEL_BASE_CLOSE_BNT);
        pager = (WelView) findViewById(RInformation.DCLOUD_WEL_BASE_PAGER);
        closeGroup = (LinearLayout) findViewById(RInformation.DCLOUD_WEL_BASE_CLOSE_GROUP);
        dotsContainer = (ViewGroup) findViewById(RInformation.DCLOUD_WEL_BASE_DOTS);

        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                closeWelcome();

            }
        });

        pager.setOnPageChangedListener(new WelView.OnPageChangedListener() {

            @Override
            public void onPageSelected(int pageIndex) {

                // At index 4 the dots hide and the close group shows; moving to any other index
                // reverses this.
                if (pageIndex == 4) {
                    closeGroup.setVisibility(View.VISIBLE);
                    dotsContainer.setVisibility(View.GONE);
                } else {
                    closeGroup.setVisibility(View.GONE);
                    dotsContainer.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    // 关闭欢迎页面
    private void closeWelcome() {
        // Requires the overlay to be attached to a ViewGroup parent when close is tapped.
        ViewGroup parent = (ViewGroup) this.getParent();
        parent.removeView(this);
    }

    /**
     * Returning true consumes every touch that reaches this view, so taps do not fall through to
     * views beneath the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 拦截触摸事件
        return true;
    }
}
