/*
 * Renders a caller-supplied list of Avatar objects as RecyclerView rows, with one layout and one
 * view type for every row. Each bind wraps the row in a MaterialItem that
 * Helper.configureMaterialItem sets up with the avatar's name, then loads the avatar's url into
 * the item's image view. A tap hands that Avatar to the OnItemClickListener.
 */
package tv.galderel.vod.components.rvAvatars;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.FlexibleAdapter;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.Avatar;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class AvatarAdapter extends FlexibleAdapter<AvatarAdapter.SimpleViewHolder, ArrayList> {

    public interface OnItemClickListener {
        boolean onItemClick(final Avatar avatar);
    }

    private ArrayList<Avatar> avatars = null;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private Activity activity;

    public AvatarAdapter(final Activity activity, ArrayList<Avatar> avatars, final OnItemClickListener listener) {
        super();
        this.activity = activity;
        // The list is kept by reference, so changes the caller makes to it reach getItemCount and
        // binding once the adapter is notified.
        this.avatars = avatars;
        this.listener = listener;
    }

    public String toString() {
        return this.items.toString();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return this.avatars.size();
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater is created once from the first parent's context and reused for later rows.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        // Inflate the layout, initialize the View Holder
        int resId = R.layout.tmpl_avatar_list_item;
        return new SimpleViewHolder(inflater.inflate(resId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
        // Use ViewHolder and position to access the inflated views and data from the data source
        final Avatar avatar = this.avatars.get(position);

        MaterialViewType avtr = MaterialViewType.AVATAR_LIST_ITEM;

        MaterialItem obj = new MaterialItem(holder.itemView, avtr, avatar.name, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean the listener returns is ignored here.
                listener.onItemClick(avatar);
            }
        });
        Helper.configureMaterialItem(this.activity, obj);

        // The image load starts on every bind, so a recycled row gets the new avatar's url rather
        // than keeping the previous one.
        ImageLoader.loadImage(obj.imageView, avatar.url);
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
