/*
 * Builds one refresh of an app widget. doInBackground runs off the main thread and decodes the
 * background image at the given path, downsampled to fit MAXIMAGESIZE, or falls back to a solid
 * 256×256 bitmap of the chosen color. onPostExecute then fills a RemoteViews for the widget's
 * layout with that bitmap, the feed item's own image, and its title and description, and pushes it
 * to the AppWidgetManager under the widget's ID. The text goes either into left, center or right
 * views or into one marquee view. The widget, color, item bitmap and feed item are fixed at
 * construction, and the image path is the single execute argument.
 */
package com.galmelin.videokioskrsswidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

public class SetImageTask extends AsyncTask<String, Void, Bitmap> {
	VKRSSWidget mVKRSSWidget;
	int mWidgetID;
	Context mContext;
	String mImagePath;
	int mColor;
	Bitmap mItemBitmap;
	VKRSSFeedItem mVKRSSFeedItem;
	
	/**
	 * Byte budget for the decoded background, which doInBackground compares against width × height
	 * × 4, the size at four bytes per pixel.
	 */
	static int MAXIMAGESIZE = 64 * 82 * 1000;

	public SetImageTask (Context aContext, VKRSSWidget selectedWidget, int chosenColor,  Bitmap itemBitmap, VKRSSFeedItem vkrssFeedItem)
	{
		mContext = aContext;
		mVKRSSWidget = selectedWidget;
		mWidgetID = mVKRSSWidget.getAppWidgetID();
		mColor = chosenColor;
		mItemBitmap = itemBitmap;
		mVKRSSFeedItem = vkrssFeedItem;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first execute argument is used. A path that is not a readable file clears
		// mImagePath, which selects the solid-color fallback below.
		mImagePath = params[0];
		Bitmap b = null;
		File imageFile = null;

		try {
			imageFile = new File(mImagePath);
		} catch (Exception ee) {
			imageFile = null;
		}
		
		if (imageFile == null)
		{
			mImagePath = null;
		}
		else
		{
			if (!imageFile.isFile() || !imageFile.canRead()) {
				mImagePath = null;
			}
		}

		if (mImagePath != null) {
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mImagePath, options);
				options.inSampleSize = 1;
				// halves the size until the bitmap fits in MAXIMAGESIZE bytes
				while ((long) (options.outWidth / options.inSampleSize) * (options.outHeight / options.inSampleSize) * 4 > MAXIMAGESIZE) {
					// Example: a 4000×3000 image needs 48,000,000 bytes. Factor 2 gives 2000×1500
					// at 12,000,000, and factor 4 gives 1000×750 at 3,000,000, which is under
					// 5,248,000, so the image is decoded with a sample size of 4.
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				// The first pass only filled outWidth and outHeight; this pass decodes the pixels
				// at the chosen sample size and returns null if the file cannot be decoded.
				b = BitmapFactory.decodeFile(mImagePath, options);

				// throws when decoding failed, so the plain background is used instead
				b.getByteCount();
			}
			catch (Exception e) {
                // A failure in either pass also ends with the solid background, which can itself
                // be null if creating it fails.
                b = getBackground(mColor);
            }
		} 
		else {
			b = getBackground(mColor);
		}

		return b;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);

		int widgetLayout = mVKRSSWidget.getViewLayout();
		RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), widgetLayout);

		int titleFontSize = mVKRSSWidget.getTitleFontSize();
		int descriptionFontSize = titleFontSize - 3;

		// get our font color
		int fontColor;
		String fontColorString = mVKRSSWidget.getFontColor();
		String description = "";
		String title = "";

		try {
			fontColor = Color.parseColor(fontColorString);
		}
		catch (Exception e) {
			fontColor = Color.BLACK;
		}
		
		if (result != null) {
			// With a null result no bitmap is set, so the image view keeps the layout's own
			// content.
			remoteViews.setImageViewBitmap(R.id.wid_iv, result);
			remoteViews.setInt(R.id.wid_iv, "setColorFilter",    mColor & 0x00FFFFFF);
			remoteViews.setInt(R.id.wid_iv, "setAlpha",    mColor >> 24);
		}

        // The wrapper is collapsed when the item has no bitmap, so no empty frame takes space.
        if (mItemBitmap == null) {
            remoteViews.setViewVisibility(R.id.imagewrapper, View.GONE);
        }
        else {
            remoteViews.setViewVisibility(R.id.imagewrapper, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.image, mItemBitmap);
        }

		// The defaults hold when there is no feed item. The widget's own justification settings
		// are only read when an item is present.
		String titleJustification = WidgetConfigure.DEFAULTTITLEJUSTIFICATION;
		String descriptionJustification = WidgetConfigure.DEFAULTDESCRIPTIONJUSTIFICATION;

		if (mVKRSSFeedItem!= null) {
            title = mVKRSSFeedItem.getTitle();
			if (title == null) {
				title = "";
			}

			description = mVKRSSFeedItem.getDescription();
			if (description == null) {
				description = "";
			}

			titleJustification = mVKRSSWidget.getTitleJustification();
			if (titleJustification == null) {
					titleJustification = WidgetConfigure.DEFAULTTITLEJUSTIFICATION;
			}

			descriptionJustification = mVKRSSWidget.getDescriptionJustification();
			if (descriptionJustification == null) {
				descriptionJustification = WidgetConfigure.DEFAULTDESCRIPTIONJUSTIFICATION;
			}
		}
		
		// A text equal to the widget's hide text, ignoring case, is blanked and from then on
		// treated like missing text.
		if (title.equalsIgnoreCase(mVKRSSWidget.getHideText())) title = "";
		if (description.equalsIgnoreCase(mVKRSSWidget.getHideText())) description = "";
		
		int L = View.GONE;
		int C = View.GONE;
		int RT = View.GONE;
		int ID = R.id.titleL;
		
		// Only the exact strings "Center" and "Right" match; any other value, including another
		// case, picks the left view. Empty text leaves all three views gone while ID still points
		// at the left view.
		if (title.length() > 0) {
			switch (titleJustification)
			{
				case "Center":
					C = View.VISIBLE;
					ID = R.id.titleC;
					break;

				case "Right":
					RT = View.VISIBLE;
					ID = R.id.titleR;
					break;

				default:
					L = View.VISIBLE;
					ID = R.id.titleL;
					break;
			}
		}

		int DL = View.GONE;
		int DC = View.GONE;
		int DR = View.GONE;
		int DID = R.id.descriptionL;

		if (description.length() > 0) {
			switch (descriptionJustification)
			{
				case "Center":
					DC = View.VISIBLE;
					DID = R.id.descriptionC;
					break;

				case "Right":
					DR = View.VISIBLE;
					DID = R.id.descriptionR;
					break;

				default:
					DL = View.VISIBLE;
					DID = R.id.descriptionL;
					break;
			}
		}

        // Outside marquee kind, each text shows in just the one view chosen above. The other two
        // views are set gone on every update, so a change of justification hides the old view.
        if (VKRSSWidget.kind.marquee.ordinal() != mVKRSSWidget.getKind())
        {
            remoteViews.setViewVisibility(R.id.titleL, L);
            remoteViews.setViewVisibility(R.id.titleC, C);
            remoteViews.setViewVisibility(R.id.titleR, RT);

            remoteViews.setViewVisibility(R.id.descriptionL, DL);
            remoteViews.setViewVisibility(R.id.descriptionC, DC);
            remoteViews.setViewVisibility(R.id.descriptionR, DR);

            // show the title
            remoteViews.setTextViewText(ID, title);
            remoteViews.setFloat(ID, "setTextSize", titleFontSize);
            remoteViews.setTextColor(ID, fontColor);

            remoteViews.setTextViewText(DID, description);
            // Example: a title size of 14 gives 11 for the description, raised to MINTITLEFONTSIZE
            // if that is larger.
            remoteViews.setFloat(DID, "setTextSize", Math.max(descriptionFontSize, WidgetConfigure.MINTITLEFONTSIZE));
            remoteViews.setTextColor(DID, fontColor);
        }
        else {
            // Marquee kind ignores justification and shows one line: "title: description" when
            // both are present, otherwise whichever text is not empty.
            if ((title.length() > 0) && (description.length() > 0)) {
                remoteViews.setTextViewText(R.id.marquee, title + ": " + description);
                remoteViews.setViewVisibility(R.id.marquee, View.VISIBLE);
            }
			else if (title.length() > 0) {
				remoteViews.setTextViewText(R.id.marquee, title);
				remoteViews.setViewVisibility(R.id.marquee, View.VISIBLE);
			}
			else if (description.length() > 0) {
				remoteViews.setTextViewText(R.id.marquee, description);
				remoteViews.setViewVisibility(R.id.marquee, View.VISIBLE);
			}
			else {
				remoteViews.setViewVisibility(R.id.marquee, View.GONE);
			}

            remoteViews.setFloat(R.id.marquee, "setTextSize", titleFontSize);
            remoteViews.setTextColor(R.id.marquee, fontColor);
        }

        // The whole text area collapses when both texts are empty, in either kind.
        if ((title.length() + description.length()) == 0) {
            remoteViews.setViewVisibility(R.id.textarea, View.GONE);
        }
        else {
            remoteViews.setViewVisibility(R.id.textarea, View.VISIBLE);
        }

		remoteViews.setViewVisibility (R.id.splash, View.GONE);

		// update the widget
		appWidgetManager.updateAppWidget(mWidgetID, remoteViews);
	}
	
	public void justifyText(int alignmentValue, String justification)
	{
		if (justification.equalsIgnoreCase("Center")) {
		} else if (justification.equalsIgnoreCase("Left")) {
		} else {
		}
	}
	
	/**
	 * Returns a 256×256 bitmap filled with colorValue, or null instead of throwing if allocating
	 * or drawing fails.
	 */
	public static Bitmap getBackground(int colorValue)
	{
		Bitmap b;

		try {
			b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(b);
			canvas.drawColor(colorValue);
		}
		catch (Exception e) {
			b = null;
		}

		return b;
	}
	
	/**
	 * Clips a copy of the bitmap to corners of radius 6. It first draws a white rounded rectangle
	 * on a transparent canvas, then draws the source with SRC_IN, which keeps source pixels only
	 * where that rectangle is opaque. Anti-aliasing is off, so the corner edges are hard.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = Color.WHITE;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPx = 6;

	    paint.setAntiAlias(false);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	  }
}
