package tw.com.torlabex.Button;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a view horizontally by animating its LinearLayout left margin between 0 (shown) and minus
 * its width (hidden). The view must have LinearLayout.LayoutParams, or the cast in the constructor
 * throws.
 */
public class ExpandAnimation extends Animation {

	private final String TAG = "Animatin";

	private View mAnimatedView;
	private LinearLayout.LayoutParams mViewLayoutParams;
	private int mMarginStart, mMarginEnd;
	private boolean mIsGoneAfter = false;
	private boolean mWasEndedAlready = false;

	/**
	 * Initialize the animation
	 * 
	 * @param view
	 *            The view to animate
	 * @param duration
	 *            The duration of the animation, in ms
	 */
	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		mAnimatedView = view;
		mViewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		if(mAnimatedView.getVisibility() == View.INVISIBLE){
			// An invisible view is first parked one full width off the left edge, so it slides in
			// from there.
			mViewLayoutParams.leftMargin = 0 - view.getWidth();
		}

		/**
		 * if the view is invisible then it is expanding else it is collapsing
		 */
		mIsGoneAfter = (mAnimatedView.getVisibility() == View.VISIBLE);

		/**
		 * Set the initial visibility to VISIBLE for the extend of animating
		 */
		 mMarginStart = mViewLayoutParams.leftMargin;
		 // A start margin of 0 means the view is shown, so it slides out. With width 200 it goes
		 // from 0 to -200. Any other start goes back to 0. Width is read now, so before layout it
		 // is 0 and nothing moves.
		 mMarginEnd = (mMarginStart == 0) ? 0 - view.getWidth() : 0;
		 view.setVisibility(View.VISIBLE); 

		Log.d(TAG, (mIsGoneAfter==true?"Gone":"visiable")+mMarginStart+"-"+mMarginEnd);

	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		// The margin is linear in time: from 0 toward -200 at 0.5 it gives -100.
		if (interpolatedTime < 1.0f) {
			/** Calculating the new left margin, and setting it */
			final int newMargin = mMarginStart
					+ (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
			mViewLayoutParams.leftMargin = newMargin;
			/** Invalidating the layout, making us seeing the changes we made */
			mAnimatedView.requestLayout();

			/** Making sure we didn't run the ending before (it happens!) */
		} else if (!mWasEndedAlready) {
			mViewLayoutParams.leftMargin = mMarginEnd;
			mAnimatedView.requestLayout();

			/**
			 * Special treatment when we are done collapsing (remove the view
			 * from the layout)
			 */
			if (mIsGoneAfter) {
				// This only happens when the view was VISIBLE at construction, meaning a collapse.
				mAnimatedView.setVisibility(View.GONE);
			}

			mWasEndedAlready = true;
		}
	}
}
