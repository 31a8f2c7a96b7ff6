package tv.galderel.vod.components.common;

import android.view.View;
import android.widget.ImageView;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.Common;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.telkomone.vod.R;

/**
 * One "material" row or button: the inflated view, its kind, its texts and its click listener.
 * Helper.configureMaterialItem binds and styles it according to viewType and fills the text views.
 */
public class MaterialItem {

    // itemView, view and layout are the same view, the one given to the constructor.
    public View itemView;
    public View view;
    public View layout;

    // imgThumb of the item, when its layout has one.
    public ImageView imageView;
    public ImageView thumbView;

    public MaterialViewType viewType;
    public Common.ButtonType buttonType;

    public String firstText;
    public String secondText;
    public String thirdText;

    public TextViewBody firstView;
    public TextViewBody secondView;
    public TextViewBody thirdView;

    public int textColor;
    public View.OnClickListener clickListener;
    public boolean showArrow;

    public MaterialItem(View itemView, MaterialViewType viewType, String firstText, boolean showArrow,
                        View.OnClickListener clickListener) {
        this(itemView, viewType, null, firstText, null, showArrow, clickListener);
    }

    public MaterialItem(View itemView, MaterialViewType viewType, Common.ButtonType buttonType,
                        String firstText, boolean showArrow, View.OnClickListener clickListener) {
        this(itemView, viewType, buttonType, firstText, null, showArrow, clickListener);
    }

    public MaterialItem(View itemView, MaterialViewType viewType, String firstText, String secondText,
                        boolean showArrow, View.OnClickListener clickListener) {
        this(itemView, viewType, null, firstText, secondText, showArrow, clickListener);
    }

    private MaterialItem(View itemView, MaterialViewType viewType, Common.ButtonType buttonType,
                         String firstText, String secondText, boolean showArrow,
                         View.OnClickListener clickListener) {
        this.itemView = itemView;
        this.view = itemView;
        this.layout = itemView;
        this.viewType = viewType;
        this.buttonType = buttonType;
        this.firstText = firstText;
        this.secondText = secondText;
        this.showArrow = showArrow;
        this.clickListener = clickListener;
        if (itemView != null) {
            this.imageView = (ImageView) itemView.findViewById(R.id.imgThumb);
        }
    }
}
