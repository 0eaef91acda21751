/*
 * Exercises four small view classes directly, outside any screen. AspectRatioImageView is measured
 * against a 100x50 drawable, NestedScrollWebView hands drags to a nested scrolling parent, and
 * MaxTextureSizeLinearLayout reads the canvas limits once; a last test checks the decode format
 * the Glide configuration leaves on a builder. ScrollingParent records what it is offered, and
 * HardwareCanvas claims hardware acceleration with fixed maximum sizes.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Built anew for each test, since JUnit makes a new test instance per method; it only supplies
     * a context and resources.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView imageView(String match, String ratioViewId, String widthRatio) {
        // matchDimension names the side taken from the spec (width, height, or both joined with
        // |); the other side follows the drawable's ratio.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.matchDimension, match);
        if (ratioViewId != null) {
            // ratioViewId and widthRatio go together: the width allowed is that fraction of the
            // ancestor with the id.
            attrs.addAttribute(R.attr.ratioViewId, ratioViewId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // A 100x50 drawable, so the ratio in every test is 2:1.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        AspectRatioImageView width = imageView("width", null, null);
        width.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // The width of 200 comes from the spec, and the height is 200 / 2 = 100.
        assertEquals(100, width.getMeasuredHeight());

        AspectRatioImageView height = imageView("height", null, null);
        height.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        // The height of 80 comes from the spec, and the width is 80 * 2 = 160.
        assertEquals(160, height.getMeasuredWidth());

        // Both: fits inside 300x100, so the height limits it to 200x100.
        AspectRatioImageView both = imageView("width|height", null, null);
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsLimitedByTheAncestorsSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The id that the view's ratioViewId attribute names, set two levels up.
        ancestor.setId(android.R.id.list);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // A FrameLayout in between, so the ancestor must be found above the direct parent.
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = imageView("width", "@android:id/list", "0.5");
        // Horizontal padding of 20 in all comes off the allowed width before the height is worked
        // out.
        view.setPadding(10, 0, 10, 0);
        middle.addView(view);

        // 400 * 0.5 - 20 = 180 of content, so the height is 90.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(90, view.getMeasuredHeight());
    }

    static class ScrollingParent extends FrameLayout {
        int preScrolled;
        int scrolledConsumed;
        int scrolledUnconsumed;
        boolean stopped;

        ScrollingParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepts vertical nested scrolls only and refuses any other axis.
            return axes == View.SCROLL_AXIS_VERTICAL;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            // Takes half of each vertical step, truncated toward zero: dy 20 gives 10, dy -60
            // gives -30, dy 5 gives 2.
            consumed[1] = dy / 2;
            preScrolled += consumed[1];
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            // Running totals, so a later scroll the other way can bring them back to zero.
            scrolledConsumed += dyConsumed;
            scrolledUnconsumed += dyUnconsumed;
        }

        @Override
        public void onStopNestedScroll(View child) {
            stopped = true;
        }
    }

    private static MotionEvent event(int action, float y) {
        // x is fixed at 10 and only y changes, so every drag is vertical; a move from y 500 to 480
        // is an upward drag with dy 20.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
    }

    @Test
    public void nestedScrollWebViewOffersEachDragToItsParent() {
        ScrollingParent parent = new ScrollingParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        // Nested scrolling must already be on, with no setup.
        assertTrue(webView.isNestedScrollingEnabled());

        webView.onTouchEvent(event(MotionEvent.ACTION_DOWN, 500));
        // The down event starts a vertical nested scroll, which ScrollingParent accepts.
        assertTrue(webView.hasNestedScrollingParent());

        // Up by 20: the parent takes 10 first, the web view scrolls by the other 10.
        webView.onTouchEvent(event(MotionEvent.ACTION_MOVE, 480));
        assertEquals(10, parent.preScrolled);
        assertEquals(10, parent.scrolledConsumed);
        assertEquals(0, parent.scrolledUnconsumed);

        // Down by 60 with the page at 10: the parent takes 30 first, the page scrolls back by 10
        // to the top, and the other 20 go back unconsumed.
        webView.scrollTo(0, 10);
        webView.onTouchEvent(event(MotionEvent.ACTION_MOVE, 540));
        assertEquals(-20, parent.preScrolled);
        assertEquals(0, parent.scrolledConsumed); // 10 before, -10 now
        assertEquals(-20, parent.scrolledUnconsumed);

        webView.onTouchEvent(event(MotionEvent.ACTION_UP, 520));
        // Lifting the finger ends the nested scroll.
        assertTrue(parent.stopped);
    }

    /**
     * Reports hardware acceleration with maximum bitmap sizes of 4096 by 2048, two different
     * numbers, so a swapped width and height would fail the test.
     */
    static class HardwareCanvas extends Canvas {
        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    @Test
    public void maxTextureSizeIsReadOnTheFirstHardwareDrawOnly() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // A new layout draws at first, so onDraw is reached.
        assertEquals(false, layout.willNotDraw());
        layout.onDraw(new HardwareCanvas());
        assertEquals(4096, MaxTextureSize.width);
        assertEquals(2048, MaxTextureSize.height);
        // After the read the layout stops drawing, so later frames skip onDraw.
        assertTrue(layout.willNotDraw());

        // MaxTextureSize's fields are static and keep the value from above; clearing width shows
        // whether the next draw writes it.
        MaxTextureSize.width = 0;
        // A new layout drawn on a software bitmap canvas, which is not hardware accelerated, must
        // record nothing.
        new MaxTextureSizeLinearLayout(activity, null).onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, MaxTextureSize.width);
    }

    @Test
    public void glideConfigurationPrefersArgb8888() {
        GlideBuilder builder = new GlideBuilder();
        new GlideConfiguration().a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
