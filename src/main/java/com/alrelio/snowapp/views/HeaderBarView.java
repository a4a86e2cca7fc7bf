/*
 * Inflates the header layout into itself and forwards clicks on its left and right areas to the
 * one listener set with setOnViewClick. A click with no listener set does nothing. The title and
 * the left area's visibility are set from outside.
 */
package com.alrelio.snowapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelio.snowapp.R;

/**
 * The app's own header: a back control on the left (返回), a title and a right area.
 */
public class HeaderBarView extends RelativeLayout {

    public interface onViewClick {
        void leftClick(View v);

        void rightClick(View v);
    }

    private final View mLeftLayout;
    private final View mRightLayout;
    private final TextView mTitle;
    /**
     * Can be set or replaced at any time after construction, since the click handlers read it at
     * each click.
     */
    private onViewClick mOnViewClick;

    public HeaderBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the layout's views directly to this RelativeLayout, so
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_header_bar, this);
        mLeftLayout = findViewById(R.id.header_bar_left);
        mRightLayout = findViewById(R.id.header_bar_right);
        mTitle = findViewById(R.id.header_bar_title);
        mLeftLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnViewClick != null) {
                    mOnViewClick.leftClick(v);
                }
            }
        });
        mRightLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnViewClick != null) {
                    mOnViewClick.rightClick(v);
                }
            }
        });
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setLeftLayoutVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the left area's space in the layout while it is hidden.
        mLeftLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOnViewClick(onViewClick onViewClick) {
        mOnViewClick = onViewClick;
    }
}
