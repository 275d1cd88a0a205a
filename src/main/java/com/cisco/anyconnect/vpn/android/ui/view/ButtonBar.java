/*
 * Builds a bar of positive, negative and neutral buttons by inflating a layout into this
 * LinearLayout, then lets callers set each button's text, click listener and visibility. The
 * constructor also reads optional attributes from the layout XML. One chooses whether the neutral
 * button shows at all; the others supply starting labels for the three buttons.
 */
package com.cisco.anyconnect.vpn.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cisco.anyconnect.vpn.android.R;

public class ButtonBar extends LinearLayout {

	private static final String POSITIVE_BUTTON_ID_STRING = "positive_button_label"; // Attribute name
																						// for custom
																						// positive
																						// button
																						// label
	private static final String NEGATIVE_BUTTON_ID_STRING = "negative_button_label"; // Attribute name
																						// for custom
																						// negative
																						// button
																						// label
	private static final String NEUTRAL_BUTTON_ID_STRING = "neutral_button_label"; // Attribute name for
																					// custom neutral
																					// button label

	private final Button mPositiveButton;
	private final Button mNegativeButton;
	private final Button mNeutralButton;

	/**
	 * attrs is dereferenced without a null check, so this constructor only works when a non-null
	 * attribute set is supplied, as it is during XML inflation.
	 */
	public ButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the buttons become children of this view; findViewById below
		// depends on that and must run after this call.
		inflater.inflate(R.layout.view_button_bar, this, true);
		mPositiveButton = (Button) findViewById(R.id.buttonbar_view_btn_positive);
		mNegativeButton = (Button) findViewById(R.id.buttonbar_view_btn_negative);
		mNeutralButton = (Button) findViewById(R.id.buttonbar_view_btn_neutral);

		// default to false if it isn't set
		boolean neutralVisible = attrs.getAttributeBooleanValue(
				"http://\u200bschemas.\u200bcisco.com/\u200banyconnect/\u200bandroid",
				"neutral_button_visible", false);

		// The neutral button is hidden with GONE unless neutral_button_visible is true, so it
		// takes no room; the positive and negative buttons keep the visibility the layout gives
		// them.
		if (!neutralVisible) {
			mNeutralButton.setVisibility(View.GONE);
		}

		String positiveButtonLabel = attrs.getAttributeValue(
				"http://\u200bschemas.\u200bcisco.com/\u200banyconnect/\u200bandroid",
				POSITIVE_BUTTON_ID_STRING);
		String negativeButtonLabel = attrs.getAttributeValue(
				"http://\u200bschemas.\u200bcisco.com/\u200banyconnect/\u200bandroid",
				NEGATIVE_BUTTON_ID_STRING);
		String neutralButtonLabel = attrs.getAttributeValue(
				"http://\u200bschemas.\u200bcisco.com/\u200banyconnect/\u200bandroid",
				NEUTRAL_BUTTON_ID_STRING);
		// Each label attribute is optional; when it is absent the text from the inflated layout
		// stays. When present, the raw attribute string goes to CustomAttributeValue, and its
		// string value for this context becomes the button text.
		if (positiveButtonLabel != null) {
			CustomAttributeValue val = new CustomAttributeValue(positiveButtonLabel);
			setPositiveButtonText(val.getStringValue(context));
		}
		if (negativeButtonLabel != null) {
			CustomAttributeValue val = new CustomAttributeValue(negativeButtonLabel);
			setNegativeButtonText(val.getStringValue(context));
		}
		if (neutralButtonLabel != null) {
			CustomAttributeValue val = new CustomAttributeValue(neutralButtonLabel);
			setNeutralButtonText(val.getStringValue(context));
		}
	}

	public void setNeutralButtonText(CharSequence text) {
		mNeutralButton.setText(text);
	}

	public void setPositiveButtonText(CharSequence text) {
		mPositiveButton.setText(text);
	}

	public void setNegativeButtonText(CharSequence text) {
		mNegativeButton.setText(text);
	}

	public void setPositiveButtonOnClickListener(View.OnClickListener listener) {
		mPositiveButton.setOnClickListener(listener);
	}

	public void setNegativeButtonOnClickListener(View.OnClickListener listener) {
		mNegativeButton.setOnClickListener(listener);
	}

	public void setNeutralButtonOnClickListener(View.OnClickListener listener) {
		mNeutralButton.setOnClickListener(listener);
	}

	/**
	 * False uses GONE rather than INVISIBLE, so the hidden button leaves no gap in the row.
	 */
	public void setNeutralButtonVisibility(boolean visibility) {
		mNeutralButton.setVisibility((visibility ? View.VISIBLE : View.GONE));
	}

	public void setNegativeButtonVisibility(boolean visibility) {
		mNegativeButton.setVisibility((visibility ? View.VISIBLE : View.GONE));
	}

	/**
	 * Clickable and enabled are changed together, so a disabled button both ignores taps and is
	 * drawn in its disabled state.
	 */
	public void setPositiveButtonEnable(boolean en) {
		mPositiveButton.setClickable(en);
		mPositiveButton.setEnabled(en);
	}

}
