/*
 * Checks the local video picker on its own, outside the exam. A fake media store provider answers
 * the picker's queries with one Camera bucket, a picture, a small video and a video listed at 60
 * MB. Empty files are created at the listed paths. The first test picks from that list and expects
 * the large video to be refused; the second takes a fresh recording from the capture tile instead.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.media.MPSVideoCapturePager;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the local video picker the open question starts (one .mp4 of at most 50 MB). */
public class MPSSelectLocalResourcePagerTest extends AppTest {

    /** The device's media store: one picture and two videos (1 kB and 60 MB as listed) in "Camera". */
    public static class Media extends ContentProvider {
        /**
         * The test sets these paths before the provider is registered; Robolectric creates the
         * provider itself, so the values reach it through static fields.
         */
        static String picture, small, big;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor needs every row to hold exactly as many values as the projection has
            // columns, so each branch builds rows to the length of the projection it expects.
            MatrixCursor c = new MatrixCursor(projection);
            // A query whose first column is the bucket name is answered with the single bucket
            // Camera.
            if (projection[0].equals("bucket_display_name")) {
                c.addRow(new Object[] {"Camera", 1});
            } else if (uri.toString().contains("video")) {
                c.addRow(new Object[] {small, 11, "", 1024});
                // 60 × 1024 × 1024 = 62,914,560 bytes, above the 50 MB limit of 52,428,800 bytes,
                // while the first video is 1,024 bytes.
                c.addRow(new Object[] {big, 12, "", 60L * 1024 * 1024});
            } else {
                // Picture queries come with three or four columns, so the row is built to match.
                c.addRow(projection.length == 3 ? new Object[] {picture, 1, 0} : new Object[] {picture, 1, "", 1024});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void picksOneVideoAndRefusesOneOverFiftyMegabytes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The listed paths are created as empty files in the cache directory; the sizes the picker
        // sees come only from the cursor.
        for (String name : new String[] {"a.jpg", "small.mp4", "big.mp4"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        Media.picture = new File(dir, "a.jpg").getPath();
        Media.small = new File(dir, "small.mp4").getPath();
        Media.big = new File(dir, "big.mp4").getPath();
        // Registers the fake provider under the authority media, which is the authority the
        // platform's media store URIs use.
        Robolectric.setupContentProvider(Media.class, "media");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPSSelectLocalResourcePager.class)
                .putExtra("isVideo", true);
        MPSSelectLocalResourcePager picker = Robolectric.buildActivity(MPSSelectLocalResourcePager.class, intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.selsect_list_gv);
        // Media loads asynchronously; the grid is ready once both videos are listed.
        waitUntil("videos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // Position 1 is the 60 MB video; picking it shows the size-limit message and leaves the
        // complete button disabled.
        grid.performItemClick(null, 1, 1);
        assertEquals(picker.getString(ralrano.core.R.string.super_create_mobiletask_size_limit), ShadowToast.getTextOfLatestToast());
        assertTrue(!picker.findViewById(R.id.selsect_complete_layout).isEnabled());
        grid.performItemClick(null, 0, 0);
        picker.findViewById(R.id.selsect_complete_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        SDCardChildBean video = shadowOf(picker).getResultIntent().getParcelableExtra("video");
        // The result carries the small video's path as the chosen video.
        assertEquals(Media.small, video.getRealPath());
    }

    @Test
    public void aVideoRecordedFromTheCaptureTileIsReturned() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Started without the isVideo extra; the test only needs at least three tiles before
        // tapping the second one.
        MPSSelectLocalResourcePager picker = Robolectric.buildActivity(MPSSelectLocalResourcePager.class).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.selsect_list_gv);
        waitUntil("tiles", () -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 3);

        // Position 1 here is the capture tile, which starts the video capture screen for a result.
        grid.performItemClick(null, 1, 1);
        Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MPSVideoCapturePager.class.getName(), capture.getComponent().getClassName());
        // The capture result passes a path, a thumbnail and a duration; the picker returns that
        // path as its video and finishes.
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("video-path", "/sdcard/clip.mp4")
                .putExtra("video-thumb", "/sdcard/clip.jpg").putExtra("video-duration", 3000L));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        SDCardChildBean video = shadowOf(picker).getResultIntent().getParcelableExtra("video");
        assertEquals("/sdcard/clip.mp4", video.getRealPath());
    }
}
