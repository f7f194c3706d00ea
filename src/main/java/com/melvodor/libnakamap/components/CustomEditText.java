/*
 * A text box that switches between an editable field and a read-only text view whose links respond
 * to clicks. Both views share the same hint and text. The constructor inflates a layout named by a
 * styled attribute, finds both child views by id, and applies the hint. setEditable shows one
 * view, hides the other, and copies the text across.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melvodor.nakamap.sdk.EditStartRunnable;
import com.melvodor.nakamap.sdk.EditEndRunnable;
import com.melvodor.nakamap.sdk.LinkClickListeners;
import com.melvodor.nakamap.sdk.ResourceIds;

public class CustomEditText extends FrameLayout {

	public final EditText editText;
	final CustomTextView customTextView;
	private boolean editable;

	public CustomEditText(final Context context) {
		this(context, null);
	}

	public CustomEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.getStyleable("nakamap_CustomEditText"));

		final int layoutId = a.getResourceId(ResourceIds.getId("styleable", "nakamap_CustomEditText_nakamap_layoutId"), 0);
		// The inflated layout must contain views with both ids below, or the lookups return null
		// and the listener call fails.
		if (layoutId != 0) {
			LayoutInflater.from(context).inflate(layoutId, this);
		}

		final CharSequence hint = a.getText(ResourceIds.getId("styleable", "nakamap_CustomEditText_nakamap_hint"));

		editText = (EditText) findViewById(ResourceIds.getId("id", "nakamap_edit_text"));
		customTextView = (CustomTextView) findViewById(ResourceIds.getId("id", "nakamap_text_view"));
		customTextView.setOnTextLinkClickedListener(LinkClickListeners.createLinkListener("/invitation", "TEST"));

		editText.setHint(hint);
		customTextView.setHint(hint);

		// Recycled only after the hint has been read, since a recycled TypedArray must not be
		// used.
		a.recycle();
	}
	
	public CustomTextView getCustomTextView() {
		return customTextView;
	}
	
	public EditText getEditText() {
		return editText;
	}

	public boolean getEditable() {
		return editable;
	}

	/**
	 * The text is copied from the view being hidden into the view being shown, so typed edits
	 * carry over. The start and end runnables are posted to run 50 ms later rather than straight
	 * away.
	 */
	public void setEditable(final boolean editable) {
		this.editable = editable;

		editText.setVisibility(editable ? View.VISIBLE : View.GONE);
		customTextView.setVisibility(!editable ? View.VISIBLE : View.GONE);

		if (editable) {
			editText.setText(customTextView.getText());
			editText.requestFocus();
			editText.postDelayed(new EditStartRunnable(this), 50);

		} else {
			customTextView.setText(editText.getText());
			editText.postDelayed(new EditEndRunnable(this), 50);
		}
	}

	/**
	 * Both views are set, so either mode shows this text without waiting for a later copy.
	 */
	public void setText(final CharSequence text) {
		editText.setText(text);
		customTextView.setText(text);
	}
}
