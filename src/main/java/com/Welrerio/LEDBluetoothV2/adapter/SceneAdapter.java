/*
 * Shows one tile per element of a scene list that the caller owns, and draws the list's last
 * element as the add tile instead of as a scene. getView reuses or inflates a tile. It then shows
 * the scene's saved picture or, when nothing decodes, a plain fill of the scene's colour. Clicks
 * and long presses go to the listener with the position and whether that position is the add tile.
 * The adapter keeps the caller's list by reference, so the caller decides what it holds.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.Data.Scene;

import java.io.File;
import java.util.ArrayList;

/**
 * The scene tiles: each scene's picture (saved as &lt;scene id&gt;.jpg in the app's pictures folder)
 * and name. The last element of the list is the "add scene" tile.
 */
public class SceneAdapter extends BaseAdapter {

    /**
     * Receives both kinds of tap on a tile. isAddItem is true only for the last position, so a
     * listener can tell the add tile from a scene without checking the list size itself.
     */
    public interface OnSceneItemListener {
        void onItemClick(int position, boolean isAddItem);

        void onItemLongClick(int position, boolean isAddItem);
    }

    private Context context;
    private OnSceneItemListener listener;
    /**
     * Kept by reference, not copied. Its last element is shown as the add tile, so its scene data
     * is never read.
     */
    private ArrayList<Scene> scenes;

    public SceneAdapter(Context context, OnSceneItemListener listener, ArrayList<Scene> scenes) {
        this.context = context;
        this.listener = listener;
        this.scenes = scenes;
    }

    @Override
    public int getCount() {
        // Counts the add tile too, because it is the list's last element rather than an extra row.
        return scenes.size();
    }

    @Override
    public Object getItem(int position) {
        return scenes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when scenes are inserted or removed before
        // them.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled tile still holds an earlier image, name and listeners, so both branches below
        // set the image and text, and listeners are always set again.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.fragment_scene_item, parent, false);
        }
        ImageView imageView = view.findViewById(R.id.fragment_scene_item_image);
        TextView nameText = view.findViewById(R.id.fragment_scene_item_name);
        // With three elements, positions 0 and 1 are scenes and position 2 is the add tile.
        final boolean isAddItem = position == scenes.size() - 1;
        if (isAddItem) {
            imageView.setImageResource(R.drawable.fragment_scene_item_add);
            nameText.setText(R.string.fragment_scene_item_add);
        } else {
            Scene scene = scenes.get(position);
            // The picture is found only by the scene id plus .jpg, so renaming a scene keeps its
            // picture, while a scene with a new id has none until one is saved under that id.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), scene.getId() + ".jpg");
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // decodeFile returns null for a missing or undecodable file, and the tile then shows a
            // solid fill of the scene's colour.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageDrawable(new ColorDrawable(scene.getColor()));
            }
            nameText.setText(scene.getName());
        }

        // The listeners are set again on each bind because they capture this bind's position and
        // isAddItem, not those of the recycled view's earlier row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position, isAddItem);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(position, isAddItem);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return view;
    }
}
