/*
 * A password-recovery screen that checks an email and a numeric captcha answer locally, then sends
 * them with the app identifier and language to the server's forgot-password call. The captcha
 * image comes from CaptchaHelper, both when the view is created and when the image is tapped; its
 * success callback stores the expected number, which validateCaptcha compares against the typed
 * text. The host context must implement IForgotPasswordListener, which is told when the server
 * reports success. Tapping the button attaches text watchers that recheck each field as the user
 * types, and reports errors inline or as toasts.
 */
package ru.pelvaFen.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.net.CaptchaHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.responses.LoginRes;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.interfaces.IForgotPasswordListener;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.Validator;
import ru.pelvaFen.ui.widgets.CustomToast;

public class ForgotPasswordFragment extends BaseFragment {
    private IForgotPasswordListener mIForgotPasswordListener;
    /**
     * Expected answer of the last captcha loaded; it stays 0 until the first successful load.
     */
    private int mCaptchaValue;
    private CaptchaHelper mCaptchaHelper;
    EditText mEtEmail;
    TextInputLayout mTLEmail;
    ImageView mIvCaptcha;
    EditText mEtCaptcha;
    TextInputLayout mTLCaptcha;
    View mRootView;
    Button mBtnForgot;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener makes the cast fail, which is rethrown
            // as IllegalArgumentException.
            mIForgotPasswordListener = (IForgotPasswordListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Object should be implement IRegisterListener interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // itself.
        View root = inflater.inflate(R.layout.activity_forgot_pass, container, false);
        mEtEmail = root.findViewById(R.id.et_email);
        mTLEmail = root.findViewById(R.id.et_email_input_layout);
        mIvCaptcha = root.findViewById(R.id.im_captcha);
        mEtCaptcha = root.findViewById(R.id.et_captcha);
        mTLCaptcha = root.findViewById(R.id.et_captcha_input_layout);
        mRootView = root.findViewById(R.id.root);
        mBtnForgot = root.findViewById(R.id.btn_forgot_password);
        mCaptchaHelper = new CaptchaHelper();
        // Runs only after every view field above has been looked up, since setup uses them.
        setup();
        return root;
    }

    private void setup() {
        // Registering a listener, even an empty one, makes the root clickable, so touches on its
        // empty areas are taken by it.
        mRootView.setOnClickListener(v -> {
        });
        // The listener is set before loading so the loaded bitmap and value reach this fragment.
        mCaptchaHelper.setListener(mCaptchaListener);
        mCaptchaHelper.loadCaptcha();

        mBtnForgot.setOnClickListener(v -> restorePassword());
        mIvCaptcha.setOnClickListener(view -> reloadCaptcha());
    }

    private CaptchaHelper.CaptchaListener mCaptchaListener = new CaptchaHelper.CaptchaListener() {

        @Override
        public void success(Bitmap bitmap, int captcha) {
            mIvCaptcha.setImageBitmap(bitmap);
            // Stored as a number; a captcha of 4821 is later matched against the typed string
            // "4821".
            mCaptchaValue = captcha;
        }

        @Override
        public void fail() {

        }
    };

    private void reloadCaptcha() {
        mCaptchaHelper.setListener(mCaptchaListener);
        mCaptchaHelper.loadCaptcha();
        mEtCaptcha.addTextChangedListener(new TextWatcheEditText(mEtCaptcha));
    }

    private boolean validateCaptcha() {
        boolean result = false;
        // Clears any earlier error before the field is checked again.
        mTLCaptcha.setErrorEnabled(false);
        String editableText = mEtCaptcha.getEditableText().toString();
        if (TextUtils.isEmpty(editableText)) {
            showError(mTLCaptcha, getString(R.string.error_empty_captcha));
        } else if (!editableText.equals(String.valueOf(mCaptchaValue))) {
            showError(mTLCaptcha, getString(R.string.error_wrong_captcha));
        } else {
            hideError(mTLCaptcha);
            result = true;
        }
        return result;
    }

    private boolean validateEmail() {
        boolean result = false;
        mTLEmail.setErrorEnabled(false);
        String editableText = mEtEmail.getEditableText().toString();
        if (TextUtils.isEmpty(editableText)) {
            showError(mTLEmail, getString(R.string.error_empty_email));
        } else if (!Validator.isEmailValid(editableText)) {
            showError(mTLEmail, getString(R.string.error_invalid_email));
        } else {
            hideError(mTLEmail);
            result = true;
        }
        return result;
    }

    private void showError(TextInputLayout mTextInputLayout, String error) {
        mTextInputLayout.setErrorEnabled(true);
        mTextInputLayout.setError(error);
    }

    private void hideError(TextInputLayout mTextInputLayout) {
        mTextInputLayout.setErrorEnabled(false);
        mTextInputLayout.setError("");
    }

    private boolean validate() {
        boolean isValid = false;

        if(!validateEmail()) {
            return false;
        }

        // Email is checked first, so a bad email returns early without checking or reloading the
        // captcha.
        if(!validateCaptcha()) {
            // A wrong answer fetches a new image, so the next attempt must answer a fresh captcha.
            reloadCaptcha();
            return false;
        }

        isValid = true;

        return isValid;
    }

    public void restorePassword() {
        // From the first submit on, each keystroke revalidates the field through
        // TextWatcheEditText.
        mEtEmail.addTextChangedListener(new TextWatcheEditText(mEtEmail));
        mEtCaptcha.addTextChangedListener(new TextWatcheEditText(mEtCaptcha));

        // Only a toast is shown here; execution continues to validation and the request.
        if (!NetworkUtils.isInternetConnection(getActivity())) {
            CustomToast.makeText(getContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
        if (!validate()) {
            return;
        }

        // The keyboard is hidden only when the host is MainActivity.
        if(getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).hideKeyboard();
        }

        String email = mEtEmail.getEditableText().toString();
        // Validation passed, so this text equals String.valueOf of an int and parses back to that
        // int.
        int captcha = Integer.parseInt(mEtCaptcha.getEditableText().toString());


        // The request is asynchronous; the callbacks below run later and may find the fragment
        // detached.
        HttpHelper.getInstance().getHttpService().forgotPassword(HttpHelper.PASS, email, captcha, FonApplication.getInstance().getIdentificator(), FonApplication.Lang, new Callback<LoginRes>() {
            @Override
            public void success(LoginRes loginRes, Response response) {
                // On success only the listener is notified; no toast is shown.
                if (loginRes.isSuccess()) {
                    if(mIForgotPasswordListener != null) mIForgotPasswordListener.onForgotPasswordSuccess();
                } else if (isAdded()) {
                    // A server message is shown when present, otherwise the generic error text;
                    // nothing is shown once the user has left the screen.
                    if(!TextUtils.isEmpty(loginRes.getMass())) {
                        CustomToast.makeText(getContext(), loginRes.getMass(), Toast.LENGTH_SHORT).show();
                    } else {
                        CustomToast.makeText(getContext(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network or HTTP failures show the generic error, and only while the fragment is
                // still added.
                if (isAdded()) CustomToast.makeText(getContext(), getString(R.string.general_error) , Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reruns the matching validator whenever the watched field's text changes.
     */
    private class TextWatcheEditText implements TextWatcher {
        private final EditText editText;

        public TextWatcheEditText(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Chooses the validator by the watched view's id; other ids are ignored.
            switch (editText.getId()) {
                case R.id.et_email:
                    validateEmail();
                    break;
                case R.id.et_captcha:
                    validateCaptcha();
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
