/*
 * Shows a rotating ad banner inside a RelativeLayout. Each constructor checks a 32-character site
 * id and a fetch interval, then starts a Timer that calls showAd once per interval. showAd lets
 * only one fetch run at a time through isShowingAd and starts a ShowADHelper thread. That thread
 * fetches an Ad off the UI thread, tells the listener when the status changes, and posts back
 * through uiHandler to build an AdViewGroup and call swapAd. swapAd picks a random transition that
 * removes the old group, reveals the new one and clears isShowingAd. Site id, testing flag and the
 * LocationProvider are static, so every instance shares them.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Display AD to user. Create it in code with one of the full constructors
 * (site id, testing flag, fetch interval, background color, text color), or
 * declare it in a layout XML file and set the site id in the application's
 * meta-data.
 * 
 */
public class CaseeAdView extends RelativeLayout {

	/**
	 * Listener for receiving notifications that an ad request succeeded or
	 * failed.
	 */
	public interface AdListener {

		void onReceiveAd(CaseeAdView adView);

		void onReceiveRefreshAd(CaseeAdView adView);

		void onFailedToReceiveAd(CaseeAdView adView);

		void onFailedToReceiveRefreshAd(CaseeAdView adView);
	}

	static final String LOG_TAG = "CASEE-AD";
	static final String CASEE_SDK_VERSION = "2.3";
	static final String SDK_UA = "Android-CASEE-ADSDK";
	static final String TEST_SITE_ID = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
	/**
	 * Bounds in milliseconds that the constructors enforce: 10000 is 10 seconds and 900000 is 15
	 * minutes.
	 */
	static final int MIN_FETCH_INTERVAL = 10000;
	static final int MAX_FETCH_INTERVAL = 900000;
	/**
	 * The first showAd call creates this handler, and the constructors make that call on the
	 * thread building the view. Later posts from the fetch thread therefore run there.
	 */
	private Handler uiHandler;
	/**
	 * The ad group now installed in the layout, or null before the first ad. It is replaced only
	 * inside the post made by ShowADHelper.
	 */
	private AdViewGroup avg;
	private Timer timer;
	private AdListener listener;
	/**
	 * Null until the first fetch result, then the outcome of the last change. Listener callbacks
	 * fire only on the first result or when the outcome flips.
	 */
	private Boolean adStatus = null;
	private Random random = new Random(System.currentTimeMillis());
	/**
	 * Set by onMeasure and used as the layout size of each new ad group.
	 */
	private int adViewWidth = 0;
	private int adViewHeight = 0;
	/**
	 * Static, so the last constructor to run sets the site id and testing flag for all instances.
	 */
	private static String siteId;
	private static boolean isTesting;
	private int backgroundColor = 0xFF000000;
	private int textColor = 0xFFFFFFFF;
	private float textFontSize = 16;

	public float getTextFontSize() {
		return textFontSize;
	}

	/**
	 * Default used when the layout constructor finds no refreshInterval attribute.
	 */
	private int fetchAdInterval = 30000;
	private boolean vertical = false;

	private Ad ad;

	/**
	 * Volatile because the synchronized showAd sets it, while the fetch thread or the UI thread
	 * clears it.
	 */
	private volatile boolean isShowingAd;

	/**
	 * Set by startShowAd and onShown, cleared by onUnshown. showAd and swapAd skip their work
	 * while it is false.
	 */
	private boolean isShow;

	/**
	 * Screen density, which onMeasure uses to choose a 72 or 48 pixel banner thickness.
	 */
	private float mScale = getResources().getDisplayMetrics().density;

	public CaseeAdView(Context context, AttributeSet attrs, int defStyle,
			String siteId, boolean isTesting, int fetchAdInterval,
			int backgroundColor, int textColor, float textSize, boolean vertical) {
		this(context, attrs, defStyle, siteId, isTesting, fetchAdInterval,
				backgroundColor, textColor, vertical);
		// Assigned only after the delegated constructor has already started the timer and the
		// first fetch.
		this.textFontSize = textSize;
	}

	/**
	 * Create a CaseeAdView in activity.
	 * 
	 * @param siteId
	 *            site id.(must set it as the same with the site id you get from
	 *            CASEE)
	 * @param isTesting
	 *            testing mode flag.
	 * @param fetchAdInterval
	 *            interval for getting new ad, milliseconds.
	 */
	public CaseeAdView(Context context, AttributeSet attrs, int defStyle,
			String siteId, boolean isTesting, int fetchAdInterval,
			int backgroundColor, int textColor) {

		this(context, attrs, defStyle, siteId, isTesting, fetchAdInterval,
				backgroundColor, textColor, false);
	}

	public CaseeAdView(Context context, AttributeSet attrs, int defStyle,
			String siteId, boolean isTesting, int fetchAdInterval,
			int backgroundColor, int textColor, boolean vertical) {
		super(context, attrs, defStyle);
		// Only null and length are checked: any 32-character string passes.
		if (siteId == null || siteId.length() != 32) {
			throw new IllegalArgumentException(
					"Site ID must be a string which contains 32 chars.");
		}
		// The static site id is stored before the interval check, so a rejected interval still
		// leaves the new id in place.
		CaseeAdView.siteId = siteId;
		CaseeAdView.isTesting = isTesting;
		if (fetchAdInterval < MIN_FETCH_INTERVAL
				|| fetchAdInterval > MAX_FETCH_INTERVAL) {
			throw new IllegalArgumentException(
					"Fetch interval must be between 15 secs and 15 mins.");
		}
		this.fetchAdInterval = fetchAdInterval;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.vertical = vertical;
		// startShowAd must run first because it sets isShow. Without it, showAd would skip this
		// first fetch.
		startShowAd();
		showAd();
	}

	/** Constructor for Android layout XML file. */
	public CaseeAdView(Context context) {
		this(context, null, 0);
	}

	/** Constructor for Android layout XML file. */
	public CaseeAdView(Context context, AttributeSet attrSet) {
		this(context, attrSet, 0);
	}

	/**
	 * Shared by every instance, created by the first startShowAd and cleared on detach.
	 */
	static LocationProvider locProvider;

	/** Constructor for Android layout XML file. */
	public CaseeAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every exception in this block is only logged, including the IllegalArgumentException
		// thrown for a bad site id or interval. The view still starts showing ads afterwards.
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Custom attributes are looked up in the application's own resource namespace.
			String ns = "http://schemas.android.com/apk/res/"
					+ context.getPackageName();
			if (appInfo != null) {
				// The meta-data value overwrites the static site id for all instances.
				siteId = appInfo.metaData.getString("com.evranex.adsdk.siteId");
				isTesting = appInfo.metaData.getBoolean(
						"com.evranex.adsdk.isTesting", false);
			}

			if (siteId == null || siteId.length() != 32) {
				throw new IllegalArgumentException(
						"Site ID must be a string which contains 32 chars.");
			}
			if (attrs != null) {
				// A missing attribute keeps the current value, 30000 ms by default.
				this.fetchAdInterval = attrs.getAttributeIntValue(ns,
						"refreshInterval", this.fetchAdInterval);
				if (this.fetchAdInterval < MIN_FETCH_INTERVAL
						|| this.fetchAdInterval > MAX_FETCH_INTERVAL) {
					throw new IllegalArgumentException(
							"Fetch interval must be between 15 secs and 15 mins.");
				}
				// Colors are read as unsigned values so that ARGB values with the high bit set,
				// such as 0xFF000000, parse.
				this.textColor = attrs.getAttributeUnsignedIntValue(ns,
						"textColor", this.textColor);
				this.backgroundColor = attrs.getAttributeUnsignedIntValue(ns,
						"backgroundColor", this.backgroundColor);
				this.vertical = attrs.getAttributeBooleanValue(ns, "vertical",
						this.vertical);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		// These run even after a caught exception.
		startShowAd();
		showAd();
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setListener(AdListener listener) {
		synchronized (this) {
			this.listener = listener;
		}
	}

	/**
	 * ad holds the result of the last fetch and becomes null after a failed one. The answer
	 * therefore tracks the latest fetch, not what is on screen.
	 */
	public boolean hasAd() {
		return ad != null;
	}

	private void startShowAd() {
		if (siteId != null && TEST_SITE_ID.equalsIgnoreCase(siteId)) {
			Log.w(LOG_TAG,
					"You are using the sample site ID. Before release your application, please use a formal site id which you get from CASEE.");
		}
		isShow = true;
		Log.i(LOG_TAG, "start to show ad: siteid - " + siteId
				+ "; isTesting - " + isTesting + "; interval - "
				+ fetchAdInterval);
		// Created once and kept until onDetachedFromWindow clears it. A stopped thread can't be
		// restarted, so a new one is made after that.
		if (locProvider == null) {
			locProvider = new LocationProvider(getContext());
			locProvider.start();
		}
		// A timer is created only when none exists, so repeated focus gains don't stack timers.
		// The validated interval is always positive.
		if (fetchAdInterval > 0 && timer == null) {
			timer = new Timer();
			// The first timed run comes one interval later, because the constructor already calls
			// showAd directly. Each run happens on the Timer thread.
			timer.schedule(new TimerTask() {
				public void run() {
					showAd();
				}
			}, fetchAdInterval, fetchAdInterval);
		}
	}

	static String getSiteId() {
		return siteId;
	}

	static void setSiteId(String siteId) {
		CaseeAdView.siteId = siteId;
	}

	static boolean isTesting() {
		return isTesting;
	}

	static String getSysVersion() {
		return Build.VERSION.RELEASE;
	}

	static String getModel() {
		return Build.MODEL;
	}

	static String getBuildID() {
		return Build.ID;
	}

	@Override
	public void setBackgroundColor(int color) {
		// The color is stored so that setVisibility and swapAd can apply it again later.
		backgroundColor = color;
		super.setBackgroundColor(color);
	}

	public void setTextColor(int color) {
		// The color is stored so getTextColor reports it, and the current group is updated if one
		// exists.
		this.textColor = color;
		if (avg != null) {
			avg.setTextColor(color);
		}
	}

	public int getTextColor() {
		return textColor;
	}

	public void onShown() {
		isShow = true;
	}

	/**
	 * Only the flag changes: the timer keeps running, and each tick is skipped in showAd.
	 */
	public void onUnshown() {
		isShow = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus restarts the timer but does not fetch at once. Losing focus cancels it.
		if (hasFocus) {
			Log.i(LOG_TAG, "Adview got focus, start ...");
			startShowAd();
		} else {
			Log.i(LOG_TAG, "Adview lost focus, cancel timer.");
			stopTimer();
		}
	}

	private void stopTimer() {
		if (timer != null) {
			// A cancelled Timer can't be scheduled again, so it is nulled and startShowAd builds a
			// new one.
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Setting the same visibility again is a no-op, so no extra fetch is triggered.
		if (visibility == super.getVisibility()) {
			return;
		}
		// The background is transparent while the view is GONE or has no ad, so an empty view
		// shows no color. For example, INVISIBLE with an ad keeps the background color.
		if (visibility != View.GONE) {
			if (avg != null) {
				super.setBackgroundColor(backgroundColor);
			} else {
				super.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			super.setBackgroundColor(Color.TRANSPARENT);
		}
		if (avg != null) {
			avg.setVisibility(visibility);
		}
		super.setVisibility(visibility);
		// A view that becomes visible before any ad is installed starts a fetch right away.
		if (visibility == View.VISIBLE && avg == null) {
			showAd();
		}
	}

	/**
	 * Stops the timer and the shared location updates. The next start begins them again.
	 */
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopTimer();
		// locProvider is static, so detaching any one view stops location updates for all
		// instances.
		if (locProvider != null) {
			locProvider.stopUpdates();
			locProvider = null;
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only density 1.5 gets 72 pixels; every other density, 2.0 for example, gets 48.
		int height = mScale == 1.5 ? 72 : 48;
		// In vertical mode the thickness becomes the width and the height comes from the parent's
		// measure. Otherwise the reverse applies.
		if (vertical) {
			setMeasuredDimension(height, getMeasuredHeight());
			adViewWidth = height;
			adViewHeight = getMeasuredHeight();
		} else {
			setMeasuredDimension(getMeasuredWidth(), height);
			adViewWidth = getMeasuredWidth();
			adViewHeight = height;
		}

		// An ad added before the first measure was given 0x0: it takes the measured size too.
		if (avg != null && (avg.getLayoutParams().width != adViewWidth
				|| avg.getLayoutParams().height != adViewHeight)) {
			avg.getLayoutParams().width = adViewWidth;
			avg.getLayoutParams().height = adViewHeight;
			// Measuring again with exact specs makes the children use the updated layout params in
			// this same pass.
			super.onMeasure(MeasureSpec.makeMeasureSpec(adViewWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(adViewHeight, MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Synchronized so the Timer thread and the UI thread can't both pass the isShowingAd check and
	 * start two fetches.
	 */
	private synchronized void showAd() {
		if (isShowingAd) {
			return;
		}
		Log.d(LOG_TAG, "==================showAd()================");
		// The handler is created before the skip checks, so it exists even when this first call
		// skips.
		if (uiHandler == null) {
			uiHandler = new Handler();
		}
		// skip when the view is not shown now
		if (!isShow) {
			Log.i(LOG_TAG, "View is not shown, skip show ad.");
			return;
		}
		// skip when the view is invisible
		if (this.getVisibility() != View.VISIBLE) {
			Log.i(LOG_TAG, "View is invisible, pass show ad.");
			return;
		}
		// The flag is set only when a fetch thread actually starts.
		isShowingAd = true;
		new ShowADHelper().start();
	}

	/**
	 * Runs on the UI thread. Every path must clear isShowingAd, either here on a skip or at the
	 * end of the fade-in step, or no later fetch will ever start. A skip drops the new ad and
	 * keeps the old one.
	 */
	private void swapAd(final AdViewGroup oldAvg, final AdViewGroup avg) {
		if (!isShow) {
			Log.i(LOG_TAG, "View is not shown, skip swap ad.");
			removeView(avg);
			this.avg = oldAvg;
			isShowingAd = false;
			return;
		}
		// skip when the view is invisible
		if (this.getVisibility() != View.VISIBLE) {
			Log.i(LOG_TAG, "View is invisible, pass swap ad.");
			removeView(avg);
			this.avg = oldAvg;
			isShowingAd = false;
			return;
		}

		// The background color is shown again because setVisibility may have left it transparent
		// when no ad existed.
		super.setBackgroundColor(backgroundColor); // for swap

		// Values 0 to 29 pick a slide (30%), 30 to 49 a flip (20%), 50 to 80 a scale (31%), and 81
		// to 99 a plain fade (19%).
		int animType = random.nextInt(100);
		if (animType < 30) {
			animTranslateAd(oldAvg, avg, random.nextInt(transParam.length));
		} else if (animType < 50) {
			if (oldAvg != null) {
				fadeOut3DFlipOldAd(oldAvg, avg);
			} else {
				fadeIn3DFlipNewAd(oldAvg, avg);
			}
		} else if (animType <= 80) {
			if (oldAvg != null) {
				fadeOutScaleOldAd(oldAvg, avg,
						random.nextInt(scaleOutParam.length));
			} else {
				// scaleOutParam and scaleInParam both have five rows, so this index is valid for
				// the scale-in table.
				fadeInScaleNewAd(oldAvg, avg,
						random.nextInt(scaleOutParam.length));
			}
		} else {
			if (oldAvg != null) {
				fadeOutOldAd(oldAvg, avg);
			} else {
				fadeInNewAd(oldAvg, avg);
			}
		}
	}

	/**
	 * Fades the whole container, not just the old group, for 800 ms. The new group stays hidden
	 * until the swap step.
	 */
	private void fadeOutOldAd(final AdViewGroup oldAvg, final AdViewGroup avg) {
		avg.setVisibility(View.GONE); // ad show after the fade out
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);

		animation.setDuration(800);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.startNow();
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Posted so the swap runs after the animation callback has returned.
				post(new Runnable() {
					public void run() {
						fadeInNewAd(oldAvg, avg);
					}
				});
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		this.startAnimation(animation);
	}

	/**
	 * Removes the old group, then fades the container back in: 300 ms for the first ad, 600 ms
	 * otherwise.
	 */
	private void fadeInNewAd(AdViewGroup oldAvg, AdViewGroup avg) {
		// release the old ad
		boolean isFirstAd = false;
		if (oldAvg != null) {
			oldAvg.setVisibility(View.GONE);
			removeView(oldAvg);
		} else {
			isFirstAd = true;
		}

		// display the new ad
		avg.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		if (isFirstAd) {
			animation.setDuration(300);
		} else {
			animation.setDuration(600);
		}
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		animation.startNow();
		this.startAnimation(animation);
		Log.i(LOG_TAG, "display the ad successfully.");
		// Cleared as soon as the animation starts, not when it ends.
		isShowingAd = false;
	}

	/**
	 * Each row holds the old group's fromX, toX, fromY, toY, then the new group's four values, in
	 * units of each group's own size. In row 0 the old ad moves left from 0 to -1 while the new
	 * one enters from the right, 1 to 0.
	 */
	private float[][] transParam = {
			{ 0f, -1f, 0f, 0f, 1f, 0f, 0f, 0f },
			{ 0f, 1f, 0f, 0f, -1f, 0f, 0f, 0f },
			{ 0f, 0f, 0f, 1f, 0f, 0f, -1f, 0f },
			{ 0f, 0f, 0f, -1f, 0f, 0f, 1f, 0f } };

	private void animTranslateAd(final AdViewGroup oldAvg,
			final AdViewGroup avg, int paramIndex) {
		// The old and new groups slide at the same time for 800 ms. The old one is removed through
		// uiHandler once its slide ends.
		if (oldAvg != null) {
			// old ad translate out
			oldAvg.setClickable(false);
			Animation oldAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					transParam[paramIndex][0], Animation.RELATIVE_TO_SELF,
					transParam[paramIndex][1], Animation.RELATIVE_TO_SELF,
					transParam[paramIndex][2], Animation.RELATIVE_TO_SELF,
					transParam[paramIndex][3]);
			oldAnim.setDuration(800);
			oldAnim.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					uiHandler.post(new Runnable() {
						public void run() {
							if (oldAvg != null) {
								oldAvg.setVisibility(View.GONE);
								removeView(oldAvg);
							}
						}
					});
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			oldAvg.startAnimation(oldAnim);
		}
		avg.setClickable(false);
		// new ad translate in
		avg.setVisibility(View.VISIBLE);
		Animation animNew = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				transParam[paramIndex][4], Animation.RELATIVE_TO_SELF,
				transParam[paramIndex][5], Animation.RELATIVE_TO_SELF,
				transParam[paramIndex][6], Animation.RELATIVE_TO_SELF,
				transParam[paramIndex][7]);
		animNew.setDuration(800);
		avg.startAnimation(animNew);
		// This runs right after the slide starts, so the new ad can be clicked while it is still
		// moving.
		avg.setClickable(true);
		Log.i(LOG_TAG, "display the ad successfully.");
		isShowingAd = false;
	}

	/**
	 * The old group animates first. Its end posts the removal and the flip-in of the new group,
	 * which uses angles -90 to 0.
	 */
	private void fadeOut3DFlipOldAd(final AdViewGroup oldAvg,
			final AdViewGroup avg) {
		avg.setVisibility(View.GONE); // ad show after the fade out

		Animation animation = new Flip3dAnimation(0, 90, getWidth() / 2,
				getWidth() / 2);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.startNow();
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				post(new Runnable() {
					public void run() {
						if (oldAvg != null) {
							oldAvg.setVisibility(View.GONE);
							removeView(oldAvg);
						}
						fadeIn3DFlipNewAd(oldAvg, avg);
					}
				});
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		// swapAd calls this only when oldAvg is non-null.
		oldAvg.startAnimation(animation);
	}

	private void fadeIn3DFlipNewAd(AdViewGroup oldAvg, AdViewGroup avg) {
		// release the old ad
		if (oldAvg != null) {
			oldAvg.setVisibility(View.GONE);
			removeView(oldAvg);
		}
		// display the new ad
		avg.setVisibility(View.VISIBLE);
		Animation animation = new Flip3dAnimation(-90, 0, getWidth() / 2,
				getWidth() / 2);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		animation.startNow();
		avg.startAnimation(animation);
		Log.i(LOG_TAG, "display the ad successfully.");
		isShowingAd = false;
	}

	// { fromXScale, toXScale, fromYScale, toYScale, pivotXValue, pivotYValue }
	private float[][] scaleOutParam = { { 1, 0, 1, 0, 0, 0 },
			{ 1, 0, 1, 0, 0, 1 }, { 1, 0, 1, 0, 1, 0 }, { 1, 0, 1, 0, 1, 1 },
			{ 1, 0, 1, 0, 0.5f, 0.5f }, };
	/**
	 * Matches scaleOutParam row for row with the scales reversed. The same index shrinks the old
	 * ad toward a pivot and grows the new ad from that pivot; index 1 uses pivot (0, 1), each
	 * group's bottom-left corner.
	 */
	private float[][] scaleInParam = { { 0, 1, 0, 1, 0, 0 },
			{ 0, 1, 0, 1, 0, 1 }, { 0, 1, 0, 1, 1, 0 }, { 0, 1, 0, 1, 1, 1 },
			{ 0, 1, 0, 1, 0.5f, 0.5f }, };

	/**
	 * paramIndex is passed on so the scale-in uses the same pivot as the scale-out.
	 */
	private void fadeOutScaleOldAd(final AdViewGroup oldAvg,
			final AdViewGroup avg, final int paramIndex) {
		avg.setVisibility(View.GONE); // ad show after the fade out

		Animation animation = new ScaleAnimation(scaleOutParam[paramIndex][0],
				scaleOutParam[paramIndex][1], scaleOutParam[paramIndex][2],
				scaleOutParam[paramIndex][3], Animation.RELATIVE_TO_SELF,
				scaleOutParam[paramIndex][4], Animation.RELATIVE_TO_SELF,
				scaleOutParam[paramIndex][5]);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.startNow();
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				post(new Runnable() {
					public void run() {
						if (oldAvg != null) {
							oldAvg.setVisibility(View.GONE);
							removeView(oldAvg);
						}
						fadeInScaleNewAd(oldAvg, avg, paramIndex);
					}
				});
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		oldAvg.startAnimation(animation);
	}

	private void fadeInScaleNewAd(AdViewGroup oldAvg, AdViewGroup avg,
			final int paramIndex) {
		// release the old ad
		if (oldAvg != null) {
			oldAvg.setVisibility(View.GONE);
			removeView(oldAvg);
		}
		// display the new ad
		avg.setVisibility(View.VISIBLE);
		Animation animation = new ScaleAnimation(scaleInParam[paramIndex][0],
				scaleInParam[paramIndex][1], scaleInParam[paramIndex][2],
				scaleInParam[paramIndex][3], Animation.RELATIVE_TO_SELF,
				scaleInParam[paramIndex][4], Animation.RELATIVE_TO_SELF,
				scaleInParam[paramIndex][5]);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		animation.startNow();
		avg.startAnimation(animation);
		Log.i(LOG_TAG, "display the ad successfully.");
		isShowingAd = false;
	}

	/**
	 * Fetches the ad off the UI thread. Listener callbacks run on this background thread.
	 */
	class ShowADHelper extends Thread {
		public void run() {
			ad = AdFetcher.fetchAd(getContext(), CaseeAdView.this);

			if (ad == null) { // cannot fetch ad
				// Cleared here because no swap will follow a failed fetch.
				isShowingAd = false;
				if (listener != null) {
					// Sequence of callbacks: the first failure calls onFailedToReceiveAd, and
					// later failures are silent until a success. A success after a failure calls
					// onReceiveRefreshAd, and a success after a success calls nothing.
					if (adStatus == null) {
						adStatus = new Boolean(false);
						listener.onFailedToReceiveAd(CaseeAdView.this);
					} else if (adStatus.booleanValue()) {
						adStatus = new Boolean(false);
						listener.onFailedToReceiveRefreshAd(CaseeAdView.this);
					}
				}
				Log.i(LOG_TAG, "cannot fetch ad.");
				return;
			}

			if (listener != null) {
				if (adStatus == null) {
					adStatus = new Boolean(true);
					listener.onReceiveAd(CaseeAdView.this);
				} else if (!adStatus.booleanValue()) {
					adStatus = new Boolean(true);
					listener.onReceiveRefreshAd(CaseeAdView.this);
				}
			}
			Log.i(LOG_TAG, "fetch an ad successfully.");

			// Called on this thread before the post. Its return value is not used.
			ad.getIcon();

			uiHandler.post(new Runnable() {
				public void run() {
					final AdViewGroup avg = new AdViewGroup(getContext(), ad,
							CaseeAdView.this);
					// The new group is created hidden and installed as this.avg before swapAd
					// runs. swapAd's skip paths then restore oldAvg.
					avg.setVisibility(View.GONE);
					final AdViewGroup oldAvg = CaseeAdView.this.avg;
					CaseeAdView.this.avg = avg;

					// Uses the last measured size, which is 0x0 if no measure has happened yet.
					// onMeasure corrects that size later.
					android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(
							adViewWidth, adViewHeight);
					layoutParams.setMargins(0, 0, 0, 0);
					addView(avg, layoutParams);

					swapAd(oldAvg, avg);
				}
			});
		}
	}

	public boolean isVertical() {
		return vertical;
	}

	public int getAdViewWidth() {
		return adViewWidth;
	}

	/**
	 * The next onMeasure overwrites this value.
	 */
	public void setAdViewWidth(int adViewWidth) {
		this.adViewWidth = adViewWidth;
	}

	public int getAdViewHeight() {
		return adViewHeight;
	}

	public void setAdViewHeight(int adViewHeight) {
		this.adViewHeight = adViewHeight;
	}
}
