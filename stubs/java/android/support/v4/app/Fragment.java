// Stand-in for the old support library's Fragment (not on any registry here), which Glide 3's
// API names in overloads; the app never uses it.
package android.support.v4.app;

public class Fragment {
}
