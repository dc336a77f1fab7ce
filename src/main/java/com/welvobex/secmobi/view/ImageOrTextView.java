/*
 * Compound view that inflates a layout holding an ImageView and a TextView and shows one of them
 * at a time, starting with the image; setTextMode switches which one is visible, and the XML
 * constructors fill both from styled attributes.
 */
package com.welvobex.secmobi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.esg360.vpnclient.R;

public class ImageOrTextView extends FrameLayout{
	
	private ImageView image = null;
	private TextView text = null;
	private String text_value = "";
	private Drawable src = null;

	public ImageOrTextView(Context context) {
		super(context);
		initView(context);
	}
	
	public ImageOrTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ImageOrTextView(Context context, AttributeSet attrs, int defStyle) {
		// Calls the four-argument FrameLayout constructor with no default style resource.
		super(context, attrs, defStyle, 0);
		initView(context);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyleImageOrText);
        // Indices follow the attribute order in the StyleImageOrText styleable: index 1 is the
        // text, index 0 the drawable.
        text_value = a.getString(1);
        src = a.getDrawable(0);
        a.recycle();
        setText(text_value);
        image.setImageDrawable(src);
	}
	
	public void initView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.image_or_textview, this, true);
		image = (ImageView) view.findViewById(R.id.image);
		text = (TextView) view.findViewById(R.id.text);
		setTextMode(false);
	}

	public void setTextMode(boolean isTextMode) {
		if(isTextMode == false) {
			image.setVisibility(View.VISIBLE);
			text.setVisibility(View.GONE);
		}else {
			image.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
		}
	}

	public void setImage(int resid) {
		image.setImageResource(resid);
	}
	
	public void setText(String str) {
		text.setText(str);
	}
	
	public void setTextWidth(Context context, float value) {
		float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
		// Converts dp to pixels rounding to nearest: 33 dp at density 1.5 gives 49.5 + 0.5 = 50
		// px.
		int pixel =(int)(value*scale + 0.5f);
		text.setWidth(pixel);
	}
}
