/*
 * Extends the platform media controller with an exit image pinned to its top-right corner. Clicks
 * on that image are forwarded to the OnExitListener registered through setOnExitListener.
 */
package com.ixvifen.ipinrulerpro;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

public class CustomVideoController extends MediaController
{
    // 返回鍵
    private ImageView exit;
    private OnExitListener ExitListener;

    public CustomVideoController(Context context)
    {
        super(context);
    }

    @Override
    public void setAnchorView(View view)
    {
        // The super call comes first so the controller's own frame exists before the exit image is
        // added to it; the margins and the 80 by 80 size are in pixels.
        super.setAnchorView(view);
        // 返回鍵
        exit = new ImageView(super.getContext());
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.RIGHT | Gravity.TOP;
        frameParams.topMargin = 20;
        frameParams.rightMargin = 100;
        frameParams.width = 80;
        frameParams.height = 80;
        addView(exit, frameParams);
        exit.setImageResource(R.drawable.exit);
        exit.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hands the exit action to the listener set through setOnExitListener.
                ExitListener.OnExit();
            }
        });
    }

    public void setOnExitListener(OnExitListener listener)
    {
        ExitListener = listener;
    }

    public interface OnExitListener
    {
        void OnExit();
    }
}
