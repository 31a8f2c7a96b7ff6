// Stand-in for the old support library's FragmentActivity (not on any registry here), which
// Glide 3's API names in overloads and instanceof checks; the app never uses it.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
