package com.ralrano.utils;

import android.content.Context;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertBuilder;
import ralrano.core.component.MPSAlertInterface.NegativeClickListener;
import ralrano.core.component.MPSAlertInterface.PositiveClickListener;

/**
 * Shows the library's alert dialogs in one call. Texts are a string resource id (Integer) or a String, but the
 * cancel button takes an id only; a null button text or title keeps the dialog's own, and a null listener just
 * closes the dialog.
 */
public class AlertHelper {

	public static void show1BAlert(Context context, Object msg) {
		show1BAlert(context, msg, null, null, null);
	}

	public static void show1BAlert(Context context, Object msg, PositiveClickListener positive) {
		show1BAlert(context, msg, positive, null, null);
	}

	public static void show2BAlert(Context context, Object msg, PositiveClickListener positive) {
		show2BAlert(context, msg, positive, null, null, null, null);
	}

	public static void show2BAlert(Context context, Object msg, PositiveClickListener positive, Object positiveText,
			Object negativeText) {
		show2BAlert(context, msg, positive, positiveText, null, negativeText, null);
	}

	public static void show1BAlert(Context context, Object msg, PositiveClickListener positive, Object positiveText,
			Object title) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
		setTexts(builder, msg, positive, positiveText, title);
		builder.create().show();
	}

	public static void show2BAlert(Context context, Object msg, PositiveClickListener positive, Object positiveText,
			NegativeClickListener negative, Object negativeText, Object title) {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(context);
		setTexts(builder, msg, positive, positiveText, title);
		builder.setOnNegativeClickListener(negativeText instanceof Integer ? (Integer) negativeText
				: ralrano.core.R.string.dialog_btn_cancel, negative);
		builder.create().show();
	}

	/** Title, message and positive button, as both alerts take them. */
	private static void setTexts(MPSAlertBuilder<?, ?> builder, Object msg, PositiveClickListener positive,
			Object positiveText, Object title) {
		if (title instanceof Integer) {
			builder.setTitle((Integer) title);
		} else if (title != null) {
			builder.setTitle(title.toString());
		}
		if (msg instanceof Integer) {
			builder.setMessage((Integer) msg);
		} else {
			builder.setMessage(String.valueOf(msg));
		}
		if (positiveText instanceof Integer) {
			builder.setOnPositiveClickListener((Integer) positiveText, positive);
		} else if (positiveText != null) {
			builder.setOnPositiveClickListener(positiveText.toString(), positive);
		} else {
			builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, positive);
		}
	}
}
