/*
 * Robolectric tests that drive the app's shared list, empty-state, countdown, dialog, share and
 * image-pick widgets through real touch events, clicks and saved state. They then check what the
 * widgets show and which listener callbacks fire. Each test builds an activity, inflates or
 * creates a widget, and attaches listeners that record into final lists or one-element int arrays,
 * since anonymous classes can only capture effectively final locals. It then feeds gestures
 * through drag or pull and runs the main looper with Backend's helpers before asserting. Results
 * that arrive asynchronously are polled for with idleUntil or Backend.waitFor.
 */
package com.ralnevio.lucky.ui;

import static com.ralnevio.lucky.Backend.idle;
import static com.ralnevio.lucky.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralnevio.lucky.Backend;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.shared.NoteDialog;
import com.ralnevio.lucky.shared.ShareInfo;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.ui.activity.PickImageActivity;
import com.ralnevio.lucky.ui.view.CountDownView;
import com.ralnevio.lucky.ui.view.CustomAppListView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.ImageDialog;
import com.ralnevio.lucky.ui.view.LoadMoreGridView;
import com.ralnevio.lucky.ui.view.XListView;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedUiTest {

    /**
     * Runs the full create, start and resume lifecycle through setup(), so attached views can be
     * laid out and receive touches; every call returns a new activity.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Fast vertical swipe at x=100: a down, a move to the midpoint, a move to the end and an up,
     * 10 ms apart, all dispatched at once with no layout in between. For example, drag(list, 100,
     * 500) passes through y=300 to y=500, a 400-pixel pull downward.
     */
    private static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void xListViewOffsetsRowsByItsHeaderAndCallsRefreshAndLoadMoreUntilStopped() {
        Activity a = activity();
        ViewGroup root = (ViewGroup) a.getLayoutInflater().inflate(R.layout.list, null);
        a.setContentView(root);
        XListView list = (XListView) root.findViewById(R.id.list);
        final List<String> calls = new ArrayList<String>();
        list.setXListViewListener(new XListView.IXListViewListener() {
            public void onRefresh() { calls.add("refresh"); }
            public void onLoadMore() { calls.add("more"); }
        });
        list.setPullRefreshEnable(true);
        list.setPullLoadEnable(true);
        list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        idle(10);
        // The pull header counts as a header view, so adapter item 0 ("a") sits at list position
        // 1.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("a", list.getItemAtPosition(1));

        // Two autoRefresh calls plus a pull while the first is still running must add up to a
        // single onRefresh.
        list.autoRefresh();
        list.autoRefresh();
        drag(list, 100, 500);
        assertEquals(Arrays.asList("refresh"), calls);
        // Stopping the refresh and letting it settle is what allows the next pull to start a
        // second refresh.
        list.stopRefresh();
        idle(10);
        drag(list, 100, 500);
        // A downward drag gives direction 1 and an upward drag gives -1, as checked below.
        assertEquals(1, list.getScrollDirection());
        assertEquals(Arrays.asList("refresh", "refresh"), calls);
        list.stopRefresh();
        idle(10);

        // Two upward swipes in a row record only one load-more, because the first is not yet
        // stopped.
        drag(list, 500, 200);
        drag(list, 500, 200);
        assertEquals(-1, list.getScrollDirection());
        assertEquals(Arrays.asList("refresh", "refresh", "more"), calls);
        // Once load-more is stopped, the next upward swipe fires it again, giving a fourth call.
        list.stopLoadMore();
        drag(list, 500, 200);
        assertEquals("more", calls.get(3));
    }

    @Test
    public void emptyViewShowsOnePanelPerStateAndReloadsFromFailed() {
        Activity a = activity();
        View root = a.getLayoutInflater().inflate(R.layout.list, null);
        // The empty view is read from the inflated layout without being set as content; its
        // visibility is checked directly.
        EmptyView empty = (EmptyView) root.findViewById(android.R.id.empty);
        final int[] reloads = {0};
        empty.setOnReloadListener(new EmptyView.OnReloadListener() {
            public void onReload() { reloads[0]++; }
        });
        // Looked up by state value as panels[state], so every state must be a valid index here.
        // The slot holding 0 has no panel and is skipped by the panel != 0 check. For each state,
        // only the panel at its own index may be VISIBLE and every other panel GONE.
        int[] panels = {R.id.empty_loading, R.id.empty_failed, 0, R.id.empty_no_share_order, R.id.empty_record};
        for (int state : new int[] {EmptyView.EMPTY_LOADING, EmptyView.EMPTY_FAILED, EmptyView.EMPTY_NO_SHARE, EmptyView.EMPTY_NO_RECORD}) {
            empty.switchView(state);
            assertEquals(View.VISIBLE, empty.getVisibility());
            for (int panel : panels) {
                if (panel != 0) {
                    assertEquals(panel == panels[state] ? View.VISIBLE : View.GONE, empty.findViewById(panel).getVisibility());
                }
            }
        }
        empty.switchView(EmptyView.EMPTY_NON);
        assertEquals(View.GONE, empty.getVisibility());
        // The failed panel is clicked while the view is hidden; exactly one reload must still be
        // reported.
        empty.findViewById(R.id.empty_failed).performClick();
        assertEquals(1, reloads[0]);
    }

    @Test
    public void countDownShowsTheTimeLeftAndCallsBackAtZero() {
        CountDownView view = new CountDownView(activity());
        final int[] finished = {0};
        view.setOnCountDownFinishedListener(new CountDownView.OnCountDownFinishedListener() {
            public void onCountDownFinished() { finished[0]++; }
        });
        // 2 h + 3 min + 4 s + 500 ms is 7,384,500 ms, which must show as 02:03:04 shortly after
        // starting.
        view.start(2 * 3600000L + 3 * 60000L + 4000L + 500L);
        idle(15);
        assertEquals("02", text(view, R.id.hours));
        assertEquals("03", text(view, R.id.minutes));
        assertEquals("04", text(view, R.id.seconds));
        assertTrue(view.isTimerRunning());

        // Starting again with 50 ms replaces the long timer. After 100 ms it must have finished
        // exactly once, stopped, and show zero seconds and milliseconds.
        view.start(50);
        idle(100);
        assertEquals(1, finished[0]);
        assertFalse(view.isTimerRunning());
        assertEquals("00", text(view, R.id.seconds));
        assertEquals("00", text(view, R.id.milliseconds));
    }

    @Test
    public void countDownShowsItsHoursAgainAndCountsOnAfterARestore() {
        Activity a = activity();
        CountDownView view = new CountDownView(a);
        // The hours text's parent is checked, since it is the group that is hidden or shown.
        View hours = (View) view.findViewById(R.id.hours).getParent();
        // Thirty minutes, which is under an hour, hides the hours group; the next start with over
        // two hours must show it again.
        view.start(30 * 60000L);
        idle(15);
        assertEquals(View.GONE, hours.getVisibility());
        view.start(2 * 3600000L + 3 * 60000L + 4000L + 500L);
        idle(15);
        assertEquals(View.VISIBLE, hours.getVisibility());

        Bundle state = new Bundle();
        // The running timer is saved into a Bundle and restored into a new view. After 1.1 s the
        // seconds read 03 rather than 04, so the restored view counted on from the saved time
        // without finishing.
        view.onSaveInstanceState(state);
        CountDownView restored = new CountDownView(a);
        final int[] finished = {0};
        restored.setOnCountDownFinishedListener(new CountDownView.OnCountDownFinishedListener() {
            public void onCountDownFinished() { finished[0]++; }
        });
        restored.onRestoreSavedInstanceState(state);
        idle(1100);
        assertEquals(0, finished[0]);
        assertTrue(restored.isTimerRunning());
        assertEquals("02", text(restored, R.id.hours));
        assertEquals("03", text(restored, R.id.minutes));
        assertEquals("03", text(restored, R.id.seconds));
    }

    /** A slow drag; like a finger's, its first two moves come before the next layout pass. */
    private static void pull(View v, float fromY, float toY, int steps) {
        // The moves are spread evenly and 100 ms apart. For pull(grid, 250, 30, 6), the first move
        // is to 250 + (-220)*1/6 ≈ 213.3. With steps 0 the loop is skipped, so pull(list, 300,
        // 300, 0) is a plain tap: a down and an up at one point.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= steps; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / steps, 0));
            if (i > 1) idle(20);
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 100 + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void appListKeepsItsRefreshWhenTappedDuringItAndGridLoadsEachNewBottom() {
        Activity a = activity();
        a.setContentView(R.layout.treasure_list);
        a.findViewById(android.R.id.empty).setVisibility(View.GONE);
        CustomAppListView list = (CustomAppListView) a.findViewById(R.id.list);
        final List<Integer> calls = new ArrayList<Integer>();
        list.SetOnRefreshListener(new CustomAppListView.OnRefreshListener() {
            public void onRefresh(int type) { calls.add(type); }
        });
        list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        idle(10);
        // After layout, the first child is taken as the pull header.
        View header = list.getChildAt(0);
        pull(list, 100, 500, 8);
        // An 8-step pull from y=100 to y=500 must start exactly one refresh of type
        // LOADING_LATEST_INFO.
        idle(1600);
        assertEquals(Arrays.asList(CustomAppListView.LOADING_LATEST_INFO), calls);
        // A tap during the refresh must neither start another refresh nor hide the header.
        pull(list, 300, 300, 0);
        idle(1600);
        assertEquals(1, calls.size());
        assertEquals(View.VISIBLE, header.getVisibility());
        // Completing the same refresh type must hide the header within 700 ms.
        list.onRefreshComplete(CustomAppListView.LOADING_LATEST_INFO);
        idle(700);
        assertEquals(View.GONE, header.getVisibility());

        a.setContentView(R.layout.priview_luck_number);
        a.findViewById(android.R.id.empty).setVisibility(View.GONE);
        LoadMoreGridView grid = (LoadMoreGridView) a.findViewById(R.id.priview_numver_grid);
        final int[] more = {0};
        grid.setOnLoadMoreListener(new LoadMoreGridView.OnLoadMoreListener() {
            public void onLoadMore() { more[0]++; }
        });
        ArrayAdapter<String> numbers = new ArrayAdapter<String>(a, R.layout.simple_text, new ArrayList<String>());
        grid.setAdapter(numbers);
        // Each page appends 45 numbers based on the count: 10000001 to 10000045, then 10000046 to
        // 10000090. Ten upward pulls must reach the new last item, and the load-more count must
        // equal the page number, so each new bottom fires once.
        for (int page = 1; page <= 2; page++) {
            for (int i = 0; i < 45; i++) numbers.add(String.valueOf(10000001 + numbers.getCount()));
            idle(10);
            for (int i = 0; i < 10; i++) {
                pull(grid, 250, 30, 6);
                idle(500);
            }
            assertEquals(numbers.getCount() - 1, grid.getLastVisiblePosition());
            assertEquals(page, more[0]);
        }
    }

    @Test
    public void noteDialogShowsACancelThatOnlyCloses() {
        Activity a = activity();
        final int[] confirmed = {0};
        NoteDialog note = new NoteDialog(a);
        note.onConfirmClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmed[0]++; }
        });
        // The cancel text is set before show, and it must then be visible with that string.
        note.setCancelText(R.string.cancel);
        note.show();
        assertEquals("取消", text(note.getWindow().getDecorView(), R.id.cancel));
        assertTrue(note.findViewById(R.id.cancel).isShown());
        // Cancel must close the dialog without calling the confirm listener.
        note.findViewById(R.id.cancel).performClick();
        assertFalse(note.isShowing());
        assertEquals(0, confirmed[0]);
    }

    /**
     * Sleeps 5 ms and drains the main looper up to 200 times, about a second, stopping as soon as
     * the list has an entry. On timeout it returns quietly and leaves the failure to the
     * assertion.
     */
    private static void idleUntil(List<?> results) throws InterruptedException {
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void shareSheetSharesToTheTappedTargetAndToastsTheResult() throws Exception {
        Activity a = activity();
        ShareInfo info = new ShareInfo();
        info.shareTitle = "一元夺宝";
        info.shareUrl = "http://0.lucky-app.example/share";
        final List<SHARE_MEDIA> shared = new ArrayList<SHARE_MEDIA>();
        // Only successful results are recorded; errors and cancels are ignored.
        SharedDialog dialog = new SharedDialog(a, new UMShareListener() {
            public void onResult(SHARE_MEDIA p) { shared.add(p); }
            public void onError(SHARE_MEDIA p, Throwable t) { }
            public void onCancel(SHARE_MEDIA p) { }
        });
        dialog.setShareInfo(info);
        dialog.show();
        // Tapping shared_pyq must report WEIXIN_CIRCLE once and dismiss the sheet.
        dialog.findViewById(R.id.shared_pyq).performClick();
        idleUntil(shared);
        assertEquals(Arrays.asList(SHARE_MEDIA.WEIXIN_CIRCLE), shared);
        assertFalse(dialog.isShowing());

        // Built without a listener, the sheet must show exactly one toast with the success text
        // after a share.
        SharedDialog plain = new SharedDialog(a);
        plain.setShareInfo(info);
        plain.show();
        plain.findViewById(R.id.shared_qq).performClick();
        Backend.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Public and static so Robolectric can create it. Any pick source opens the gallery, and the
     * result path is kept for the test to read.
     */
    public static class Picker extends PickImageActivity implements ImageDialog.OnPickListener {
        String path;

        public void onPick(int from) {
            pickFromGallery();
        }

        protected void onImageResult(String imagePath) {
            path = imagePath;
        }

        /**
         * Fixes the output file name, which the test expects at the end of the returned path.
         */
        protected String getImageName() {
            return "picked.jpg";
        }
    }

    @Test
    public void pickedImageComesBackAsTheScreensFile() throws Exception {
        Picker p = Robolectric.buildActivity(Picker.class).setup().get();
        ImageDialog dialog = new ImageDialog(p);
        dialog.setOnPickListener(p);
        dialog.show();
        dialog.findViewById(R.id.from_gallery).performClick();
        // The gallery tap must start a pick activity for a result with ACTION_PICK.
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A three-byte temp file serves as the chosen image and is returned by its file Uri. The
        // returned path must end in /picked.jpg and hold the same bytes, so the image is copied
        // into the activity's file. The arrays are compared as strings so that a failure prints
        // both sides.
        File source = File.createTempFile("gallery", ".jpg");
        FileOutputStream out = new FileOutputStream(source);
        out.write(new byte[] {1, 2, 3});
        out.close();
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        assertTrue(p.path.endsWith("/picked.jpg"));
        assertEquals(Arrays.toString(new byte[] {1, 2, 3}), Arrays.toString(Files.readAllBytes(new File(p.path).toPath())));
    }
}
