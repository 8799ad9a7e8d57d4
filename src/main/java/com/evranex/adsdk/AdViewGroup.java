/*
 * Builds the on-screen body of one ad as a RelativeLayout, using layout settings copied from the
 * owning CaseeAdView when it is constructed. The constructor hands off to init, which picks one of
 * four layouts: vertical or horizontal, crossed with text ad or image ad. Each layout is made of
 * an icon or image, a small recommend badge in the bottom-right corner, optional ad text, and an
 * optional testing label. The child views refer to one another through the fixed ids declared
 * below. A two-tone gradient background is drawn into a bitmap whenever the view gets a non-zero
 * size.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

class AdViewGroup extends RelativeLayout {

	private Ad ad;
	private Context context;
	private BitmapDrawable defaultBackground;
	private ImageView iconView;
	private TextView textView;
	private View caseeRecommendView;
	private TextView isTestingView;
	private int backgroundColor;
	/**
	 * The child ids run 1 to 4 so they stay distinct. RelativeLayout rules such as BELOW, ABOVE
	 * and RIGHT_OF find their anchor views by these ids.
	 */
	static final int ICON_VIEW_ID = 1;
	static final int TEXT_VIEW_ID = ICON_VIEW_ID + 1;
	static final int CASEE_TEXT_VIEW_ID = TEXT_VIEW_ID + 1;
	static final int TESTING_TEXT_VIEW_ID = CASEE_TEXT_VIEW_ID + 1;
	/**
	 * The constructor overwrites this default, and also the defaults for textColor and isTesting,
	 * with values taken from the owning view.
	 */
	private float textFontSize = 13;
	private int textColor = Color.WHITE;
	static final float CASEE_TEXT_FONT_SIZE = 10.0f;
	private boolean vertical = false;
	private boolean isTesting = true;
	static final Typeface AD_TEXT_TYPEFACE = Typeface.create(
			Typeface.SANS_SERIF, Typeface.BOLD);
	static final Typeface CASEE_TEXT_TYPEFACE = Typeface.create(
			Typeface.SANS_SERIF, Typeface.NORMAL);
	private static final int GRADIENT_TOP_ALPHA = 127;
	private static final double GRADIENT_STOP = 0.5;
	private static final int GRADIENT_BACKGROUND_COLOR = Color.WHITE;

	/**
	 * Every display setting is copied before init runs, because init reads them while it builds
	 * the children. Changing a setting on cav later does not reach this view, apart from the
	 * setters below.
	 */
	public AdViewGroup(Context context, Ad ad, CaseeAdView cav) {
		super(context, null, 0);
		this.ad = ad;
		this.context = context;
		this.vertical = cav.isVertical();
		this.isTesting = CaseeAdView.isTesting();
		this.textColor = cav.getTextColor();
		this.backgroundColor = cav.getBackgroundColor();
		this.textFontSize = cav.getTextFontSize();
		init();
	}

	/**
	 * Both setters store the value and apply it only when a text view exists. For image ads
	 * textView stays null, so the value is just kept.
	 */
	public void setTextFontSize(float fontSize) {
		this.textFontSize = fontSize;
		if (this.textView != null) {
			this.textView.setTextSize(fontSize);
		}
	}

	public void setTextColor(int color) {
		this.textColor = color;
		if (this.textView != null) {
			this.textView.setTextColor(color);
		}
	}

	/**
	 * When ad is null the method returns before adding any children or a click listener, so the
	 * group stays empty and cannot be clicked.
	 */
	private void init() {
		if (this.ad == null) {
			return;
		}

		setClickable(true);
		setFocusable(true);
		setOnClickListener(new AdClickListener(context, this.ad));

		if (vertical) {
			if (ad.getType() == Ad.TYPE_TXT) {
				Drawable icon = this.ad.getIcon();
				// The icon is a 38 by 38 dp square: 38 is multiplied by the display density, for
				// example 57 px at density 1.5.
				this.iconView = new ImageView(context);
				iconView.setImageDrawable(icon);
				RelativeLayout.LayoutParams ivParams = new LayoutParams(
						(int) (38.0f * mScale),
						(int) (38.0f * mScale));
				ivParams.setMargins((int) (5 * mScale), 5, 0,
						(int) (5 * mScale));
				iconView.setLayoutParams(ivParams);
				iconView.setId(ICON_VIEW_ID);
				addView(iconView);
				// This badge is added before the text view, and its id is what the text view's
				// ABOVE rule points to.
				caseeRecommendView = getCaseeRecommendView(mScale);
				RelativeLayout.LayoutParams cvParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				cvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				cvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				caseeRecommendView.setLayoutParams(cvParams);
				addView(caseeRecommendView);
				this.textView = new TextView(context);
				// In the vertical layout each character of the text sits on its own line, so the
				// text reads downward in a narrow column.
				this.textView.setText(getVerticalText(ad.getText()));
				this.textView.setId(TEXT_VIEW_ID);
				this.textView.setTextSize(textFontSize);
				this.textView.setTextColor(textColor);
				textView.setTypeface(AD_TEXT_TYPEFACE);
				RelativeLayout.LayoutParams tvParams = new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				// The left margin roughly centres the text column under the 38 dp icon. With font
				// size 13 and density 1.5: (38 - 13) / 2 = 12.5, cast to 12; then 5 + 12 = 17; 17
				// * 1.5 = 25.5, cast to 25 px.
				tvParams.setMargins((int) (mScale * (5 + (int) ((38.0f - textFontSize) / 2))), 0, 5, 0);
				tvParams.addRule(RelativeLayout.BELOW, ICON_VIEW_ID);
				tvParams.addRule(RelativeLayout.ABOVE, CASEE_TEXT_VIEW_ID);
				textView.setLayoutParams(tvParams);
				addView(textView);
				// the placeholder site id always shows the testing label
				if (this.isTesting || CaseeAdView.TEST_SITE_ID.equals(CaseeAdView.getSiteId())) {
					this.isTestingView = new TextView(context);
					isTestingView.setGravity(Gravity.CENTER);
					isTestingView.setText(this.ad.testingText);
					isTestingView.setId(TESTING_TEXT_VIEW_ID);
					RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					tParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					isTestingView.setLayoutParams(tParams);
					isTestingView.setTextSize(CASEE_TEXT_FONT_SIZE);
					isTestingView.setTextColor(textColor);
					addView(isTestingView);
				}
			} else {
				Drawable icon = this.ad.getIcon();
				// This local variable shadows the field, so this.iconView stays null for image ads
				// in this layout.
				ImageView iconView = new ImageView(context);
				iconView.setImageDrawable(icon);
				// The ad image fills the whole group and FIT_CENTER scales it to fit while keeping
				// its aspect ratio.
				iconView.setScaleType(ScaleType.FIT_CENTER);
				RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				iconView.setId(ICON_VIEW_ID);
				iconView.setLayoutParams(ivParams);
				addView(iconView);
				caseeRecommendView = this.getCaseeRecommendView(mScale);
				RelativeLayout.LayoutParams cvParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				cvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				cvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				caseeRecommendView.setLayoutParams(cvParams);
				addView(caseeRecommendView);
				// The badge fades from fully opaque to invisible over 7 seconds, and the fade
				// speeds up toward the end. Because fillAfter is set, the badge stays invisible
				// once the fade finishes instead of snapping back.
				AlphaAnimation animation = new AlphaAnimation(1, 0);
		        animation.setDuration(7000);
		        animation.setFillAfter(true);
		        animation.setInterpolator(new AccelerateInterpolator());
		        animation.startNow();
		        caseeRecommendView.startAnimation(animation);
		        
				if(isTesting || CaseeAdView.TEST_SITE_ID.equals(
						CaseeAdView.getSiteId())){
					this.isTestingView = new TextView(context);
					isTestingView.setGravity(Gravity.CENTER);
					isTestingView.setText(this.ad.testingText);
					isTestingView.setId(TESTING_TEXT_VIEW_ID);
					// On image ads the label gets an opaque black background with white text, so
					// it stays readable over any picture. The text-ad labels instead use the
					// configured text colour with no background.
					isTestingView.setBackgroundColor(Color.argb(255, 0, 0, 0));
					RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					tParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					isTestingView.setLayoutParams(tParams);
					isTestingView.setTextSize(CASEE_TEXT_FONT_SIZE);
					isTestingView.setTextColor(Color.WHITE);
					addView(isTestingView);
				}
			}
		} else {
			if (ad.getType() == Ad.TYPE_TXT) {
				Drawable icon = this.ad.getIcon();
				this.iconView = new ImageView(context);
				iconView.setImageDrawable(icon);
				RelativeLayout.LayoutParams ivParams = new LayoutParams(
						(int) (38.0f * mScale),
						(int) (38.0f * mScale));
				// The layout matches the vertical text case, except that the icon is pinned to the
				// left edge and the text sits to its right.
				ivParams.setMargins(5, (int) (5 * mScale), 0,
						(int) (5 * mScale));
				ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				iconView.setLayoutParams(ivParams);
				iconView.setId(ICON_VIEW_ID);
				addView(iconView);
				this.textView = new TextView(context);
				this.textView.setText(ad.getText());
				this.textView.setId(TEXT_VIEW_ID);
				this.textView.setTextSize(textFontSize);
				this.textView.setTextColor(textColor);
				textView.setTypeface(AD_TEXT_TYPEFACE);
				RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				tvParams.setMargins(
						5,
						(int) (((int) ((38.0f - textFontSize) / 2) * mScale)),
						5, 5);
				tvParams.addRule(RelativeLayout.RIGHT_OF, ICON_VIEW_ID);
				textView.setLayoutParams(tvParams);
				addView(textView);
				caseeRecommendView = this.getCaseeRecommendView(mScale);
				RelativeLayout.LayoutParams cvParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				cvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				cvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				caseeRecommendView.setLayoutParams(cvParams);
				addView(caseeRecommendView);
				if (this.isTesting || CaseeAdView.TEST_SITE_ID.equals(CaseeAdView.getSiteId())) {
					this.isTestingView = new TextView(context);
					isTestingView.setGravity(Gravity.CENTER);
					isTestingView.setText(this.ad.testingText);
					isTestingView.setId(TESTING_TEXT_VIEW_ID);
					RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					tParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					tParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					isTestingView.setLayoutParams(tParams);
					isTestingView.setTextSize(CASEE_TEXT_FONT_SIZE);
					isTestingView.setTextColor(textColor);
					addView(isTestingView);
				}
			} else {
				Drawable icon = this.ad.getIcon();
				// Here too a local variable shadows the field, so this.iconView is left null.
				ImageView iconView = new ImageView(context);
				iconView.setImageDrawable(icon);
				iconView.setScaleType(ScaleType.FIT_CENTER);
				RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				iconView.setId(ICON_VIEW_ID);
				iconView.setLayoutParams(ivParams);
				addView(iconView);
				caseeRecommendView = this.getCaseeRecommendView(mScale);
				RelativeLayout.LayoutParams cvParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				cvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				cvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				caseeRecommendView.setLayoutParams(cvParams);
				addView(caseeRecommendView);
				AlphaAnimation animation = new AlphaAnimation(1, 0);
		        animation.setDuration(7000);
		        animation.setFillAfter(true);
		        animation.setInterpolator(new AccelerateInterpolator());
		        animation.startNow();
		        caseeRecommendView.startAnimation(animation);
				if(isTesting || CaseeAdView.TEST_SITE_ID.equals(
						CaseeAdView.getSiteId())){
					this.isTestingView = new TextView(context);
					isTestingView.setGravity(Gravity.CENTER);
					isTestingView.setText(this.ad.testingText);
					isTestingView.setId(TESTING_TEXT_VIEW_ID);
					isTestingView.setBackgroundColor(Color.argb(255, 0, 0, 0));
					RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					tParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					tParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					isTestingView.setLayoutParams(tParams);
					isTestingView.setTextSize(CASEE_TEXT_FONT_SIZE);
					isTestingView.setTextColor(Color.WHITE);
					addView(isTestingView);
				}
			}
		}
	}

	// puts each character on its own line
	protected String getVerticalText(String text) {
		if (text == null || "".equals(text)) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			sb.append(c);
			sb.append("\n");
		}
		return sb.toString();
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Stores the colour without calling the superclass. The colour only reaches the screen when
	 * onSizeChanged next rebuilds the gradient bitmap from this field.
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Field initializers run before the constructor body, so the density is already set when init
	 * uses it, even though it is declared down here.
	 */
	private float mScale = getResources().getDisplayMetrics().density;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.i("AdViewGroup", "onSizeChanged");

		if (caseeRecommendView != null) {
			Log.i("AdViewGroup", "recview, w,h=" + caseeRecommendView.getWidth()
					+ ", " + caseeRecommendView.getHeight());
		}
		super.onSizeChanged(w, h, oldw, oldh);

		// Bitmap.createBitmap rejects a zero width or height, so the background is not rebuilt
		// until the view has real dimensions.
		if (w == 0 || h == 0) {
			return;
		}

		Rect r = new Rect(0, 0, w, h);

		// A new bitmap the size of the view is drawn on every size change. White is the base fill
		// and the configured colour is used for the gradient.
		defaultBackground = generateBackgroundDrawable(r, GRADIENT_BACKGROUND_COLOR, this.backgroundColor);
		this.setBackgroundDrawable(defaultBackground);
	}

	private BitmapDrawable generateBackgroundDrawable(Rect r,
			int backgroundColor, int color) {
		return generateBackgroundDrawable(r, backgroundColor, color, false);
	}

	/**
	 * Any Throwable, such as running out of memory for a large bitmap, results in null. The caller
	 * then sets a null background, which clears the current one.
	 */
	private BitmapDrawable generateBackgroundDrawable(Rect r,
			int backgroundColor, int color, boolean addFocusRing) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(r.width(), r.height(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawBackground(canvas, r, backgroundColor, color);
			return new BitmapDrawable(bitmap);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Paints the whole rectangle with backgroundColor first. The top half then gets a gradient
	 * from the colour at alpha 127 down to the opaque colour, so the white base shows through near
	 * the top as a shine. The bottom half is filled with the solid colour.
	 */
	private static void drawBackground(Canvas c, Rect r, int backgroundColor,
			int color) {
		Paint paint = new Paint();
		paint.setColor(backgroundColor);
		paint.setAntiAlias(true);
		c.drawRect(r, paint);

		int topColor = Color.argb(GRADIENT_TOP_ALPHA, Color.red(color),
				Color.green(color), Color.blue(color));
		int[] colors = new int[] { topColor, color };
		GradientDrawable shine = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);

		// For a rectangle with top 0 and height 50, stop is 25: rows 0 to 25 get the gradient and
		// rows 25 to 50 are solid.
		int stop = (int) (r.height() * GRADIENT_STOP) + r.top;
		shine.setBounds(r.left, r.top, r.right, stop);
		shine.draw(c);

		Rect shadowRect = new Rect(r.left, stop, r.right, r.bottom);
		Paint shadowPaint = new Paint();
		shadowPaint.setColor(color);
		c.drawRect(shadowRect, shadowPaint);
	}

	/**
	 * Builds the badge from a bitmap the ad scales by the given density. It carries
	 * CASEE_TEXT_VIEW_ID so the vertical text view can lay itself out above it. Callers replace
	 * these layout params with an identical set afterwards.
	 */
	protected View getCaseeRecommendView(float mScale) {
		ImageView iv = new ImageView(context);
		Bitmap bm = ad.getCaseeCommendIcon(mScale);
		iv.setImageBitmap(bm);
		iv.setId(CASEE_TEXT_VIEW_ID);
		RelativeLayout.LayoutParams ivParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ivParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ivParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iv.setLayoutParams(ivParams);

		return iv;
	}

}
