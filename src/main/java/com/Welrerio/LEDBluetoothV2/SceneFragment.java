/*
 * Shows the user's lighting scenes in a grid, sends a tapped scene to every target device, and
 * runs the steps that create, rename, edit and delete scenes. loadScenes reads scenes from
 * SceneStore and sorts them by date. The first time it finds none, it seeds three default scenes
 * from asset images, and it always appends a blank Scene as the add tile. Creating a scene is a
 * chain of activity results that share pendingScene: gallery pick (12) or camera capture (2), then
 * crop (5) into temp1.jpg, then the bitmap is saved under the scene id, then a name dialog, then
 * SceneActivity (4). SceneActivity's isSave extra decides whether the scene is stored or its
 * bitmap is dropped. sendColor and sendBrightness map deviceType to a CommandBuilder frame and
 * pass it to CommManager.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Data.DeviceSceneSetting;
import com.Welrerio.LEDBluetoothV2.Data.DeviceSceneStore;
import com.Welrerio.LEDBluetoothV2.Data.Scene;
import com.Welrerio.LEDBluetoothV2.Data.SceneStore;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.UserControl.ListPopupMenu;
import com.Welrerio.LEDBluetoothV2.adapter.SceneAdapter;
import com.all.crop.CropIntentFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import smb.android.controls.SMBActivityBase;
import smb.android.controls.SMBFragmentActivity;

public class SceneFragment extends BaseFragment {
    private GridView gridView;
    private LinearLayout layoutRoot;
    /**
     * Device ids from the fragment arguments, forwarded unchanged to SceneActivity in every intent
     * this class builds.
     */
    private ArrayList<String> deviceUniIds;
    /**
     * Rebuilt by each loadScenes call and always ends with the blank add tile, so adapter
     * positions index straight into this list.
     */
    private ArrayList<Scene> scenes;
    /**
     * Set by createNewScene and read by the later activity-result steps and the name dialog, so
     * those steps depend on it still being set when their results arrive.
     */
    private Scene pendingScene;
    private SceneAdapter sceneAdapter;
    private boolean enabled = true;
    /**
     * Array copy of deviceUniIds, iterated by sendScene to address each device.
     */
    String[] deviceIds;
    /**
     * Selects the command format in sendColor and sendBrightness, and is passed on to
     * SceneActivity.
     */
    int deviceType;
    /**
     * Assigned in onCreateView before initViews and loadScenes run, since nearly every method here
     * uses it.
     */
    Context context;

    /**
     * Dispatches on request code. Codes 2, 12 and 5 chain the image steps for a new scene, code 4
     * finishes creation, and code 3 follows an edit. Codes 2 and 12 act only on RESULT_OK; the
     * other branches do not check resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 decodes temp.jpg as is, without a crop step, and then goes straight to
        // SceneActivity.
        if(requestCode == 1) {
            File tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(Uri.fromFile(tempFile)));
                tempFile.delete();
                File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // The bitmap is stored under the pending scene's id, the same key that deleteScene
                // and the isSave-false branch later use to remove it.
                AppPreferences.getInstance().saveBitmap(this.pendingScene.getId(), bitmap, picturesDir);
                Intent sceneIntent = new Intent(context, SceneActivity.class);
                sceneIntent.putStringArrayListExtra("DeviceUniIDs", this.deviceUniIds);
                sceneIntent.putExtra("SceneUniId", this.pendingScene.getId());
                sceneIntent.putExtra("SceneName", this.pendingScene.getName());
                sceneIntent.putExtra("DeviceType", this.deviceType);
                this.startActivityForResult(sceneIntent, 4);
            }
            catch(FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        else if(requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // A cancelled capture leaves nothing to crop.
            // temp.jpg is where openCamera told the camera to write, and temp1.jpg is where the
            // crop writes its output. Request code 5 reads temp1.jpg.
            File tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            File croppedFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
            // From Android M on, the source is passed as a FileProvider content URI instead of a
            // file URI. The output stays a file URI either way.
            Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? CropIntentFactory.create(FileProvider.getUriForFile(this.getActivity(), "com.Westwingx.LEDBluetoothFlux.provider.places", tempFile), Uri.fromFile(croppedFile)) : CropIntentFactory.create(Uri.fromFile(tempFile), Uri.fromFile(croppedFile));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // grant read access to the content URI
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            this.startActivityForResult(intent, 5);
        }
        else if(requestCode == 3) {
            // An edit reloads the grid only when SceneActivity returns result code 3 and reports
            // that the background bitmap changed.
            if(resultCode == 3) {
                if(data.getBooleanExtra("isBackgroundBitmapChange", false)) {
                    this.loadScenes();
                }
            }
        }
        else if(requestCode == 4) {
            // A null result leaves pendingScene and its saved bitmap untouched.
            if(data != null) {
                // When the scene is not saved, its image is removed and pendingScene is cleared,
                // so nothing of the new scene remains.
                if(!data.getBooleanExtra("isSave", false)) {
                    File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    AppPreferences.getInstance().deleteBitmap(this.pendingScene.getId(), picturesDir);
                    this.pendingScene = null;
                }
                else {
                    // The creation time is stamped at save, so the new scene sorts after older
                    // ones in loadScenes, just before the add tile.
                    this.pendingScene.setDate(new Date(System.currentTimeMillis()));
                    new SceneStore(context).save(this.pendingScene);
                    this.loadScenes();
                }
            }
        }
        else if(requestCode == 5) {
            // Once the crop has returned, the uncropped capture is no longer needed.
            File tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            if(tempFile.exists()) {
                tempFile.delete();
            }

            File croppedFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
            // Try-with-resources closes the stream even when decoding fails. The cropped file is
            // deleted only after a successful decode.
            try (InputStream stream = context.getContentResolver().openInputStream(Uri.fromFile(croppedFile))) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                croppedFile.delete();
                File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                AppPreferences.getInstance().saveBitmap(this.pendingScene.getId(), bitmap, picturesDir);
                // Naming comes after the image is saved. Confirming the dialog opens SceneActivity
                // with code 4, which decides whether the scene is kept.
                this.showNameDialog(context.getString(R.string.scene_createScene), context.getString(R.string.scene_SceneName), context.getString(R.string.scene_newScene));
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        else if(requestCode == 12 && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                // The gallery returns a content URI. The read-permission flag lets the crop
                // activity open it, and its output goes to temp1.jpg, which code 5 then reads.
                Uri sourceUri = data.getData();
                Uri outputUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp1.jpg"));
                Intent cropIntent = CropIntentFactory.create(sourceUri, outputUri);
                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                this.startActivityForResult(cropIntent, 5);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with the activity's inflater and no parent, and the returned view
        // becomes the fragment's root.
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_scene, null);
        context = this.getActivity();
        // The arguments supply the DeviceUniIDs list and the DeviceType int. Both are read once
        // here and kept for the fragment's lifetime.
        if(this.getArguments() != null) {
            this.deviceUniIds = this.getArguments().getStringArrayList("DeviceUniIDs");
            this.deviceIds = new String[this.deviceUniIds.size()];
            // deviceIds mirrors deviceUniIds as an array for the per-device loop and for
            // CommManager.send.
            this.deviceIds = this.deviceUniIds.toArray(this.deviceIds);
            this.deviceType = this.getArguments().getInt("DeviceType");
        }

        this.initViews(view);
        this.loadScenes();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews(View view) {
        this.gridView = view.findViewById(R.id.fragment_scene_gridView1);
        this.layoutRoot = view.findViewById(R.id.fragment_scene_layoutRoot);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Splits the screen width into three columns. For example, a display 1080 pixels wide
        // gives columns 360 pixels wide.
        this.gridView.setColumnWidth(displayMetrics.widthPixels / 3);
    }

    /**
     * Rebuilds scenes from the store and attaches a new adapter. Rename, delete, save and edit
     * results all call this to refresh the grid.
     */
    private void loadScenes() {
        SceneStore sceneStore = new SceneStore(context);
        scenes = sceneStore.getAll();
        // A null result from the store is treated as an empty list, so the size check below always
        // has a list to test.
        if(scenes == null) {
            scenes = new ArrayList<>();
        }

        if(scenes.size() <= 0) {
            // the default scenes are created only once
            if(!AppPreferences.getInstance().getBoolean("LEDSceneFragment", true)) {
            }
            // getExternalFilesDir can return null when storage is unavailable. Then nothing is
            // seeded and the note below shows, so seeding is retried on the next load.
            else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null) {
                File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                AssetManager assets = context.getAssets();
                // Each default scene gets a random UUID id, a color used when no per-device
                // setting exists, a localized name and a timestamp. Its asset image is saved under
                // that id.
                Scene coralScene = new Scene();
                coralScene.setId(UUID.randomUUID().toString());
                coralScene.setColor(Color.WHITE);
                coralScene.setName(this.getString(R.string.text_Coral));
                coralScene.setDate(new Date(System.currentTimeMillis()));
                scenes.add(coralScene);
                // A failed asset read only prints the stack trace, and the scene is still saved
                // without its image.
                try (InputStream stream = assets.open("scene1.jpg")) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    AppPreferences.getInstance().saveBitmap(coralScene.getId(), bitmap, picturesDir);
                }
                catch(IOException e) {
                    e.printStackTrace();
                }

                Scene duskScene = new Scene();
                duskScene.setId(UUID.randomUUID().toString());
                duskScene.setColor(Color.YELLOW);
                duskScene.setName(this.getString(R.string.text_Dusk));
                duskScene.setDate(new Date(System.currentTimeMillis()));
                scenes.add(duskScene);
                try (InputStream stream = assets.open("scene2.jpg")) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    AppPreferences.getInstance().saveBitmap(duskScene.getId(), bitmap, picturesDir);
                }
                catch(IOException e) {
                    e.printStackTrace();
                }

                Scene steppeScene = new Scene();
                steppeScene.setId(UUID.randomUUID().toString());
                steppeScene.setColor(Color.BLUE);
                steppeScene.setName(this.getString(R.string.text_Steppe));
                steppeScene.setDate(new Date(System.currentTimeMillis()));
                scenes.add(steppeScene);
                try (InputStream stream = assets.open("scene3.jpg")) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    AppPreferences.getInstance().saveBitmap(steppeScene.getId(), bitmap, picturesDir);
                }
                catch(IOException e) {
                    e.printStackTrace();
                }

                // The records are written after the images, and then the flag is cleared so
                // seeding does not run again.
                sceneStore.save(coralScene);
                sceneStore.save(duskScene);
                sceneStore.save(steppeScene);
                AppPreferences.getInstance().putBoolean("LEDSceneFragment", false);
            }
            else {
                Toast.makeText(context, context.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // Sorts ascending by timestamp, oldest first. A scene dated 1000 ms comes before one
            // dated 2000 ms. The freshly seeded list skips this and keeps the order in which it
            // was added.
            Collections.sort(scenes, new Comparator<Scene>() {
                @Override
                public int compare(Scene first, Scene second) {
                    return Long.compare(first.getDate().getTime(), second.getDate().getTime());
                }
            });
        }

        // trailing empty item is the "add scene" tile
        scenes.add(new Scene());
        // A new adapter is created on every load rather than the old one being updated, and it
        // reports clicks through itemListener.
        sceneAdapter = new SceneAdapter(context, itemListener, scenes);
        gridView.setAdapter(this.sceneAdapter);
    }

    /**
     * The adapter says whether the touched tile is the trailing add tile. Both tap and long-press
     * on that tile start a new scene.
     */
    SceneAdapter.OnSceneItemListener itemListener = new SceneAdapter.OnSceneItemListener() {
        @Override
        public void onItemClick(int position, boolean isAddItem) {
            if(isAddItem) {
                createNewScene();
            }
            else {
                // A tap on a real scene applies it to every device at once.
                sendScene(position);
            }
        }

        @Override
        public void onItemLongClick(int position, boolean isAddItem) {
            if(isAddItem) {
                createNewScene();
            }
            else {
                // Long-press menu ids 1, 2 and 3 map to rename, edit and delete. All three act on
                // the position captured from the long-press.
                final ListPopupMenu popupMenu = new ListPopupMenu(context) {
                    @Override
                    public void onItemClick(int option, MenuItem data) {
                        if(data.id == 1) {
                            renameScene(position);
                        }
                        else if(data.id == 2) {
                            editScene(position);
                        }
                        else if(data.id == 3) {
                            deleteScene(position);
                        }
                    }
                };

                ArrayList<MenuItem> menuItems = new ArrayList<>();
                menuItems.add(new MenuItem(1, getString(R.string.txt_Rename)));
                menuItems.add(new MenuItem(2, getString(R.string.txt_Edit)));
                menuItems.add(new MenuItem(3, getString(R.string.txt_delete)));
                popupMenu.setItems(menuItems);
                popupMenu.show(layoutRoot);
            }
        }
    };

    /**
     * When external storage is not mounted, only a toast is shown and no image source is offered,
     * because the image steps use files on external storage.
     */
    private void showImageSourceMenu() {
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, context.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
        }
        else {
            ArrayList<MenuItem> menuItems = new ArrayList<>();
            // Menu id 2 is the gallery and id 1 is the camera, and the gallery is listed first.
            // The ids, not the list order, decide the action.
            menuItems.add(new MenuItem(2, context.getString(R.string.scene_profiles_selectedepot)));
            menuItems.add(new MenuItem(1, context.getString(R.string.scene_profiles_selectecamera)));
            ListPopupMenu popupMenu = new ListPopupMenu(context) {
                @Override
                public void onItemClick(int option, MenuItem data) {
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
                    if(data.id == 2) {
                        requestGalleryPermission();
                    }
                    else if(data.id == 1) {
                        requestCameraPermission();
                    }
                }
            };

            popupMenu.setItems(menuItems);
            popupMenu.show(layoutRoot);
            return;
        }
    }

    /**
     * The id is created before any image is chosen so the image steps can store the bitmap under
     * it. White is the color sendScene falls back to when a device has no setting.
     */
    private void createNewScene() {
        pendingScene = new Scene();
        pendingScene.setId(UUID.randomUUID().toString());
        pendingScene.setColor(Color.WHITE);
        showImageSourceMenu();
    }

    /**
     * The current name pre-fills the input. On confirm, the scene is saved under the same id and
     * the grid is reloaded.
     */
    private void renameScene(int position) {
        ((SMBFragmentActivity)getActivity()).showInput("Rename", "", scenes.get(position).getName(), new SMBActivityBase.InputListener() {
            @Override
            public void onInput(String s) {
                Scene scene = scenes.get(position);
                scene.setName(s);
                new SceneStore(context).save(scene);
                loadScenes();
            }
        });
    }

    /**
     * The scene record, its bitmap and its per-device settings are all keyed by the scene id. The
     * id is read from the current list each time, before loadScenes replaces the list.
     */
    private void deleteScene(int position) {
        new SceneStore(context).delete(scenes.get(position).getId());
        File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        AppPreferences.getInstance().deleteBitmap(scenes.get(position).getId(), picturesDir);
        new DeviceSceneStore(context).deleteByScene(scenes.get(position).getId());
        this.loadScenes();
    }

    /**
     * Opens SceneActivity for an existing scene with code 3. The result reloads the grid only if
     * the background image changed.
     */
    private void editScene(int position) {
        Intent intent = new Intent(context, SceneActivity.class);
        intent.putStringArrayListExtra("DeviceUniIDs", this.deviceUniIds);
        intent.putExtra("SceneUniId", scenes.get(position).getId());
        intent.putExtra("SceneName", scenes.get(position).getName());
        intent.putExtra("DeviceType", this.deviceType);
        this.startActivityForResult(intent, 3);
    }

    /**
     * For each device, looks up that device's setting for this scene. Setting type 1 sends its
     * color, type 2 sends its brightness, and other types send nothing. With no setting, the
     * scene's own color is sent. For example, device A with a type-2 setting gets brightness, and
     * device B with no setting gets the scene color.
     */
    private void sendScene(int position) {
        DeviceSceneStore deviceSceneStore = new DeviceSceneStore(context);
        for(String deviceId : deviceIds) {
            DeviceSceneSetting setting = deviceSceneStore.find(scenes.get(position).getId(), deviceId);
            if(setting != null) {
                if(setting.getType() == 1) {
                    this.sendColor(setting.getColor(), deviceId);
                }
                else if(setting.getType() == 2) {
                    this.sendBrightness(setting.getBrightness(), deviceId);
                }
            }
            else {
                this.sendColor(scenes.get(position).getColor(), deviceId);
            }
        }
    }

    /**
     * The command format depends on deviceType. Unknown types return without sending. Every
     * handled type sends to deviceUniId alone.
     */
    private void sendColor(int color, String deviceUniId) {
        byte[] command;
        // Color.red, green and blue extract the 0 to 255 channels. Color.YELLOW gives 255, 255 and
        // 0.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Type 3 uses the first RGB frame. The types listed in the next condition fall through to
        // the V2 frame in the else branch.
        if(deviceType == 3) {
            command = CommandBuilder.buildRgbCommand(red, green, blue);
        }
        else if(deviceType != 20 && deviceType != 21 && deviceType != 52 && deviceType != 245 && deviceType != 36 && deviceType != 22 && deviceType != 227 && deviceType != 67) {
            if(deviceType == 247) {
                command = CommandBuilder.rgbForType247(red, green, blue);
            }
            else {
                if(deviceType == 68) {
                    // The RGBW frame for type 68 carries a white channel of 0, so only the RGB
                    // values set the color.
                    command = CommandBuilder.buildRgbwCommand(red, green, blue, 0, ((byte)240));
                }
                else if(deviceType != 84) {
                    return;
                }
                else {
                    // Type 84 has its own RGBW builder, also with white 0.
                    command = CommandBuilder.rgbwForType84(red, green, blue, 0);
                }

                CommManager.getInstance().send(deviceUniId, command);
                return;
            }
        }
        else {
            command = CommandBuilder.buildRgbCommandV2(red, green, blue);
        }

        CommManager.getInstance().send(deviceUniId, command);
    }

    /**
     * The type-to-format mapping mirrors sendColor but covers a different set. Type 4 uses an RGBW
     * frame with black color. Types 2, 18, 34 and 50 use the two-channel form with the second
     * channel 0. Every handled type sends to deviceUniId alone; unknown types send nothing.
     */
    private void sendBrightness(int brightness, String deviceUniId) {
        byte[] command;
        // Type 4 sends brightness in the fourth slot of an RGBW frame with all color channels 0.
        if(deviceType == 4) {
            command = CommandBuilder.rgbwForType4(0, 0, 0, brightness);
        }
        else if(deviceType != 20 && deviceType != 21 && deviceType != 52 && deviceType != 245 && deviceType != 36 && deviceType != 22 && deviceType != 67) {
            if(deviceType == 247) {
                command = CommandBuilder.brightnessForType247(brightness);
            }
            else if(deviceType != 2 && deviceType != 18 && deviceType != 34 && deviceType != 50) {
                // Type 66 shares the two-channel form with types 2, 18, 34 and 50, with the second
                // channel 0.
                if(deviceType == 66) {
                    command = CommandBuilder.brightnessTwoChannel(brightness, 0);
                }
                else if(deviceType == 68) {
                    // Type 68 reuses the RGBW frame from sendColor but with brightness in the
                    // white slot and a different final byte.
                    command = CommandBuilder.buildRgbwCommand(0, 0, 0, brightness, ((byte)15));
                }
                else if(deviceType != 84) {
                    return;
                }
                else {
                    command = CommandBuilder.rgbwForType84(0, 0, 0, brightness);
                }

                CommManager.getInstance().send(deviceUniId, command);
                return;
            }
            else {
                command = CommandBuilder.brightnessTwoChannel(brightness, 0);
            }
        }
        else {
            // The types in the outer exclusion list get the plain brightness frame.
            command = CommandBuilder.brightness(brightness);
        }

        CommManager.getInstance().send(deviceUniId, command);
    }

    /**
     * Shows a text input pre-filled with defaultText. Confirming takes the typed name for
     * pendingScene and opens SceneActivity with code 4. Cancel only closes the dialog.
     */
    public void showNameDialog(String title, String message, String defaultText) {
        EditText nameInput = new EditText(context);
        nameInput.setText(defaultText);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(nameInput);
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The name is read when the button is pressed, so the text the user edited is
                // used, not the default.
                pendingScene.setName(nameInput.getText().toString());
                Intent intent = new Intent(context, SceneActivity.class);
                intent.putStringArrayListExtra("DeviceUniIDs", SceneFragment.this.deviceUniIds);
                intent.putExtra("SceneUniId", SceneFragment.this.pendingScene.getId());
                intent.putExtra("SceneName", SceneFragment.this.pendingScene.getName());
                intent.putExtra("DeviceType", SceneFragment.this.deviceType);
                SceneFragment.this.startActivityForResult(intent, 4);
            }
        });
        builder.setNegativeButton(R.string.str_cancel, null);
        builder.show();
    }

    /**
     * Asks for storage-write permission with request code 113 before opening the gallery. A
     * refusal does nothing further.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestGalleryPermission() {
        LEDControlTabFragmentActivityBase baseActivity = (LEDControlTabFragmentActivityBase)getActivity();
        if(!baseActivity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            baseActivity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getActivity().getString(R.string.permission_store2), 113, new LEDControlTabFragmentActivityBase.PermissionCallback() {
                @Override
                public void onResult(boolean isGranted) {
                    if(isGranted) {
                        openGallery();
                    }
                }
            });
            return;
        }

        this.openGallery();
    }

    private void openGallery() {
        // ACTION_PICK over the external image collection returns the chosen image's URI, handled
        // under code 12.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 12);
    }

    /**
     * Asks for camera permission with request code 111. A refusal shows the permission text as a
     * toast.
     */
    private void requestCameraPermission() {
        LEDControlTabFragmentActivityBase baseActivity = (LEDControlTabFragmentActivityBase)getActivity();
        if(!baseActivity.hasPermission(Manifest.permission.CAMERA)) {
            baseActivity.requestPermission(Manifest.permission.CAMERA, getActivity().getString(R.string.permission_camere), 111, new LEDControlTabFragmentActivityBase.PermissionCallback() {
                @Override
                public void onResult(boolean isGranted) {
                    if(isGranted) {
                        openCamera();
                    }
                    else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.permission_camere), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return;
        }

        this.openCamera();
    }

    /**
     * Camera output goes to temp.jpg on external storage. From Android M on, the app first checks
     * that a camera app exists and then passes a FileProvider content URI. Older versions pass a
     * file URI.
     */
    private void openCamera() {
        Uri uri;
        File tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        Intent intent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if(intent.resolveActivity(this.getActivity().getPackageManager()) == null) {
                Toast.makeText(this.getActivity(), R.string.Camera_not_Camera, Toast.LENGTH_SHORT).show();
                return;
            }

            uri = FileProvider.getUriForFile(this.getActivity(), "com.Westwingx.LEDBluetoothFlux.provider.places", tempFile);
        }
        else {
            uri = Uri.fromFile(tempFile);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }

        // EXTRA_OUTPUT makes the camera write the full image to temp.jpg, which code 2 then hands
        // to the crop step.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        this.startActivityForResult(intent, 2);
    }
}
