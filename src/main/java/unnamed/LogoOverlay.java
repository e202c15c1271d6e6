/*
 * Adds a branding layer to a FrameLayout: an optional full-screen black splash whose logo fades in
 * and then fades out with it, and an optional small icon in the bottom-left corner. Both images
 * are read as classpath resources and used only when their MD5 hex matches a stored constant. Any
 * failure removes all of the layout's children, including ones it already had. The layout is made
 * visible in both cases.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import java.io.InputStream;

public class LogoOverlay {

	/**
	 * Package-private and empty, because the class is used only through its static methods.
	 */
	LogoOverlay() {}

	private static final String LOG_TAG = LogoOverlay.class.getSimpleName();

	private static final int DURATION_MS = 1000;
	private static final int DELAY_MS = 1000;

	private static final String LOGO_PATH = "/sdk_logo-1.png";
	private static final String ICON_PATH = "/icon.png";

	private static final String SDK_LOGO_MD5 = "78240b83324530d0da6b0db42e8bd535";
	private static final String ICON_MD5 = "425bca2d3adf11226d5855cc3c32dc75";

	public static void show(Context context, FrameLayout layout, boolean showIcon, boolean showLogo){
		try{
			if(showLogo){
				// The splash is added before the icon, so FrameLayout draws the icon above it.
				addFadingSplash(context, layout);
			}
			if(showIcon){
				addIcon(context,layout);
			}
		}catch(Exception ex){
			//failsave state
			ex.printStackTrace();

			Log.e(LOG_TAG,"Problem loading resources. Switch to failsave state");

			//Remove all views
			layout.removeAllViews();
		}
		layout.setVisibility(View.VISIBLE);
	}

	private static void addIcon(Context context, FrameLayout layout) throws Exception{
		//Add icon
		ImageView iconView = new ImageView(context);
		Bitmap bitmap = loadVerifiedBitmap(context,ICON_PATH);
		iconView.setImageBitmap(bitmap);
		// A 40 dp square, converted to pixels by ImageUtils.dpToPx.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ImageUtils.dpToPx(context, 40), //40 dp
				ImageUtils.dpToPx(context, 40)
		);
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		params.bottomMargin = ImageUtils.dpToPx(context, 5);
		params.leftMargin = ImageUtils.dpToPx(context, 10);
		iconView.setLayoutParams(params);
		layout.addView(iconView);
	}

	private static void addFadingSplash(Context context, final FrameLayout layout) throws Exception{
		//splash view
		final FrameLayout splashLayout = new FrameLayout(context);
		splashLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT
		));
		splashLayout.setBackgroundColor(Color.BLACK);

		//Final Animation
		final Animation finalAnimation = new AlphaAnimation(1,0);
		// Timeline: the logo waits 1000 ms, then fades in over 1000 ms. When that ends, the whole
		// splash waits another 1000 ms and fades out over 1000 ms, about four seconds in total.
		finalAnimation.setStartOffset(DURATION_MS);
		finalAnimation.setDuration(DURATION_MS);
		finalAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// Hiding the splash is needed because an AlphaAnimation does not keep its final
				// alpha by default, so the splash would otherwise return fully opaque.
				splashLayout.setVisibility(View.GONE);
			}
		});

		//logo view
		ImageView logoView = createLogoView(context);

		//start animation
		Animation startAnimation = new AlphaAnimation(0,1);
		startAnimation.setDuration(DURATION_MS);
		startAnimation.setStartOffset(DURATION_MS);
		startAnimation.setAnimationListener(
				new AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						splashLayout.startAnimation(finalAnimation);
					}
				}
		);
		splashLayout.addView(logoView);
		layout.addView(splashLayout);
		// Only the logo is animated here. Until it fades in, the splash shows as plain black.
		logoView.startAnimation(startAnimation);
	}

	private static ImageView createLogoView(Context context) throws Exception{
		ImageView logoView2 = new ImageView(context);
		Bitmap bitmap = loadVerifiedBitmap(context, LOGO_PATH);
		logoView2.setImageBitmap(bitmap);
		LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT
		);
		logoView2.setLayoutParams(params);
		return logoView2;
	}

	private static Bitmap loadVerifiedBitmap(Context context, String path) throws Exception{
		// The leading slash makes getResourceAsStream resolve the path from the classpath root,
		// not from the context class's package.
		InputStream s_orig = context.getClass().getResourceAsStream(path);
		if(s_orig==null) throw new IllegalStateException("No resources found. Go to failsafe state");
		// md5HexOfStream closes the stream, which is why the resource is opened again before
		// decoding.
		String checksum = HashUtils.md5HexOfStream(s_orig);
		boolean matches = false;
		// Any path other than the two constants leaves matches false and throws.
		if(path.equals(ICON_PATH)){
			matches = checksum.equals(ICON_MD5);
		}else if(path.equals(LOGO_PATH)){
			matches = checksum.equals(SDK_LOGO_MD5);
		}
		if(!matches) throw new IllegalStateException("Tampered resources found. Go to failsafe state");
		s_orig = context.getClass().getResourceAsStream(path);
		Bitmap bitmap = BitmapFactory.decodeStream(s_orig);
		// A stream that does not decode to a bitmap throws instead of returning null.
		if(bitmap==null) throw new IllegalStateException("Resources could not be loaded. Go to failsafe state");
		s_orig.close();
		return bitmap;
	}
}
