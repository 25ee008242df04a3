/*
 * An image toggle button with separate on and off drawables for each of the two themes. A tap
 * flips the state and notifies the listener. setChecked changes only the image, so programmatic
 * changes stay silent.
 */
package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.Westwingx.LEDBluetoothFlux.R;

public class StartWarButton extends AppCompatImageView {
    private int onResId = R.drawable.tz_btn_on;
    private int offResId = R.drawable.tz_btn_off;

    private int onResId2 = R.drawable.tz_btn_on_2;
    private int offResId2 = R.drawable.tz_btn_off_2;

    private boolean isDefaultTheme = true;
    boolean checked = false;

    private OnCheckChangeListener checkListener;

    public interface OnCheckChangeListener {
        void onCheckChanged(boolean isChecked);
    }

    public StartWarButton(Context context) {
        super(context);
        initView();
    }

    public StartWarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public StartWarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setImageResource(checked ? onResId : offResId);
        // The state is flipped before the listener is called, so the listener receives the new
        // value.
        setOnClickListener(view -> {
            setChecked(!checked);
            if(checkListener != null) checkListener.onCheckChanged(checked);
        });
    }

    /**
     * Keeps the checked state and only swaps to that theme's drawable; themes other than 1 and 2
     * are ignored.
     */
    public void setStyle(int theme) {
        int resId = -1;
        if(theme == 1) {
            isDefaultTheme = true;
            resId = checked ? onResId : offResId;
        }else if(theme == 2) {
            isDefaultTheme = false;
            resId = checked ? onResId2 :offResId2;
        }else
            return;
        setImageResource(resId);
    }

    public void setChecked(boolean isChecked) {
        checked = isChecked;
        // Picks one of four drawables, by checked state first and then by theme.
        int res = checked ? isDefaultTheme ? onResId : onResId2 : isDefaultTheme ? offResId : offResId2;
        setImageResource(res);
    }

    public void setOnCheckChangeListener(OnCheckChangeListener listener) {
        checkListener = listener;
    }
}
