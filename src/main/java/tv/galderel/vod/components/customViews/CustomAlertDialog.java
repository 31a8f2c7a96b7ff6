/*
 * Wraps a Dialog built from a template layout with a title, subtitle, message, input field and two
 * text buttons, tinted from the UI configuration. The title, subtitle and message start hidden,
 * and each setter fills one part and makes it visible. Closing with the back key or by cancelling
 * reports to ScreenMgr.onDialogClosed. showAlert builds a ready-made error dialog with a single OK
 * button and shows it. The constructor catches IllegalStateException, so after that failure some
 * fields can still be null when the setters use them.
 */
package tv.galderel.vod.components.customViews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class CustomAlertDialog {
	private Activity activity;
	private Dialog dialog;
	private TextViewBodyTitle titleView;
	private TextViewBodyTitle subtitleView;
	private TextViewBody messageView;
	private TextViewBody negativeButton;
	private TextViewBody positiveButton;
	private EditTextFormField inputField;

	public CustomAlertDialog(Activity activity) {
		try {
			this.activity = activity;
			this.dialog = new Dialog(this.activity);

			// Window features must be requested before setContentView is called below.
			this.dialog.requestWindowFeature(1);
			// The back key is consumed here and cancels the dialog after informing ScreenMgr.
			this.dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        ScreenMgr.getInstance().onDialogClosed();
                        dialog.cancel();
                        return true;
                    }
                    return false;
                }
            });

			LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout container = (LinearLayout) inflater.inflate (R.layout.tmpl_custom_dialog, null);
			// After the background, the minimum width is set to 90% of the screen width; a
			// 1080-pixel screen gives 972 px.
			Helper.setDefaultBackground(container);

			// Setup minimum width
			container.setMinimumWidth((int)(DisplayMgr.getInstance().getScreenWidth() * 0.9f));

			this.titleView = (TextViewBodyTitle) container.findViewById(R.id.txtDlgTitle);
			this.titleView.setVisibility(TextView.GONE);

			this.subtitleView = (TextViewBodyTitle) container.findViewById(R.id.txtDlgSubtitle);
			this.subtitleView.setVisibility(TextView.GONE);

			this.messageView = (TextViewBody) container.findViewById(R.id.txtDlgMessage);
			this.messageView.setVisibility(TextView.GONE);

			this.negativeButton = (TextViewBody) container.findViewById(R.id.txtBtnNegative);
			this.positiveButton = (TextViewBody) container.findViewById(R.id.txtBtnPositive);
			this.inputField = (EditTextFormField) container.findViewById(R.id.etContent);
			UIColors colors = UIConfigMgr.getInstance().getColors();
			// ColorStateList uses the first state set that matches, and the empty set matches
			// everything: pressed buttons get pressedColor and all others get accentColor.
			int[][] states = {
					new int[]{android.R.attr.state_pressed}, // pressed
					new int[]{}, // blank state
			};
			this.negativeButton.setTextColor(new ColorStateList(states, new int[]{colors.pressedColor, colors.accentColor}));
			this.positiveButton.setTextColor(new ColorStateList(states, new int[]{colors.pressedColor, colors.accentColor}));

			this.dialog.setContentView(container);
			this.dialog.setOnCancelListener(new Dialog.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ScreenMgr.getInstance().onDialogClosed();
				}
			});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void showAlert(String message, DialogInterface.OnClickListener listener) {
		try {
			DataStore dataStore = DataStore.getInstance();
			this.setTitle(dataStore.translate(dataStore.translate("_Error_")));
			this.setMessage(message);
			this.setNegativeText(dataStore.translate("_Ok_"));

			// Setup the click listener
			if (listener == null) {
				// With no listener, OK only cancels. Cancelling fires the cancel listener, which
				// informs ScreenMgr.
				this.setNegativeClick(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CustomAlertDialog.this.dialog.cancel();
					}
				});
			} else {
				// The caller's listener receives BUTTON_NEGATIVE before the dialog is cancelled.
				final DialogInterface.OnClickListener clickListener = listener;
				this.setNegativeClick(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						clickListener.onClick(CustomAlertDialog.this.dialog, DialogInterface.BUTTON_NEGATIVE);
						CustomAlertDialog.this.dialog.cancel();
					}
				});
			}

			// A failure in show is caught and only logged, so the call returns normally.
			this.dialog.show();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public Dialog getDialog() {
		return this.dialog;
	}

	/**
	 * Returns the field's text whether or not setInputText has made the field visible.
	 */
	public String getInputText() {
		return this.inputField.getText().toString();
	}

	public EditTextFormField getInputField() {
		return this.inputField;
	}

	public void setInputText(String text) {
		this.inputField.setText(text);
		// Puts the cursor after the last character, then reveals the field.
		this.inputField.setSelection(this.inputField.getText().length());
		this.inputField.setVisibility(TextView.VISIBLE);
	}

	public void setMessage(String message) {
		// Null or empty text leaves the message view as it was, hidden unless an earlier call
		// showed it. The button text setters follow the same rule.
		if (!Helper.isEmpty(message)) {
			this.messageView.setText(message);
			this.messageView.setVisibility(TextView.VISIBLE);
		}
	}

	public void setNegativeText(String text) {
		if (!Helper.isEmpty(text)) {
			this.negativeButton.setText(text);
			this.negativeButton.setVisibility(TextView.VISIBLE);
		}
	}

	public void setNegativeClick(View.OnClickListener listener) {
		this.negativeButton.setOnClickListener(listener);
	}

	public void setPositiveClick(View.OnClickListener listener) {
		this.positiveButton.setOnClickListener(listener);
	}

	public void setPositiveText(String text) {
		if (!Helper.isEmpty(text)) {
			this.positiveButton.setText(text);
			this.positiveButton.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * Unlike the message and buttons, the title and subtitle are shown even when the text is
	 * empty.
	 */
	public void setSubtitle(String subtitle) {
		this.subtitleView.setText(subtitle);
		this.subtitleView.setVisibility(TextView.VISIBLE);
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
		this.titleView.setVisibility(TextView.VISIBLE);
	}
}
