package tv.galderel.vod.data.enums;

/** Whether a registration form field is hidden, optional or required. */
public enum FormFieldOption {
    FFO_NONE,
    FFO_OPTIONAL,
    FFO_REQUIRED
}
