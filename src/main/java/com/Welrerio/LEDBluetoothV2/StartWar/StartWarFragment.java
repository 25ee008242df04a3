/*
 * Builds the LED control screen and keeps its widgets, the connected devices and saved preferences
 * in step. The colour bar and brightness bar only update the on-screen previews, the ship and the
 * halo. A colour is sent to the devices, through CommandBuilder and CommManager, only when the
 * ship reports a painted segment. Five DIY slots save the current colour and brightness to
 * AppPreferences on long press and load them back into the bars on tap; onCreateView restores them
 * after every listener is wired. Tapping the halo switches all themed widgets between two themes,
 * and the guide overlay shows a one-time logo intro.
 */
package com.Welrerio.LEDBluetoothV2.StartWar;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarBorderColorView;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarBrightnessBar;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarButton;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarColorBar;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarRGBView;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarShipView;
import com.all.wifi.IpUtil;

import java.util.ArrayList;

import smb.android.util.ColorUtils;

public class StartWarFragment extends Fragment {

    private StartWarColorBar colorBar;
    private StartWarBrightnessBar brightnessBar;
    private StartWarShipView shipView;
    private StartWarButton powerButton, guideButton;
    private StartWarRGBView rgbView;
    private FrameLayout rootLayout;
    private StartWarBorderColorView borderView1, borderView2, borderView3, borderView4, borderView5;

    private ImageView logoTips, arrowImage2, arrowImage;
    private TextView logoText, tipsText;
    private RelativeLayout guideLayout;

    private boolean blackBackground = true;
    private int progress = 0;
    private boolean logoShown = false;

    /**
     * Filled from the "DeviceUniIDs" argument and used as the target list for every command that
     * sendDeviceColor sends.
     */
    private String[] deviceIds;
    private int deviceType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When arguments are present they must hold a "DeviceUniIDs" list; if the list is missing,
        // idList is null and size() throws.
        if (getArguments() != null) {
            ArrayList<String> idList = getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[idList.size()];
            // The array is created at the list's exact size, so toArray fills it in place and
            // returns that same array.
            deviceIds = idList.toArray(deviceIds);

            deviceType = getArguments().getInt("DeviceType");
        }

        View v = inflater.inflate(R.layout.fragment_start_war, container, false);

        colorBar = v.findViewById(R.id.color_bar);
        rgbView = v.findViewById(R.id.logo);
        brightnessBar = v.findViewById(R.id.bright_bar);
        powerButton = v.findViewById(R.id.btn);
        guideButton = v.findViewById(R.id.btn_guide);
        shipView = v.findViewById(R.id.ship);
        rootLayout = v.findViewById(R.id.fl_root);

        guideLayout = v.findViewById(R.id.rl_guide);
        borderView1 = v.findViewById(R.id.view_1);
        borderView2 = v.findViewById(R.id.view_2);
        borderView3 = v.findViewById(R.id.view_3);
        borderView4 = v.findViewById(R.id.view_4);
        borderView5 = v.findViewById(R.id.view_5);

        logoTips = v.findViewById(R.id.logo_tips);
        arrowImage2 = v.findViewById(R.id.img_arrow2);
        logoText = v.findViewById(R.id.tv_logo);
        arrowImage = v.findViewById(R.id.img_arrow);
        tipsText = v.findViewById(R.id.tv_tips);

        // A colour change only refreshes the previews, scaled by the brightness bar's current
        // value; nothing reaches the devices until a ship segment is painted.
        colorBar.setOnColorChangeListener(color -> {
            // 顺便告诉飞船头吧
            updateShipColor(color, brightnessBar.getCurrentProgress());
            // 告诉光环吧
            rgbView.setColorNumber(color);
        });

        powerButton.setOnCheckChangeListener(isOn -> shipView.setTouchEnabled(isOn));
        // StartWarButton.setChecked does not call the power button's listener, so ship touch is
        // enabled here directly, in the same state the power button is set to.
        guideButton.setOnCheckChangeListener(isOn -> {
            shipView.setTouchEnabled(isOn);
            powerButton.setChecked(isOn);
            if(isOn)
                showIntroLogo();
        });

        // blackBackground starts true, so the first tap switches to theme 2 (background image) and
        // the next tap back to theme 1 (black). Every themed view gets the same value so they stay
        // matched.
        rgbView.setOnClickListener(view -> {
            blackBackground = !blackBackground;
            int theme = 1;
            if (blackBackground) {
                rootLayout.setBackgroundColor(Color.BLACK);
                theme = 1;
                rgbView.setTheme(theme);
            } else {
                rootLayout.setBackgroundResource(R.drawable.start_background_2);
                theme = 2;
                rgbView.setTheme(theme);
            }
            colorBar.setTheme(theme);
            brightnessBar.setStyle(theme);
            powerButton.setStyle(theme);
            shipView.setTheme(theme);
            borderView1.setStyle(theme);
            borderView2.setStyle(theme);
            borderView3.setStyle(theme);
            borderView4.setStyle(theme);
            borderView5.setStyle(theme);
        });

        // DIY颜色保存, 长按按钮保存当前颜色
        // 长按 1, 2, 3, 4, 5
        borderView1.setOnLongClickListener(view -> {
            // Returning true consumes the long press, so the slot's click handler does not also
            // load the colour. A brightness of 0 makes the slot show as empty, while the
            // preferences still store 0, so the slot also loads as empty on the next restore.
            int color = colorBar.getCurrentColor();
            int brightness = brightnessBar.getCurrentProgress();
            borderView1.setColorAndBrightness(color, brightness);
            AppPreferences.getInstance().putInt("START_WAR_COLOR_DIY_1", color);
            AppPreferences.getInstance().putInt("START_WAR_LIGHT_DIY_1", brightness);
            return true;
        });
        borderView2.setOnLongClickListener(view -> {
            int color = colorBar.getCurrentColor();
            int brightness = brightnessBar.getCurrentProgress();
            borderView2.setColorAndBrightness(color, brightness);
            AppPreferences.getInstance().putInt("START_WAR_COLOR_DIY_2", color);
            AppPreferences.getInstance().putInt("START_WAR_LIGHT_DIY_2", brightness);
            return true;
        });
        borderView3.setOnLongClickListener(view -> {
            int color = colorBar.getCurrentColor();
            int brightness = brightnessBar.getCurrentProgress();
            borderView3.setColorAndBrightness(color, brightness);
            AppPreferences.getInstance().putInt("START_WAR_COLOR_DIY_3", color);
            AppPreferences.getInstance().putInt("START_WAR_LIGHT_DIY_3", brightness);
            return true;
        });
        borderView4.setOnLongClickListener(view -> {
            int color = colorBar.getCurrentColor();
            int brightness = brightnessBar.getCurrentProgress();
            borderView4.setColorAndBrightness(color, brightness);
            AppPreferences.getInstance().putInt("START_WAR_COLOR_DIY_4", color);
            AppPreferences.getInstance().putInt("START_WAR_LIGHT_DIY_4", brightness);
            return true;
        });
        borderView5.setOnLongClickListener(view -> {
            int color = colorBar.getCurrentColor();
            int brightness = brightnessBar.getCurrentProgress();
            borderView5.setColorAndBrightness(color, brightness);
            AppPreferences.getInstance().putInt("START_WAR_COLOR_DIY_5", color);
            AppPreferences.getInstance().putInt("START_WAR_LIGHT_DIY_5", brightness);
            return true;
        });

        // 普通点击, 读取颜色
        // 普通点击DIY按钮, 读取该按钮对应的颜色和亮度
        borderView1.setOnClickListener(view -> {
            // An empty slot reports -1 and is skipped, so tapping it leaves the bars unchanged.
            // brightnessBar.setProgress does not notify its listener, which is why updateShipColor
            // is called explicitly below.
            int brightness = borderView1.getBrightness();
            if (brightness > 100 || brightness < 0)
                return;
            int color = borderView1.getCurrentColor();
            // 设置色环
            colorBar.setColor(color);
            // 设置亮度
            brightnessBar.setProgress(brightness);
            // 设置光环颜色
            rgbView.setColorNumber(color);
            // 设置飞船颜色
            updateShipColor(color, brightness);
        });
        borderView2.setOnClickListener(view -> {
            int brightness = borderView2.getBrightness();
            if (brightness > 100 || brightness < 0)
                return;
            int color = borderView2.getCurrentColor();
            // 设置色环
            colorBar.setColor(color);
            // 设置亮度
            brightnessBar.setProgress(brightness);
            // 设置光环颜色
            rgbView.setColorNumber(color);
            // 设置飞船颜色
            updateShipColor(color, brightness);
        });
        borderView3.setOnClickListener(view -> {
            int brightness = borderView3.getBrightness();
            if (brightness > 100 || brightness < 0)
                return;
            int color = borderView3.getCurrentColor();
            // 设置色环
            colorBar.setColor(color);
            // 设置亮度
            brightnessBar.setProgress(brightness);
            // 设置光环颜色
            rgbView.setColorNumber(color);
            // 设置飞船颜色
            updateShipColor(color, brightness);
        });
        borderView4.setOnClickListener(view -> {
            int brightness = borderView4.getBrightness();
            if (brightness > 100 || brightness < 0)
                return;
            int color = borderView4.getCurrentColor();
            // 设置色环
            colorBar.setColor(color);
            // 设置亮度
            brightnessBar.setProgress(brightness);
            // 设置光环颜色
            rgbView.setColorNumber(color);
            // 设置飞船颜色
            updateShipColor(color, brightness);
        });
        borderView5.setOnClickListener(view -> {
            int brightness = borderView5.getBrightness();
            if (brightness > 100 || brightness < 0)
                return;
            int color = borderView5.getCurrentColor();
            // 设置色环
            colorBar.setColor(color);
            // 设置亮度
            brightnessBar.setProgress(brightness);
            // 设置光环颜色
            rgbView.setColorNumber(color);
            // 设置飞船颜色
            updateShipColor(color, brightness);
        });

        // 亮度栏, 同时改变飞船的颜色
        brightnessBar.setOnProgressChangeListener(p -> {
            progress = p;
            updateShipColor(colorBar.getCurrentColor(), progress);
        });

        // Taps on the overlay are ignored until showIntroLogo has set logoShown; after that, one
        // tap hides it.
        guideLayout.setOnClickListener(view -> {
            // 点击消除引导页
            if(logoShown)
                guideLayout.setVisibility(View.GONE);
        });

        // A segment painted on the ship sends the colour bar's colour; the ship's own colour is the
        // preview, already dimmed.
        shipView.setOnColorChangeListener((colorIndex, color) -> sendDeviceColor(colorIndex, colorBar.getCurrentColor()));

        // Runs last, so every slot view and bar it reads already exists; the first line also gives
        // the ship its initial preview colour.
        restoreDiyColors();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Each slot has a colour key and a brightness key with the same number. A missing key reads as
     * -1, and setColorAndBrightness then shows that slot as an empty white "DIY" slot.
     */
    private void restoreDiyColors() {
        updateShipColor(colorBar.getCurrentColor(), brightnessBar.getCurrentProgress());

        int color = AppPreferences.getInstance().getInt("START_WAR_COLOR_DIY_1", -1);
        int brightness = AppPreferences.getInstance().getInt("START_WAR_LIGHT_DIY_1", -1);
        borderView1.setColorAndBrightness(color, brightness);

        color = AppPreferences.getInstance().getInt("START_WAR_COLOR_DIY_2", -1);
        brightness = AppPreferences.getInstance().getInt("START_WAR_LIGHT_DIY_2", -1);
        borderView2.setColorAndBrightness(color, brightness);

        color = AppPreferences.getInstance().getInt("START_WAR_COLOR_DIY_3", -1);
        brightness = AppPreferences.getInstance().getInt("START_WAR_LIGHT_DIY_3", -1);
        borderView3.setColorAndBrightness(color, brightness);

        color = AppPreferences.getInstance().getInt("START_WAR_COLOR_DIY_4", -1);
        brightness = AppPreferences.getInstance().getInt("START_WAR_LIGHT_DIY_4", -1);
        borderView4.setColorAndBrightness(color, brightness);

        color = AppPreferences.getInstance().getInt("START_WAR_COLOR_DIY_5", -1);
        brightness = AppPreferences.getInstance().getInt("START_WAR_LIGHT_DIY_5", -1);
        borderView5.setColorAndBrightness(color, brightness);
    }

    /**
     * Only the preview is dimmed this way. By the mapping's bounds, brightness 100 keeps the full
     * colour and brightness 1 keeps 31 percent, so any brightness above zero stays visible; 0 or
     * less paints the ship black.
     */
    private void updateShipColor(int color, int brightness) {
        if(brightness > 0) {
            // 亮度 1..100 映射到 31..100
            float mapped = IpUtil.mapRange(1.0F, 100.0F, 31.0F, 100.0F, brightness);
            float factor = mapped / 100.0F;
            color = ColorUtils.adjustBrightness(color, factor);
            shipView.setColor(color);
        }else
            shipView.setColor(Color.BLACK);
    }

    /**
     * The device colour is scaled by the raw fraction progress/100 rather than the preview's
     * 31..100 mapping. Below 100 the device therefore gets a darker colour than the ship shows: at
     * brightness 1 the device gets 1 percent and the preview 31 percent. colorIndex is passed as
     * both of the first two builder arguments.
     */
    private void sendDeviceColor(int colorIndex, int color) {
        // 算对亮度
        color = ColorUtils.adjustBrightness(color, brightnessBar.getCurrentProgress()/100f);
        byte[] buffer = CommandBuilder.buildColorCommand(colorIndex,
                colorIndex,
                Color.red(color),
                Color.green(color),
                Color.blue(color));
        CommManager.getInstance().send(deviceIds, buffer);
    }

    /**
     * The "START_WAR_SHOW_LOGO" flag defaults to true and is cleared on first use, so the intro
     * runs once for each preference store. Later calls hide the whole guide overlay straight away.
     */
    private void showIntroLogo() {
        if(AppPreferences.getInstance().getBoolean("START_WAR_SHOW_LOGO", true)) {
            logoShown = true;
            AppPreferences.getInstance().putBoolean("START_WAR_SHOW_LOGO", false);
            guideButton.setVisibility(View.GONE);
            tipsText.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);
            logoTips.setVisibility(View.VISIBLE);
            logoText.setVisibility(View.VISIBLE);
            arrowImage2.setVisibility(View.VISIBLE);
        }else
            guideLayout.setVisibility(View.GONE);
    }

}
