/*
 * Builds alert dialogs from a custom inflated layout instead of the platform's dialog views.
 * Title, message, icon and button settings write directly into views of that layout. The builder
 * itself is the click listener for all three buttons: it looks up a callback in listeners by
 * Dialog.BUTTON_* key, calls it with the created dialog, then dismisses. show() hides empty
 * panels, creates the dialog once and reuses it. create() installs a dismiss wrapper that forwards
 * to whatever listener setDialogOnDismissListener stored.
 */
package com.welvanex.epireader.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.epireader.R;

public class QustomDialogBuilder extends AlertDialog.Builder implements View.OnClickListener {

    private TextView mTitle;
    private TextView mMessage;
    private ImageView mIcon;
	private View mDivider;
    private View mDialogView;
    private AlertDialog mDialog;

    /**
     * Keyed by Dialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; a button with no entry
     * only dismisses the dialog.
     */
    SparseArray<DialogInterface.OnClickListener> listeners;
    private Button btnPositive, btnNegative, btnNeutral;
    private DialogInterface.OnDismissListener dismissListener;


    public QustomDialogBuilder(Context context) {
        super(context);
        

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then handed to setView so the platform dialog hosts the whole
        // layout.
        mDialogView = inflater.inflate(R.layout.qustom_dialog_layout, null);
        this.setView(mDialogView);

        mTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        mMessage = (TextView) mDialogView.findViewById(R.id.message);
        mIcon = (ImageView) mDialogView.findViewById(R.id.icon);
        mDivider = mDialogView.findViewById(R.id.titleDivider);

        // Makes links in the message clickable, which matters for text set through setHtmlMessage.
        mMessage.setMovementMethod(LinkMovementMethod.getInstance());
        
        btnPositive = (Button) mDialogView.findViewById(R.id.btnPositive);
        btnNegative = (Button) mDialogView.findViewById(R.id.btnNegative);
        btnNeutral = (Button) mDialogView.findViewById(R.id.btnNeutral);

        btnPositive.setOnClickListener(this);
        btnNegative.setOnClickListener(this);
        btnNeutral.setOnClickListener(this);
        
        // Buttons start hidden and appear only after a setXButton call with text; show() relies on
        // this to drop the button panel.
        btnPositive.setVisibility(View.GONE);
        btnNegative.setVisibility(View.GONE);
        btnNeutral.setVisibility(View.GONE);

        mTitle.setTextColor(context.getResources().getColor(R.color.theme_color));
        
        listeners = new SparseArray<DialogInterface.OnClickListener>();
    }

	public QustomDialogBuilder setDividerColor(String color) {
		// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
		// IllegalArgumentException on an unknown string.
		mDivider.setBackgroundColor(Color.parseColor(color));
		return this;
	}

	@Override
    public QustomDialogBuilder setTitle(int titleId) {
        // Resolves the string first so both overloads write only to the custom title view.
        setTitle(getContext().getString(titleId));
        return this;
    }

    @Override
    public QustomDialogBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    public QustomDialogBuilder setTitleColor(String color) {
        mTitle.setTextColor(Color.parseColor(color));
        return this;
    }

    @Override
    public QustomDialogBuilder setMessage(int messageId) {
        mMessage.setText(messageId);
        return this;
    }

    @Override
    public QustomDialogBuilder setMessage(CharSequence message) {
        // toString() drops any spans, so styled text appears plain; the message must not be null.
        mMessage.setText(message.toString());
        return this;
    }

    public QustomDialogBuilder setHtmlMessage(CharSequence message) {
        // Html.fromHtml keeps markup such as links as spans, unlike setMessage.
        mMessage.setText(Html.fromHtml(message.toString()));
        return this;
    }

    @Override
    public QustomDialogBuilder setIcon(int icon) {
        mIcon.setImageResource(icon);
        return this;
    }

    @Override
    public QustomDialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    /**
     * Clearing the panel first means it holds at most one custom view; each call replaces the
     * previous one.
     */
    public QustomDialogBuilder setCustomView(int id, Context context) {
        ((FrameLayout) mDialogView.findViewById(R.id.customPanel)).removeAllViews();

        View customView = View.inflate(context, id, null);
        ((FrameLayout) mDialogView.findViewById(R.id.customPanel)).addView(customView);

        return this;
    }

    public QustomDialogBuilder setCustomView(View customView) {
        ((FrameLayout) mDialogView.findViewById(R.id.customPanel)).removeAllViews();
        ((FrameLayout) mDialogView.findViewById(R.id.customPanel)).addView(customView);
        return this;
    }
    
    @Override
	public AlertDialog create() {
    	// Kept so onClick and dismiss can reach the dialog.
    	mDialog = super.create();
    	// dismissListener is read when the dialog is dismissed, so it may be set after create().
    	mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(dismissListener != null)
					dismissListener.onDismiss(dialog);
			}
		});
		return mDialog;
	}
    
    @Override
    public AlertDialog show(){

        // Panels are checked only here; a title never set has length 0, so the whole top panel is
        // removed.
        if(mTitle.getText().length() == 0)
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);

        if(mMessage.getText().length() == 0)
            mDialogView.findViewById(R.id.contentPanel).setVisibility(View.GONE);
        
        // When no setXButton call made a button visible, the empty button bar is removed too.
        if(btnPositive.getVisibility() == View.GONE && btnNegative.getVisibility() == View.GONE && btnNeutral.getVisibility() == View.GONE)
        	mDialogView.findViewById(R.id.btnPanel).setVisibility(View.GONE);
        
        // A second show() reuses the same dialog instance rather than building a new one.
        if(mDialog == null){
        	mDialog = create();
        }
        mDialog.show();
        return mDialog;
    }

    @Override
    public QustomDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(getContext().getString(textId), listener);
        return this;
    }

    @Override
    public QustomDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        
        // Both null clears the button, text without a listener shows a button that only dismisses,
        // and a listener without text throws; a non-null text with a null listener leaves an
        // earlier stored listener in place.
        if(text == null && listener == null){
            btnPositive.setVisibility(View.GONE);
            listeners.remove(Dialog.BUTTON_POSITIVE);
        }else if(text == null){
            throw new IllegalArgumentException("Must have text for button!");
        }else{
            btnPositive.setText(text);
            btnPositive.setVisibility(View.VISIBLE);
            if(listener != null)
                listeners.append(Dialog.BUTTON_POSITIVE, listener);
        }

        return this;
    }

    @Override
    public QustomDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(getContext().getString(textId), listener);
        return this;
    }

    @Override
    public QustomDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

        if(text == null && listener == null){
            listeners.remove(Dialog.BUTTON_NEGATIVE);
            btnNegative.setVisibility(View.GONE);
        }else if(text == null){
            throw new IllegalArgumentException("Must have text for button!");
        }else{
            btnNegative.setText(text);
            btnNegative.setVisibility(View.VISIBLE);
            if(listener != null)
                listeners.append(Dialog.BUTTON_NEGATIVE, listener);
        }

        return this;
    }

    @Override
    public QustomDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        setNeutralButton(getContext().getString(textId), listener);
        return this;
    }

    @Override
    public QustomDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {

        if(text == null && listener == null){
            listeners.remove(Dialog.BUTTON_NEUTRAL);
            btnNeutral.setVisibility(View.GONE);
        }else if(text == null){
            throw new IllegalArgumentException("Must have text for button!");
        }else{
            btnNeutral.setText(text);
            btnNeutral.setVisibility(View.VISIBLE);
            if(listener != null)
                listeners.append(Dialog.BUTTON_NEUTRAL, listener);
        }

        return this;
    }

    /**
     * Matches the clicked view by identity against the three buttons, passes mDialog and the
     * matching BUTTON constant to the stored listener, then dismisses whether or not a listener
     * ran.
     */
    @Override
    public void onClick(View v) {
        //retrieve the clicked button and pass it along to the listener
        if(v == btnPositive) {
            if(listeners.get(Dialog.BUTTON_POSITIVE) != null)
                listeners.get(Dialog.BUTTON_POSITIVE).onClick(mDialog, Dialog.BUTTON_POSITIVE);
        } else if (v == btnNegative) {
            if(listeners.get(Dialog.BUTTON_NEGATIVE) != null)
                listeners.get(Dialog.BUTTON_NEGATIVE).onClick(mDialog, Dialog.BUTTON_NEGATIVE);
        } else if (v == btnNeutral) {
            if(listeners.get(Dialog.BUTTON_NEUTRAL) != null)
                listeners.get(Dialog.BUTTON_NEUTRAL).onClick(mDialog, Dialog.BUTTON_NEUTRAL);
        }
        dismiss();
    }
    
    public QustomDialogBuilder setDialogOnDismissListener(DialogInterface.OnDismissListener ondismiss){
    	this.dismissListener = ondismiss;
    	return this;
    }
    
    public void dismiss() {
    	// Requires that create() or show() has already set mDialog.
    	QustomDialogBuilder.this.mDialog.dismiss();
    }
}
