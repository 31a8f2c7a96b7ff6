/*
 * Holds the colours as public fields in two groups. The palette fields are set from outside.
 * derive copies them into the role fields, many of which share one palette value. Roles are plain
 * copies, so after a palette write the roles keep their old values until derive runs again. Both
 * groups are read and written directly; no field is computed on access.
 */
package tv.galderel.vod.uiconfig;

/**
 * The app's colour palette. UIConfigMgr writes the palette (the first group, named after the
 * server's "color-*" settings); the screens read the role names of the second group, which
 * derive() fills from the palette. Colours are ARGB ints; primaryTransparency, ratioLow, ratioHigh
 * and backgroundAlpha are fractions.
 */
public class UIColors {
    // palette, written by UIConfigMgr
    public int introText;
    public int background;
    public int backgroundPressed;
    public int backgroundTextTitle;
    public int backgroundTextBody;
    public int backgroundTextHint;
    public int backgroundDivider;
    /**
     * Feeds the toolbar and header background roles.
     */
    public int primary;
    public int primaryText;
    public int primaryAccent;
    /**
     * derive copies it unchanged into backgroundAlpha.
     */
    public float primaryTransparency;
    public int secondary;
    public int secondaryPressed;
    public int secondaryText;
    public int accent;
    public int accentPressed;
    public int accentText;
    public int formField;
    public int formFieldText;
    public int formFieldAccent;
    public float ratioLow;
    public float ratioHigh;

    // roles, derived from the palette
    public int accentColor;
    /**
     * Every role is 0 until the first derive, and 0 is fully transparent black in ARGB.
     */
    public int accentPressedColor;
    public int accentTextColor;
    public int activeColor;
    public int assetNameColor;
    public int assetTitleColor;
    public float backgroundAlpha;
    public int backgroundColor;
    public int borderColor;
    public int buttonTextColor;
    public int dividerColor;
    public int downloadInfoColor;
    public int fieldBackground;
    public int formFieldColor;
    public int formFieldStrokeColor;
    public int headerBackgroundColor;
    public int headerTextColor;
    public int headingTextColor;
    public int highlight;
    public int highlightBackgroundColor;
    public int highlightColor;
    public int highlightText;
    public int highlightTextColor;
    public int iconColor;
    public int iconNormal;
    public int iconPressed;
    public int iconPressedColor;
    public int iconTint;
    public int imagePlaceholderColor;
    public int inactiveColor;
    public int itemTextColor;
    public int listItemTextColor;
    public int normalBackgroundColor;
    public int normalText;
    public int normalTextColor;
    public int overlayTextColor;
    public int placeholderBg;
    public int posterBackgroundColor;
    public int pressedColor;
    public int pressedText;
    public int progressBarColor;
    public int progressColor;
    public int ripple;
    public int rippleColor;
    public int secondaryButtonColor;
    public int secondaryButtonPressedColor;
    public int secondaryButtonTextColor;
    public int secondaryColor;
    public int secondaryTextColor;
    public int selectedTextColor;
    public int textBackground;
    public int textColor;
    public int textPrimary;
    public int textSecondary;
    public int tileColor;
    public int titleColor;
    public int titleTextColor;
    public int toolbarColor;
    public int toolbarPressedColor;
    public int toolbarTextColor;

    /**
     * Fills the role colours from the current palette. UIConfigMgr calls it after every change of
     * the palette.
     */
    public void derive() {
        // screen background and its texts
        backgroundColor = background;
        // The background roles and textBackground all take the screen background.
        normalBackgroundColor = background;
        textBackground = background;
        backgroundAlpha = primaryTransparency;
        textColor = backgroundTextBody;
        normalText = backgroundTextBody;
        normalTextColor = backgroundTextBody;
        itemTextColor = backgroundTextBody;
        listItemTextColor = backgroundTextBody;
        textPrimary = backgroundTextTitle;
        titleColor = backgroundTextTitle;
        titleTextColor = backgroundTextTitle;
        headingTextColor = backgroundTextTitle;
        assetNameColor = backgroundTextTitle;
        assetTitleColor = backgroundTextTitle;
        // pressedText takes the title colour, not a pressed colour.
        pressedText = backgroundTextTitle;
        textSecondary = backgroundTextHint;
        secondaryTextColor = backgroundTextHint;
        downloadInfoColor = backgroundTextHint;
        inactiveColor = backgroundTextHint;
        dividerColor = backgroundDivider;
        borderColor = backgroundDivider;
        // backgroundPressed is also the fill of placeholders, posters and tiles, as well as the
        // pressed and ripple colour.
        pressedColor = backgroundPressed;
        rippleColor = backgroundPressed;
        highlightBackgroundColor = backgroundPressed;
        placeholderBg = backgroundPressed;
        imagePlaceholderColor = backgroundPressed;
        posterBackgroundColor = backgroundPressed;
        tileColor = backgroundPressed;
        // Icons take the body text colour when not pressed.
        iconColor = backgroundTextBody;
        iconTint = backgroundTextBody;
        iconNormal = backgroundTextBody;

        // header bars (toolbar, list headers) and text over images
        toolbarColor = primary;
        headerBackgroundColor = primary;
        toolbarTextColor = primaryText;
        headerTextColor = primaryText;
        overlayTextColor = primaryText;
        // The pressed toolbar uses primaryAccent, not primary.
        toolbarPressedColor = primaryAccent;

        // accent: main buttons, selection, progress
        accentColor = accent;
        accentPressedColor = accentPressed;
        accentTextColor = accentText;
        buttonTextColor = accentText;
        // Active, highlight and selected-text roles all follow the accent.
        activeColor = accent;
        highlight = accent;
        highlightColor = accent;
        highlightText = accentText;
        highlightTextColor = accentText;
        selectedTextColor = accent;
        // The two pressed-icon roles differ: iconPressed takes accentPressed, while
        // iconPressedColor takes accent.
        iconPressed = accentPressed;
        iconPressedColor = accent;
        progressColor = accent;
        progressBarColor = accent;
        // ripple follows accentPressed, while rippleColor above follows backgroundPressed.
        ripple = accentPressed;

        // secondary buttons
        secondaryColor = secondary;
        // Both secondary roles take the same palette value.
        secondaryButtonColor = secondary;
        secondaryButtonPressedColor = secondaryPressed;
        secondaryButtonTextColor = secondaryText;

        // form fields
        formFieldColor = formField;
        fieldBackground = formField;
        // The field stroke uses formFieldAccent, while the fill uses formField.
        formFieldStrokeColor = formFieldAccent;
    }
}
