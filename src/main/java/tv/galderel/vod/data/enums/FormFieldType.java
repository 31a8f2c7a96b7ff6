package tv.galderel.vod.data.enums;

/** The registration form fields whose presence the server decides. */
public enum FormFieldType {
    FFT_EMAIL,
    FFT_MOBILE,
    FFT_FULLNAME,
    FFT_AGE,
    FFT_GENDER,
    FFT_ADDRESS
}
