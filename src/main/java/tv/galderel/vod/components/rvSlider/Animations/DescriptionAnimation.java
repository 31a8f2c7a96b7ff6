package tv.galderel.vod.components.rvSlider.Animations;

import android.view.View;

import tv.telkomone.vod.R;

/**
 * Lets a slide's description (its description_layout view) rise and fade in each time the slide
 * comes into view.
 */
public class DescriptionAnimation {

    public DescriptionAnimation() {
    }

    public void onNextItemAppear(View view) {
        View descriptionLayout = view.findViewById(R.id.description_layout);
        if (descriptionLayout != null) {
            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionLayout.setAlpha(0f);
            descriptionLayout.setTranslationY(descriptionLayout.getHeight());
            descriptionLayout.animate().alpha(1f).translationY(0f).setDuration(400).start();
        }
    }
}
