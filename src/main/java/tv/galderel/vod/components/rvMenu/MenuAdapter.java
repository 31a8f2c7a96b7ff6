/*
 * Builds the top menu, turning each MenuItem into a row from the top menu item layout wrapped in a
 * MaterialRippleLayout. At bind time the adapter asks ScreenMgr for the current screen to decide
 * which entry is coloured active. The search entry is drawn as an icon instead of text, and
 * tapping it opens the search screen or, when already there, goes back. Taps on any row reach the
 * OnItemClickListener on finger lift, through a touch listener the view holder sets. Highlight
 * state is read only while binding, so the list must be rebound after the screen changes.
 */
package tv.galderel.vod.components.rvMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

import tv.galderel.vod.components.common.MaterialRippleLayout;
import tv.galderel.vod.components.customViews.TextViewMenu;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.DeodIcon;
import tv.telkomone.vod.R;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.SimpleViewHolder> {

    /**
     * The caller's list, held by reference; both getItemCount and binding read it directly.
     */
    private ArrayList<MenuItem> items = null;
    private LayoutInflater inflater;
    private Context context;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        public boolean onItemClick(MenuItem item);
    }

    public MenuAdapter(Activity activity, ArrayList<MenuItem> menuItemList, OnItemClickListener listener) {
        this.context = activity;
        this.items = menuItemList;
        this.listener = listener;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        View layoutView = inflater.inflate(R.layout.tmpl_top_menu_item, parent, false);

        // Each inflated item is wrapped in a ripple container set to zero alpha, opaque black, no
        // overlay and no hover. The wrapper becomes the holder's itemView, and the findViewById
        // calls during binding search inside it.
        MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.on(layoutView);
        builder.rippleOverlay(false);
        builder.rippleAlpha(0);
        builder.rippleColor(0xFF000000);
        builder.rippleHover(false);
        MaterialRippleLayout ripple = builder.create();

        return new SimpleViewHolder(ripple);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        final MenuItem menuItem = items.get(position);

        TextView txtListItem = (TextViewMenu)holder.itemView.findViewById(R.id.txtListItem);

        int activeColor = UIConfigMgr.getInstance().getColors().activeColor;
        int inactiveColor = UIConfigMgr.getInstance().getColors().inactiveColor;

        ScreenMgr.getInstance();
        // Read once per bind and captured, then used both for colouring and inside the search
        // click handler below.
        final ScreenMgr.Type screenType = ScreenMgr.getCurrentScreen().type;

        if(menuItem.getScreenType() == ScreenMgr.Type.SEARCH) {
            final RelativeLayout rlSearchIcon = (RelativeLayout) holder.itemView.findViewById(R.id.rlSearchIcon);
            ImageView imgSearch = (ImageView) rlSearchIcon.findViewById(R.id.imgSearch);
            StateListDrawable drawable = new StateListDrawable();

            // On the search screen the icon always uses the active colour, because an empty state
            // set matches every state.
            if (screenType == ScreenMgr.Type.SEARCH) {
                // The active state:
                int[] stateSet = {};
                IconicsDrawable iDrawable = new IconicsDrawable(context);
                iDrawable.icon(DeodIcon.Icon.gmd_search);
                iDrawable.color(activeColor);
                iDrawable.sizePx((int)context.getResources().getDimension(R.dimen.iconFontDp));
                drawable.addState(stateSet, iDrawable);
            } else {
                // The pressed state:
                int[] stateSet = {android.R.attr.state_pressed};
                // Off the search screen the pressed state must be added before the empty idle set.
                // StateListDrawable uses the first entry that matches, and the empty set matches
                // everything, so swapping the two would hide the pressed colour.
                IconicsDrawable iDrawable = new IconicsDrawable(context);
                iDrawable.icon(DeodIcon.Icon.gmd_search);
                iDrawable.color(activeColor);
                iDrawable.sizePx((int)context.getResources().getDimension(R.dimen.iconFontDp));
                drawable.addState(stateSet, iDrawable);

                // The idle state:
                int[] idleStateSet = {};
                IconicsDrawable idleIcon = new IconicsDrawable(context);
                idleIcon.icon(DeodIcon.Icon.gmd_search);
                idleIcon.color(inactiveColor);
                idleIcon.sizePx((int)context.getResources().getDimension(R.dimen.iconFontDp));
                drawable.addState(idleStateSet, idleIcon);
            }

            imgSearch.setImageDrawable(drawable);

            imgSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts as a toggle: from any other screen it opens search, and from the search
                    // screen it goes back.
                    if(screenType != ScreenMgr.Type.SEARCH) {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.SEARCH, null, true);
                    } else {
                        ScreenMgr.getInstance().goBack();
                    }
                }
            });

            // Search rows show the icon container and hide the text view, so the setText below has
            // no visible effect on them.
            rlSearchIcon.setVisibility(View.VISIBLE);
            txtListItem.setVisibility(View.GONE);
        } else {
            // Other rows get the active colour only when the current screen type equals the item's
            // screen type; all others use comp_text.
            if(screenType == menuItem.getScreenType()) {
                txtListItem.setTextColor(activeColor);
            } else {
                txtListItem.setTextColor(context.getResources().getColor(R.color.comp_text));
            }
        }

        txtListItem.setText(menuItem.getText());

        holder.bindTouchListener(menuItem, listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Fires the listener on ACTION_UP only, so a cancelled gesture triggers nothing. Returning
         * false leaves the event unconsumed, so the ripple and any other handlers still see the
         * whole gesture.
         */
        public void bindTouchListener(final MenuItem menuItem, final OnItemClickListener listener) {
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            listener.onItemClick(menuItem);
                            break;
                    }

                    return false;
                }
            });
        }

    }

}
