package tv.galderel.vod.components;

import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.components.ComponentTestSupport.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.galderel.vod.MainActivity;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.asset.MovieAssetFr;

@RunWith(RobolectricTestRunner.class)
public class VideoButtonsTest {

    @Test
    public void explore() throws Exception {
        MainActivity activity = start("demo@demo.example", "demo1234");
        NavAssetMgr.getInstance().loadAsset(101);
        View movie = screen(MovieAssetFr.class);
        System.out.println("MOVIE: " + texts(movie));
        click(movie, "_Watch_");
        System.out.println("locked " + ScreenMgr.getInstance().isLocked());
        System.out.println("OPT0: " + options());
        if (optionsDialog() != null) {
            click(optionsDialog().getWindow().getDecorView(), "_Download_");
            System.out.println("OPT after download: " + options());
        }
    }
}
