/*
 * Builds a clickable row from the image_button layout. Every constructor inflates that layout as a
 * child and marks the row clickable. The public setters fill the big text, small text and image by
 * child id. Each goes through a lookup that does nothing when the id is missing or names a view of
 * the wrong type.
 */
package com.norvavel.postern;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RelativeLayoutButton extends LinearLayout {
	public RelativeLayoutButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		initView();
	}

	public RelativeLayoutButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	public RelativeLayoutButton(Context context) {
		super(context);

		initView();
	}

	private void initView() {
		View v = inflate(getContext(), R.layout.image_button, null);
		addView(v);

		setClickable(true);
		setFocusable(true);
		// With touch-mode focus off, the first tap fires the click listener instead of only moving
		// focus to the row.
		setFocusableInTouchMode(false);
	}

	public void setText1(CharSequence text) {
		setText(R.id.rl_button_text_big, text);
	}

	public void setText2(CharSequence text) {
		setText(R.id.rl_button_text_small, text);
	}

	public void setImageRes(int image_resource_id) {
		setImageResource(R.id.rl_button_image, image_resource_id);
	}

	private void setText(int id, CharSequence text) {
		View v = findViewById(id);
		if (v != null && v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setText(text);
		}
	}

	private void setImageDrawable(int id, Drawable drawable) {
		View v = findViewById(id);
		if (v != null && v instanceof ImageView) {
			ImageView iv = (ImageView) v;
			iv.setImageDrawable(drawable);
		}
	}

	private void setImageResource(int id, int image_resource_id) {
		View v = findViewById(id);
		if (v != null && v instanceof ImageView) {
			ImageView iv = (ImageView) v;
			iv.setImageResource(image_resource_id);
		}
	}
}
