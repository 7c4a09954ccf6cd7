/*
 * An EditText that shows a clear icon at its left edge while it holds text, and empties itself
 * when that edge is tapped. Each constructor calls setEventListener, which loads the icon and
 * padding and then installs a text watcher and a touch listener. The watcher adds or removes the
 * icon after every change and reports whether the field is empty to the optional OnRemoveListener.
 * Because the touch-driven clear also goes through the watcher, the listener hears about it too.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.gikoomlp.phone.fornet.R;

/**
 * 自定义编辑框,在输入内容后显示删除图标,可点击删除删除输入的内容
 */
public class MetroEdit extends EditText {

	/**
	 * Optional; it stays null until set, and both callbacks check for null before using it.
	 */
	private OnRemoveListener listener;

	public void setOnRemoveListener(OnRemoveListener listener) {
		this.listener = listener;
	}

	private Drawable searchClearIcon;

	public MetroEdit(Context context) {
		super(context);
		setEventListener();
	}

	public MetroEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEventListener();
	}

	public MetroEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setEventListener();
	}

	private void setEventListener() {
		searchClearIcon = (getResources().getDrawable(R.drawable.metro_edit_remove));
		int paddingTextAndIcon = (int) getResources().getDimension(R.dimen.metro_edit_padding_text_and_icon);
		setCompoundDrawablePadding(paddingTextAndIcon);

		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// isEmpty is true for null or zero length, so this runs after every edit,
				// including the setText("") done by the touch listener.
				if (!TextUtils.isEmpty(s)) {
					setCompoundDrawablesWithIntrinsicBounds(searchClearIcon, null, null, null);
					if (listener != null) {
						listener.onRemove(false);
					}
				} else {
					setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					if (listener != null) {
						listener.onRemove(true);
					}
				}
			}
		});

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					int curX = (int) event.getX();
					Log.v("tbp", "curX:" + curX + ",width:" + v.getWidth());
					// 点击左侧删除图标区域时清空内容，并避免弹出软键盘
					if (curX < 26 && !TextUtils.isEmpty(getText())) {
						// This triggers afterTextChanged, which removes the icon and calls
						// onRemove(true).
						setText("");
						int cacheInputType = getInputType();
						// The up event still reaches the normal touch handling while the input
						// type is TYPE_NULL. The saved type is restored straight after, or the
						// field would stay without keyboard input.
						setInputType(InputType.TYPE_NULL);
						onTouchEvent(event);
						setInputType(cacheInputType);
						// Consumes the event so the default handling does not run it a second time
						// with the real input type.
						return true;
					}
					break;
				}
				// All other events, and up events at x of 26 or more, fall through to the normal
				// EditText handling.
				return false;
			}
		});
	}

	public interface OnRemoveListener {
		void onRemove(boolean isEmpty);
	}
}
