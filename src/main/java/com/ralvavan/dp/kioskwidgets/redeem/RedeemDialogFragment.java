/*
 * Shows a dialog where the user types a voucher code and submits it through KioskKitController.
 * onCreateDialog builds a themed AlertDialog around the inflated layout. The validate button and
 * the keyboard Done action both lead to validateVoucher, which shows the progress overlay and
 * passes this fragment as the voucher listener. The result callbacks hide the progress, forward
 * the result to an optional outer listener, and then either dismiss with a snackbar or show the
 * error and shake the field. Background drawables take effect only if they are set before the view
 * is inflated.
 */
package com.ralvavan.dp.kioskwidgets.redeem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.view.SKSnackbar;

public class RedeemDialogFragment extends DialogFragment
        implements TextView.OnEditorActionListener, TextWatcher, KioskKitVoucherListener {

    /**
     * These views are null until onCreateDialog inflates the layout, and the voucher callbacks use
     * them.
     */
    protected EditText _codeEditTextView;
    protected TextView _validationTextView;
    protected FrameLayout _progressLayout;
    protected TextView _errorTextView;

    /**
     * Optional outer listener that receives each voucher result after this fragment has updated
     * its own views.
     */
    protected KioskKitVoucherListener _voucherListener;

    /**
     * These drawables are read only during inflation, so setting them after the dialog is built
     * does not change the current dialog.
     */
    protected Drawable _spinnerBackground;
    protected Drawable _validationButtonBackground;
    protected Drawable _popupBackground;

    /**
     * Holds a code passed to setRedeemCode before the edit text exists, until inflation copies it
     * into the field.
     */
    private String _code;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Wrapping the activity in the redeem theme styles every view inflated for the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_Light_redeem));
        builder.setView(initInflatedView());

        Dialog dialog = builder.create();
        // Touching outside can close the dialog while a request is still pending. The callback
        // still arrives afterwards, which is why onUseVoucherCompleted checks isAdded.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private View initInflatedView() {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View inflatedView = inflater.inflate(R.layout.redeem_layout, null);

        TextView tempView = (TextView) inflatedView.findViewById(R.id.redeemEmailTextView);
        // The email view shows the linked login only when it is non-empty; otherwise it keeps the
        // layout's own text.
        if (!TextUtils.isEmpty(KioskKitController.getInstance(getActivity()).getLinkedLogin()))
            tempView.setText(KioskKitController.getInstance(getActivity()).getLinkedLogin());
        _codeEditTextView = (EditText) inflatedView.findViewById(R.id.redeemCodeEditText);
        // The fragment itself handles both the Done key and text changes on the code field.
        _codeEditTextView.setOnEditorActionListener(RedeemDialogFragment.this);
        _codeEditTextView.addTextChangedListener(RedeemDialogFragment.this);

        _validationTextView = (TextView) inflatedView.findViewById(R.id.redeemValidateTextView);
        _validationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateVoucher();
            }
        });

        _progressLayout = (FrameLayout) inflatedView.findViewById(R.id.redeemProgressLayout);
        _errorTextView = (TextView) inflatedView.findViewById(R.id.redeemErrorTextView);

        // A null drawable leaves the layout's default background on that view.
        setLayoutBackground(inflatedView, _validationTextView, _progressLayout);

        // Restores a code that was supplied before the view existed.
        if(_code != null){
            _codeEditTextView.setText(_code);
        }

        return inflatedView;
    }

    /**
     * Each of the three drawables replaces a view's background only if it was set; a null one
     * leaves that view untouched.
     */
    public void setLayoutBackground(View inflatedView, View validationTextView, View progressLayout){
        if (_popupBackground != null) {
            AQViewUtils.setBackgroundDrawable(inflatedView, _popupBackground);
        }
        if (_validationButtonBackground != null) {
            AQViewUtils.setBackgroundDrawable(validationTextView, _validationButtonBackground);
        }
        if (_spinnerBackground != null) {
            AQViewUtils.setBackgroundDrawable(progressLayout, _spinnerBackground);
        }
    }

    private void validateVoucher() {
        // An empty field does nothing and shows no progress. This also guards the Done key, which
        // bypasses the disabled button.
        if (TextUtils.isEmpty(_codeEditTextView.getText()))
            return;

        // The progress overlay is shown before the request starts, and both result callbacks hide
        // it again.
        _progressLayout.setVisibility(View.VISIBLE);
        KioskKitController.getInstance(getActivity()).requestUseVoucher(_codeEditTextView.getText().toString(), RedeemDialogFragment.this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed (it returns true). Any other action returns false, so
        // default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            validateVoucher();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The button is enabled only while the field has text. For example, deleting the last
        // character disables it.
        _validationTextView.setEnabled(!TextUtils.isEmpty(_codeEditTextView.getText().toString()));
        _validationTextView.requestLayout();
    }

    private void showError() {
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.redeem_edittext_translate);
        _codeEditTextView.startAnimation(shake);
    }

    @Override
    public void onUseVoucherCompleted(String code) {
        // Progress is hidden before anything else, even if the fragment has already been detached.
        _progressLayout.setVisibility(View.GONE);

        if (_voucherListener != null)
            _voucherListener.onUseVoucherCompleted(code);

        // the user may have closed the dialog while the voucher was being checked
        if (!isAdded())
            return;
        // Dismissing and the snackbar need an attached activity, hence the isAdded check above.
        dismiss();

        // The snackbar is anchored to the activity's content root, because the dialog is already
        // gone at this point.
        SKSnackbar.make(getActivity().findViewById(android.R.id.content), "Voucher Activated: " + code, 0).show();
    }

    @Override
    public void onUseVoucherFailed(String code, ConnectionError errorMessage) {
        _progressLayout.setVisibility(View.GONE);
        // The message from the ConnectionError stays visible under the field. The shake runs only
        // when attached, because loading the animation needs the activity.
        _errorTextView.setText(errorMessage.getMessage());
        _errorTextView.setVisibility(View.VISIBLE);

        if (isAdded())
            showError();

        if (_voucherListener != null)
            _voucherListener.onUseVoucherFailed(code, errorMessage);

    }

    public void setKioskKitVoucherListener(KioskKitVoucherListener voucherListener) {
        _voucherListener = voucherListener;
    }

    public void setValidateButtonBackground(Drawable background) {
        _validationButtonBackground = background;
    }

    public void setPopupBackground(Drawable background) {
        _popupBackground = background;
    }

    public void setSpinnerBackground(Drawable background) {
        _spinnerBackground = background;
    }

    /**
     * If the view already exists, the field is updated directly. Otherwise the code is stored for
     * initInflatedView to apply later.
     */
    public void setRedeemCode(String code) {
        if (_codeEditTextView != null) {
            _codeEditTextView.setText(code);
        } else {
            _code = code;
        }
    }
}
