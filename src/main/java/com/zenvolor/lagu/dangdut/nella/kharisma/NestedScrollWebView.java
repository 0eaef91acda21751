/*
 * A WebView acting as a nested-scrolling child. onTouchEvent turns each vertical drag step into a
 * pre-scroll offer to the parent, then its own scroll, then the unconsumed rest back to the
 * parent. Every NestedScrollingChild method delegates to one NestedScrollingChildHelper.
 * scrollOffset accumulates how far the view has moved in the window during the gesture, and
 * incoming events are shifted by it so coordinates stay consistent as the parent moves the view.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	public static final String logTag = NestedScrollWebView.class.getSimpleName();

	/**
	 * Last touch y in view coordinates, corrected for window movement caused by the parent.
	 */
	private int lastTouchY;
	/**
	 * Total vertical window shift of this view since the last ACTION_DOWN.
	 */
	private int scrollOffset;

	private NestedScrollingChildHelper scrollHelper;

  /**
   * Reused output arrays for the helper. Index 1 holds the vertical value.
   */
  private final int[] offsetBuffer = new int[2];
  private final int[] consumedBuffer = new int[2];

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initScrollHelper();
	}

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    initScrollHelper();
  }

  private void initScrollHelper() {
    scrollHelper = new NestedScrollingChildHelper(this);
    // Must run after the helper is created, because setNestedScrollingEnabled delegates to
    // scrollHelper.
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean returnValue = false;

    // The copy receives the parent-caused offsets during ACTION_MOVE. The original event is what
    // super sees for other actions. The copy is recycled at the end of every call.
    MotionEvent returnedEvent = MotionEvent.obtain(event);

    final int action = MotionEventCompat.getActionMasked(event);
    if (action == MotionEvent.ACTION_DOWN) {
      // Reset on ACTION_DOWN so offsets from a previous gesture do not shift this one.
      scrollOffset = 0;
    }

    // y is read before offsetLocation, so deltas use the unshifted position.
    final int y = (int) event.getY();
    event.offsetLocation(0, scrollOffset);

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        lastTouchY = y;
        startNestedScroll(SCROLL_AXIS_VERTICAL);

        returnValue = super.onTouchEvent(event);
        break;
      case MotionEvent.ACTION_MOVE:
        // Positive when the finger moves up. For example, moving from y 100 to 70 gives 30.
        int deltaY = lastTouchY - y;

        // The parent may consume part of the delta first. With a delta of 30 and 12 consumed by
        // the parent, 18 remains for the web view.
        if (dispatchNestedPreScroll(0, deltaY, consumedBuffer, offsetBuffer)) {
          deltaY -= consumedBuffer[1];
          returnedEvent.offsetLocation(0, offsetBuffer[1]);
          scrollOffset += offsetBuffer[1];
        }

        int oldY = getScrollY();
        // Subtracting the window offset keeps the next delta from counting the view's own movement
        // under the finger.
        lastTouchY = y - offsetBuffer[1];

        // Clamped at the top only. For example, with oldY 5 and deltaY -20, newScrollY is 0,
        // dyConsumed is -5, and dyUnconsumed is -15, which is offered to the parent.
        int newScrollY = Math.max(0, oldY + deltaY);
        int dyConsumed = newScrollY - oldY;
        int dyUnconsumed = deltaY - dyConsumed;

        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetBuffer)) {
          lastTouchY -= offsetBuffer[1];
          returnedEvent.offsetLocation(0, offsetBuffer[1]);
          scrollOffset += offsetBuffer[1];
        }

        returnValue = super.onTouchEvent(returnedEvent);
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // A second pointer going down or up also ends the nested scroll, alongside up and cancel.
        stopNestedScroll();
        returnValue = super.onTouchEvent(event);
        break;
			}
    returnedEvent.recycle();

    return returnValue;
  }

	// Nested Scroll implements
	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		scrollHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return scrollHelper.a;
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return scrollHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		scrollHelper.stopNestedScroll();
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return scrollHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
  }
}
