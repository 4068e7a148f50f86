package com.obtalor.babymagicalvideomakerwithmusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class CW_ImageAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> listItem;
    LayoutInflater inflater;
    Bitmap bitmap;
    int width, height;

    public CW_ImageAdapter(Context c, List<String> listItem) {
        mContext = c;
        this.listItem = listItem;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return listItem.size();
    }

    public Object getItem(int position) {
        return listItem.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cw_adapter_list, parent, false);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.img_gif);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Picasso loads asynchronously into the holder's image view, so a recycled row is refilled
        // with the file for its new position.
        Picasso.get().load(Uri.parse("file:///android_asset/" + CW_Utils.assets_frame + "/" + listItem.get(position))).into(holder.imageView);
        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        // Example: on a 1080x1920 screen the usable height is 1720, so each cell is 540x860
        // pixels; width and height are re-read on every call.
        int usableHeight = height - 200;
        convertView.setLayoutParams(new AbsListView.LayoutParams(width / 2, usableHeight / 2));
        return convertView;
    }

    static class ViewHolder {
        private ImageView imageView;
    }

}
