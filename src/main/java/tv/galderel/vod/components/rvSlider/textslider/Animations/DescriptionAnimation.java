package tv.galderel.vod.components.rvSlider.textslider.Animations;

/**
 * The banner slider's description animation, for the welcome screen's text slides.
 */
public class DescriptionAnimation extends tv.galderel.vod.components.rvSlider.Animations.DescriptionAnimation {

    public DescriptionAnimation() {
        super();
    }
}
