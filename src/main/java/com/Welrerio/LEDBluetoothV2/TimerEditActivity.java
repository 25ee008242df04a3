/*
 * Edits one timer entry for one or more devices and, on save, sends the whole timer list to those
 * devices. onCreate reads the device type, device ids, minimum firmware version, wiring data and
 * current timers from the launching Intent, picks the entry to edit or creates a new one, then
 * wires the controls. Every picker dialog and the power switch change the shared editItem and then
 * call refreshItemView to redraw. Saving runs syncTimersToDevices on a background thread, which
 * sends the device-specific timer command and re-requests timers. It then stores the list locally
 * for most device types, sets result 1 and closes.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Data.EffectType;
import com.Welrerio.LEDBluetoothV2.Data.TimerDataStore;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.CctModeDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.ModeSelectDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.ModeSelectDialogV2;
import com.Welrerio.LEDBluetoothV2.UserControl.RepeatDaysDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.RgbwModeDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.TimePickerDialog;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;

import java.text.DecimalFormat;
import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;
import smb.util.ByteUtils;
import smb.util.TimeUtils;

public class TimerEditActivity extends SMBActivityBase {
	
	/**
	 * Self-reference so the anonymous dialogs, lambdas and AsyncTask below can reach the activity
	 * without a qualified this.
	 */
	TimerEditActivity activity = this;

	LinearLayout rootLayout;
	Button cancelButton;
	Button saveButton;
	
	TextView titleText;
	TextView timeText;
	ImageButton timeButton;
	TextView dayInfoText;
	ImageButton weekInfoButton;
	
	TextView rgbLabelText;
	TextView wwInfoText;
	
	TextView powerInfoText;
	MySwitch powerSwitch;
	SwitchCompat powerSwitchCompat;
	TextView runModeText;
	TextView staticColorText;
	LinearLayout modeInfoLayout;
	ImageButton modeChangeButton;
	LinearLayout modeLayout;
	
	int deviceType;
	String[] deviceUniIds;
	/**
	 * Lowest firmware version among the target devices. At the default of 255, the "21 and version
	 * at or below 4/5" legacy branches are never taken.
	 */
	int minDeviceVersion = 255;
	WiringStruct wiringStruct;

	/**
	 * Timers already on the devices, as passed in by the caller. When an existing entry is edited,
	 * editItem is one of these objects, so edits change this list in place.
	 */
	ArrayList<TimerDetailItem> timerItems;
	TimerDetailItem editItem;
	/**
	 * Set only when no matching entry was found in onCreate. The new entry is added to the
	 * outgoing list at save time, not to timerItems.
	 */
	boolean isNewItem = false;
	
	/**
	 * Returns the first entry whose uniID matches ignoring case, or null when the id is null or
	 * nothing matches.
	 */
	private TimerDetailItem findItemByUniId(ArrayList<TimerDetailItem> list, String uniId){
		if (uniId == null)
			return null;
		for (TimerDetailItem item : list) {
			if (item.uniID.equalsIgnoreCase(uniId))
				return item;
		}
		return null;
	}
	
	/**
	 * Redraws time, repeat info, power state and mode summary from the given item. It is called
	 * after every edit, so it must fully reset each view it touches.
	 */
	private void refreshItemView(TimerDetailItem item){
		DecimalFormat dcf = new DecimalFormat("00");
		timeText.setText(TimeUtils.formatTime(activity, item.hour, item.minute));
		boolean[] days = item.getWeekDays();
		if (TimerDetailItem.isNoRepeat(days)) {
			// A one-shot timer stores a two-digit year offset. For example, year 24 becomes 2024.
			// The "00" pattern only pads, so month 3 prints as "03" and 2024 is not cut.
			int y = 2000 + item.year;
			int m = item.month;
			int d = item.day;
			dayInfoText.setText(dcf.format(y) + "-" + dcf.format(m) + "-"
					+ dcf.format(d));
		} else {
			if (TimerDetailItem.isEveryDay(days)) {
				dayInfoText.setText(getString(R.string.TIMER_Every_Day));
			} else {
				String dayInfo = "";
				// Index 0 is Monday through index 6 is Sunday. This is offset by one from
				// getWeekdayName and the repeat dialog ids, which run from 1 to 7.
				for (int i = 0; i < days.length; i++) {
					boolean dayOn = days[i];
					String w = "";
					if (i == 0)
						w = getString(R.string.TIMER_Mo) + " ";
					else if (i == 1)
						w = getString(R.string.TIMER_Tu) + " ";
					else if (i == 2)
						w = getString(R.string.TIMER_We) + " ";
					else if (i == 3)
						w = getString(R.string.TIMER_Th) + " ";
					else if (i == 4)
						w = getString(R.string.TIMER_Fr) + " ";
					else if (i == 5)
						w = getString(R.string.TIMER_Sa) + " ";
					else if (i == 6)
						w = getString(R.string.TIMER_Su) + " ";

					if (dayOn) {
						dayInfo += w;
					} else {
						// Days that are off stay in the text but are greyed through an HTML font
						// tag. Html.fromHtml below turns the tags into styled text.
						dayInfo += wrapGrayText(w);
					}
				}
				
				dayInfoText.setText(Html.fromHtml(dayInfo));
			}
		}
		// A timer that switches the light off has no mode, so the whole mode section is hidden and
		// updateModeView is skipped.
		if (!item.powerOn) {
			powerSwitch.setChecked(false);
			modeLayout.setVisibility(View.GONE);
			powerInfoText.setText(R.string.TIMER_Will_Trun_OFF);
		} else {
			powerSwitch.setChecked(true);
			modeLayout.setVisibility(View.VISIBLE);
			powerInfoText.setText(R.string.TIMER_Will_Trun_ON);
			
			updateModeView(item);
		}
	}

	/**
	 * Replaces the local store for each target device: its rows are deleted, then the same list is
	 * inserted tagged with that device's id. The items are shared objects, so deviceUniID is
	 * overwritten on each pass and holds the last id afterwards.
	 */
	private void persistTimers(ArrayList<TimerDetailItem> items){
		TimerDataStore store = new TimerDataStore(activity);
		for (String uniId : deviceUniIds) {
			store.deleteByDevice(uniId);
			
			for (TimerDetailItem item : items) {
				item.deviceUniID = uniId;
			}
			
			store.insertAll(items);
		}
	}
	
	private void syncTimersToDevices(final String[] uniIds) {
		// Works on a copy so that appending a new entry does not add it to timerItems. An edited
		// existing entry is already inside the copy.
		final ArrayList<TimerDetailItem> items = new ArrayList<TimerDetailItem>(
				timerItems);
		if (isNewItem) {
			items.add(editItem);
		}

		activity.showLoading(getString(R.string.txt_Loading));

		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				CommManager commMgr = CommManager.getInstance();

				// older firmware of type 21 uses the legacy timer command
				if (deviceType == 21 && minDeviceVersion <= 5) {
					byte[] setTimerCommand = CommandBuilder.buildTimersLegacy(items);
					AppLog.log("Set Time:" + ByteUtils.toHexString(setTimerCommand));
					commMgr.sendLegacyCommand(uniIds, setTimerCommand);
					
					try {
						Thread.sleep(500l);
					} catch (InterruptedException e) {}
					
					BleCommands.requestTimersLegacy(uniIds);
				} else if (deviceType == 245 || deviceType == 247) {
					byte[] setTimerCommand = CommHelper.buildSpeakerTimers(items);
					AppLog.log("Set Time:" + ByteUtils.toHexString(setTimerCommand));
					commMgr.send(uniIds, setTimerCommand);
					
					try {
						Thread.sleep(500l);
					} catch (InterruptedException e) {}
					
					BleCommands.requestTimers(uniIds);
				}else {
					byte[] setTimerCommand = CommandBuilder.buildTimers(items);
					AppLog.log("Set Time:" + ByteUtils.toHexString(setTimerCommand));
					commMgr.send(uniIds, setTimerCommand);
					
					try {
						Thread.sleep(500l);
					} catch (InterruptedException e) {}
					
					BleCommands.requestTimers(uniIds);
				}

				// An extra 1 s pause before the loading indicator is hidden. The task always
				// returns true, so onPostExecute always saves and closes.
				try {
					Thread.sleep(1000l);
				} catch (InterruptedException e) {}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				activity.hideLoading();
				if (result) {
					// Types 245 and 247 skip local storage; their timers are only sent to the
					// devices.
					if (deviceType != 245 && deviceType != 247) {
						persistTimers(items);
					}
					// Result code 1 tells the calling screen that timers were saved. Cancel
					// finishes without setting it.
					activity.setResult(1);
					activity.finish();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * Maps 1 to 7 onto Monday to Sunday, matching the MenuItem ids used by showRepeatPicker. Any
	 * other value gives an empty string.
	 */
	private String getWeekdayName(int day) {
		String txt = "";
		if(day==1){
			txt = getString(R.string.TIMER_Monday);
		} else if(day==2){
			txt = getString(R.string.TIMER_Tuesday);
		} else if(day==3){
			txt = getString(R.string.TIMER_Wednesday);
		} else if(day==4){
			txt = getString(R.string.TIMER_Thursday);
		} else if(day==5){
			txt = getString(R.string.TIMER_Friday);
		} else if(day==6){
			txt = getString(R.string.TIMER_Saturday);
		} else if(day==7){
			txt = getString(R.string.TIMER_Sunday);
		}
		return txt;
	}
	
	/**
	 * Wraps text in an HTML font tag with a light grey color, for use with Html.fromHtml.
	 */
	private String wrapGrayText(String text){
		return "<font color=\"#d9dce3\">"+ text +"</font>";
	}
	
	/**
	 * Chooses which mode summary to show from item.mode. 0 shows none, 0x41 shows color or white
	 * levels whose layout depends on the device type, and 0x42 shows warm and cool white. Any
	 * other value is looked up as a named effect.
	 */
	private void updateModeView(TimerDetailItem item){
		if (item.mode == 0) {
			modeInfoLayout.setVisibility(View.INVISIBLE);
			// Types 225 and 226 hide the whole mode section, matching the mode button that does
			// nothing for them.
			if(deviceType==225||deviceType==226){
				modeLayout.setVisibility(View.GONE);
			}
		} else {
			if (item.mode == 0x41) {
				modeInfoLayout.setVisibility(View.VISIBLE);
				staticColorText.setVisibility(View.VISIBLE);
				rgbLabelText.setVisibility(View.VISIBLE);
				wwInfoText.setVisibility(View.VISIBLE);
				runModeText.setVisibility(View.GONE);

				// For types 34, 50 and 66, red and green hold the warm and cool white levels. For
				// example, red 0x80 gives 128/255 ≈ 0.502, shown as 50%. The & 0xFF turns a signed
				// byte such as (byte)0xFF = -1 into 255.
				String wwInfo = "";
				if (deviceType == 34 || deviceType == 50
						|| deviceType == 66) {
					staticColorText.setVisibility(View.GONE);
					rgbLabelText.setVisibility(View.GONE);
					float ww = (item.red & 0xFF) / 255f;
					float cw = (item.green & 0xFF) / 255f;
					wwInfo = getString(R.string.TIMER_modeRunMode_CCT).replace(
							"{WW}", Math.round(ww * 100) + "%");
					wwInfo = wwInfo.replace("{CW}", Math.round(cw * 100) + "%");
				}else if (deviceType == 65) {
					staticColorText.setVisibility(View.GONE);
					rgbLabelText.setVisibility(View.GONE);
					float brightness = (item.red & 0xFF) / 255f;
					wwInfo = getString(R.string.txt_brightness)
							+ String.valueOf(Math.round(brightness * 100)) + "%";
				}
				else if (deviceType == 227) {
					// Type 227 only shows a color swatch, and one exact stored color, (200, 15,
					// 0), is shown as (255, 255, 0). The level text is cleared here, but the empty
					// wwInfo set below clears it anyway.
					int color = Color.rgb(item.red & 0xFF, item.green & 0xFF, item.blue & 0xFF);
					int r = Color.red(color);
					int g = Color.green(color);
					int b = Color.blue(color);

					if(r == 200 && g == 15 && b == 0){
						color = Color.rgb(255, 255, 0);
					}else if(r == 255 && g == 255 && b == 255){
						color = Color.rgb(255, 255, 255);
					}

					staticColorText.setBackgroundColor(color);
					wwInfoText.setText("");
				}else if(deviceType == 84) {
					// Returns early so the shared wwInfoText.setText below does not overwrite what
					// updateStaticColorView wrote.
					updateStaticColorView(item);
					return;
				}else {
					// Splits the color into brightness and hue. For example, rgb(128, 0, 0) has V
					// ≈ 0.50, so it shows "50%", and with V forced to 1 the swatch becomes
					// rgb(255, 0, 0).
					float[] hsv = new float[3];
					Color.colorToHSV(
							Color.rgb(item.red & 0xFF, item.green & 0xFF, item.blue& 0xFF), hsv);
					staticColorText.setText(Math.round(hsv[2] * 100) + "%");
					hsv[2] = 1;
					staticColorText.setBackgroundColor(Color.HSVToColor(hsv));
					float ww = (item.warmWhite & 0xFF) / 255f;
					wwInfo = getString(R.string.TIMER_WW_Lable) + " "
							+ Math.round(ww * 100) + "%";
				}
				wwInfoText.setText(wwInfo);
			} else if (item.mode == 0x42) {
				modeInfoLayout.setVisibility(View.VISIBLE);
				staticColorText.setVisibility(View.GONE);
				rgbLabelText.setVisibility(View.GONE);
				wwInfoText.setVisibility(View.VISIBLE);
				runModeText.setVisibility(View.GONE);

				// Unlike the CCT branch of 0x41, this mode reads the dedicated warmWhite and
				// coolWhite fields rather than red and green.
				float ww = (item.warmWhite & 0xFF) / 255f;
				float cw = (item.coolWhite & 0xFF) / 255f;
				String wwInfo = getString(R.string.TIMER_modeRunMode_CCT)
						.replace("{WW}", Math.round(ww * 100) + "%");
				wwInfo = wwInfo.replace("{CW}", Math.round(cw * 100) + "%");
				wwInfoText.setText(wwInfo);
			}else {
				MenuItem modeItem;
				// Type 227 uses its own effect list. An unknown mode gives null, and the summary
				// is then hidden instead of showing a blank title.
				if (deviceType == 227) {
					modeItem = EffectType.getIntegratedModeItem(item.mode, getActivityContext());
				} else {
					modeItem = EffectType.getModeItem(item.mode, getActivityContext());
				}
				if (modeItem == null) {
					modeInfoLayout.setVisibility(View.INVISIBLE);
				} else {
					modeInfoLayout.setVisibility(View.VISIBLE);
					staticColorText.setVisibility(View.GONE);
					rgbLabelText.setVisibility(View.GONE);
					wwInfoText.setVisibility(View.GONE);
					runModeText.setVisibility(View.VISIBLE);

					runModeText.setText(modeItem.title);
				}
			}
		}
	}

	/**
	 * Type-84 summary with four cases: both color and warm white, color only, warm white only
	 * (color views hidden), or neither. For black, colorToHSV gives hue and saturation 0, so the
	 * last case shows "0%" on a white swatch.
	 */
	private void updateStaticColorView(TimerDetailItem item) {
		float[] hsv = new float[3];
		Color.colorToHSV(
				Color.rgb(item.red & 0xFF, item.green & 0xFF, item.blue & 0xFF), hsv);
		float value = hsv[2];
		float ww = (item.warmWhite & 0xFF) / 255f;

		if (value > 0 && ww > 0) {
			staticColorText.setText(Math.round(hsv[2] * 100) + "%");
			hsv[2] = 1;
			staticColorText.setBackgroundColor(Color.HSVToColor(hsv));
			wwInfoText.setText(getString(R.string.TIMER_WW_Lable) + " "
					+ Math.round(ww * 100) + "%");
		} else if (value > 0) {
			staticColorText.setText(Math.round(hsv[2] * 100) + "%");
			hsv[2] = 1;
			staticColorText.setBackgroundColor(Color.HSVToColor(hsv));
			wwInfoText.setText("");
		} else if (ww > 0) {
			rgbLabelText.setVisibility(View.GONE);
			staticColorText.setVisibility(View.GONE);
			wwInfoText.setText(getString(R.string.TIMER_WW_Lable) + " "
					+ Math.round(ww * 100) + "%");
		} else {
			staticColorText.setText(Math.round(hsv[2] * 100) + "%");
			hsv[2] = 1;
			staticColorText.setBackgroundColor(Color.HSVToColor(hsv));
			wwInfoText.setText("");
		}
	}

	/**
	 * The dialog opens at the entry's current time. On selection only the time changes, and the
	 * view is redrawn.
	 */
	private void showTimePicker() {
		TimePickerDialog dialog = new TimePickerDialog(getActivityContext()) {
			@Override
			public void onTimeSelected(int hour, int mins) {
				editItem.setTime(hour, mins);
				refreshItemView(editItem);
			}
		};
		dialog.setTime(editItem.hour, editItem.minute);
		dialog.show(rootLayout, Gravity.CENTER, 0, 0);
	}

	private void showRepeatPicker() {
		ArrayList<MenuItem> itemList = new ArrayList<MenuItem>();
		boolean[] days = editItem.getWeekDays();
		// Builds seven choices with ids 1 to 7, checked from the zero-based days array through
		// i-1.
		for (int i = 1; i <= 7; i++) {
			MenuItem item = new MenuItem(
					i, getWeekdayName(i));
			item.setChecked(days[i-1]);
			itemList.add(item);
		}
		RepeatDaysDialog rDialog = new RepeatDaysDialog(getActivityContext()) {
			@Override
			public void onDaysSelected(ArrayList<MenuItem> result) {
				int h = editItem.hour;
				int m = editItem.minute;
				// Only the items returned by the dialog are used. Days start false and ids 1 to 7
				// map back to indexes 0 to 6, and the current hour and minute are passed through
				// unchanged. An empty selection passes all-false days.
				boolean[] days = new boolean[7];
				for (MenuItem item : result) {
					days[item.id - 1] = true;
				}
				editItem.setTimeAndDays(h, m, days);
				refreshItemView(editItem);
			}
		};
		rDialog.setTitleText(getString(R.string.TIMER_EditRepeat));
		rDialog.setItems(itemList);
		rDialog.show(rootLayout, Gravity.CENTER, 0, 0);
	}

	private void showModePicker() {
		ModeSelectDialog dialog = new ModeSelectDialog(getActivityContext(),
				deviceType, wiringStruct) {
			@Override
			public void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite) {
				editItem.setMode(mode, red, green, blue, warmWhite);
				refreshItemView(editItem);
			}
		};
		dialog.setTitleText("Select Mode");
		dialog.show(rootLayout,Gravity.CENTER,0,0);
	}
	
	private void showStaticModePicker() {
		ModeSelectDialogV2 dialog = new ModeSelectDialogV2(getActivityContext(),
				deviceType) {
			@Override
			public void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite) {
				editItem.setMode(mode, red, green, blue, warmWhite);
				refreshItemView(editItem);
			}
		};
		dialog.setTitleText("Select Mode");
		dialog.show(rootLayout,Gravity.CENTER,0,0);
	}
	
	private void showCctModePicker() {
		// Passes red and green as 0–1 fractions, the same fields updateModeView reads as warm and
		// cool white for these device types.
		float ww = (editItem.red & 0xFF) / 255f;
		float cw = (editItem.green & 0xFF) / 255f;
		
		CctModeDialog dialog = new CctModeDialog(getActivityContext(),
				deviceType, ww, cw) {
			@Override
			public void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite) {
				editItem.setMode(mode, red, green, blue, warmWhite);
				refreshItemView(editItem);
			}
		};
		dialog.setTitleText(getString(R.string.TIMER_EditMode_Title));
		dialog.show(rootLayout,Gravity.CENTER,0,0);
	}
	
	private void showRgbwModePicker() {
		// The only picker that also reports a cool-white byte, stored through
		// setModeWithCoolWhite.
		RgbwModeDialog dialog = new RgbwModeDialog(getActivityContext(), deviceType) {
			@Override
			public void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite, byte coolWhite) {
				editItem.setModeWithCoolWhite(mode, red, green, blue, warmWhite, coolWhite);
				refreshItemView(editItem);
			}
		};
		dialog.setTitleText(getString(R.string.TIMER_EditMode_Title));
		dialog.show(rootLayout,Gravity.CENTER,0,0);
	}
	
	/**
	 * Must run after setContentView. The level and color views start hidden and are shown by
	 * updateModeView as needed.
	 */
	public void initViews(){
		rootLayout = (LinearLayout)findViewById(R.id.activity_timer_edit_layoutRoot);
		cancelButton = (Button)findViewById(R.id.activity_timer_edit_btnCancel);
		saveButton = (Button)findViewById(R.id.activity_timer_edit_btnSave);
		
		titleText = (TextView)findViewById(R.id.activity_timer_edit_tvTitle);
		timeText = (TextView)findViewById(R.id.activity_timer_edit_tvTime);
		timeButton = (ImageButton)findViewById(R.id.activity_timer_edit_btnTime);
		dayInfoText = (TextView)findViewById(R.id.activity_timer_edit_tvDayInfo);
		weekInfoButton = (ImageButton)findViewById(R.id.activity_timer_edit_btnWeekInfo);
		
		powerInfoText = (TextView)findViewById(R.id.activity_timer_edit_tvPowerInfo);
		powerSwitch = (MySwitch)findViewById(R.id.activity_timer_edit_switchPower);
		powerSwitchCompat = (SwitchCompat)findViewById(R.id.switch_power);
		runModeText = (TextView)findViewById(R.id.activity_timer_edit_tvRunMode);
		staticColorText = (TextView)findViewById(R.id.activity_timer_edit_tvStaticColor);
		
		rgbLabelText = (TextView)findViewById(R.id.activity_timer_edit_tvRGBLable);
		wwInfoText = (TextView)findViewById(R.id.activity_timer_edit_tvWWInfo);
		
		modeInfoLayout = (LinearLayout)findViewById(R.id.activity_timer_edit_layoutToModeInfo);
		modeChangeButton = (ImageButton)findViewById(R.id.activity_timer_edit_btnModeChange);
		modeLayout = (LinearLayout)findViewById(R.id.activity_timer_edit_layoutMode);
		
		staticColorText.setVisibility(View.GONE);
		rgbLabelText.setVisibility(View.GONE);
		wwInfoText.setVisibility(View.GONE);
		
		// Keeps editItem in step with the switch. Turning it on forces mode 1 on types 245 and 247
		// and keeps the mode section hidden on 225 and 226. Turning it off uses the legacy setter
		// for type 21 at version 4 or lower and resets mode to 0 on 245 and 247.
		powerSwitch.setOnCheckedChangeListener((view, isChecked) -> {
			if (isChecked) {
				modeLayout.setVisibility(View.VISIBLE);
				editItem.setPowerOn(true);

				if(deviceType == 245 || deviceType == 247){
					editItem.mode = 1;
				}else if (deviceType == 225||deviceType==226) {
					modeLayout.setVisibility(View.GONE);
				}
			} else {
				modeLayout.setVisibility(View.GONE);
				if (deviceType == 21 && minDeviceVersion <= 4){
					editItem.setPowerOnLegacy(false);
				}else{
					editItem.setPowerOn(false);
				}
				
				if(deviceType == 245 || deviceType == 247){
					editItem.mode = 0;
				}
			}

			refreshItemView(editItem);
		});
		
		timeButton.setOnClickListener((view)->{
			showTimePicker();
		});
		weekInfoButton.setOnClickListener((view)->{
			showRepeatPicker();
		});
		
		// Chooses the mode dialog by device type; the chosen dialog decides which fields of
		// editItem are written.
		modeChangeButton.setOnClickListener((view)->{
			if (deviceType == 34 || deviceType == 50 || deviceType == 66 || deviceType == 65)
				showCctModePicker();
			else if(deviceType == 245 || deviceType == 247)
				showRgbwModePicker();
			// types 225 and 226 have no mode selection
			else if(deviceType == 225){}
			else if(deviceType == 226){}
			else if(deviceType == 227)
				showStaticModePicker();
			else
				showModePicker();
		});
		
		cancelButton.setOnClickListener((view)->{
			activity.finish();
		});
		saveButton.setOnClickListener((view)->{
			// Saves with no further checks; syncTimersToDevices handles both new and edited
			// entries.
			syncTimersToDevices(deviceUniIds);
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_timer_edit);

		// The fallback type is 0x14 (20) when the caller sends none.
		deviceType = getIntent().getIntExtra("DeviceType", 0x14);
		
		ArrayList<String> uniIdList = getIntent().getStringArrayListExtra("DeviceUniIDs");
		// Expects the DeviceUniIDs extra to be present; its entries are copied into a plain array
		// used for sending and storage.
		deviceUniIds = new String[uniIdList.size()];
		deviceUniIds = uniIdList.toArray(deviceUniIds);
		
		minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 0xFF);
		wiringStruct = (WiringStruct) getIntent().getSerializableExtra(
				"WiringStruct");
		timerItems = getIntent().getParcelableArrayListExtra("TimerItems");
		String editTimerId = getIntent().getStringExtra("EditUniID");
		editItem = findItemByUniId(timerItems, editTimerId);
		// A new entry is made when no id was given or the id matches no timer. Types 34 and 50
		// start with red 0xFF and green 0, which the CCT summary shows as warm 100% and cool 0%.
		if (editTimerId == null || editItem == null) {
			if (deviceType == 21 && minDeviceVersion <= 4) {
				editItem = TimerDetailItem.createNewLegacy(2);
			} else if (deviceType == 34
					|| deviceType == 50) {
				editItem = TimerDetailItem.createNew(2);
				editItem.red = (byte) 0xFF;
				editItem.green = (byte) 0x00;
			} else {
				editItem = TimerDetailItem.createNew(2);
			}
			isNewItem = true;
		}

		// Without a CommManager nothing can be sent, so the app returns to the device list,
		// clearing activities above it. The early return skips initViews, so no controls are
		// wired.
		if (CommManager.getInstance() == null) {
			Intent intent = new Intent(getActivityContext(),
					DeviceListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivityContext().finish();
			return;
		}
		
		initViews();
		refreshItemView(editItem);
	}
}
