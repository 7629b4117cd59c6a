/*
 * Registration screen: it collects an email, a password and a repeated password, validates them
 * field by field, and sends a registration request through the shared HTTP service. onAttach
 * requires the host context to implement IRegisterListener, which is told when the server reports
 * success. Any other outcome shows the server message or a general error as a toast. onCreateView
 * binds the views and then calls setup, which wires the register button to register() and adds
 * text watchers that re-validate the email as it is typed. Validation errors appear on the
 * TextInputLayout around each field and are cleared once that field passes.
 */
package ru.pelvaFen.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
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
import ru.pelvaFen.net.ErrorHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.responses.LoginRes;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.interfaces.IRegisterListener;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.Validator;
import ru.pelvaFen.ui.widgets.CustomToast;

/**
 * Implements OnClickListener itself, so the register button, which is the only view given this
 * listener, goes straight to register().
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener {

    public static final String EXTRA_IS_REGISTERED = "extra_is_registered";

    EditText mEtEmail, mEtPass, mEtPassRepeat;
    ImageView mIvCaptcha;
    Button mBtnRegister;
    TextInputLayout mTLEmail, mTLPass, mTLPassRepeat, mTLCaptcha;
    View mRootView;

    /**
     * Set from the attaching context in onAttach, and success() still checks it for null before
     * notifying.
     */
    IRegisterListener mIRegisterListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time with
        // IllegalArgumentException, instead of with a ClassCastException on first use.
        try {
            mIRegisterListener = (IRegisterListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Object should be implement IRegisterListener interface");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to container, because the fragment manager attaches the
        // returned view itself.
        View v = inflater.inflate(R.layout.activity_register, container, false);
        mIvCaptcha = v.findViewById(R.id.im_captcha);
        mEtEmail = v.findViewById(R.id.et_email);
        mTLEmail = v.findViewById(R.id.et_email_input_layout);
        mEtPass = v.findViewById(R.id.et_pass);
        mTLPass = v.findViewById(R.id.et_pass_input_layout);
        mEtPassRepeat = v.findViewById(R.id.et_pass_repeat);
        mTLPassRepeat = v.findViewById(R.id.et_pass_repeat_input_layout);
        mTLCaptcha = v.findViewById(R.id.et_captcha_input_layout);
        mBtnRegister = v.findViewById(R.id.btn_register);
        mRootView = v.findViewById(R.id.root);
        // Must run after every field above is bound, since setup dereferences them.
        setup();
        return v;
    }

    /**
     * Each EditText gets its own watcher instance that holds that field. The password box caps
     * typing at 20 characters through an InputFilter, separately from the 4 and 32 bounds checked
     * in validatePass.
     */
    private void setup() {
        mBtnRegister.setOnClickListener(this);
        mEtEmail.addTextChangedListener(new TextWatcheEditText(mEtEmail));
        mEtPass.addTextChangedListener(new TextWatcheEditText(mEtPass));
        mEtPassRepeat.addTextChangedListener(new TextWatcheEditText(mEtPassRepeat));
        mEtPass.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        // consume clicks on the root so they don't reach views underneath
        mRootView.setOnClickListener(v -> {

        });
    }

    /**
     * Flow: connectivity toast, then full validation that stops at the first failing field, then
     * hiding the keyboard when the host is MainActivity, then an asynchronous register call whose
     * outcome is handled in the callback below.
     */
    public void register() {

        if(!NetworkUtils.isInternetConnection(requireActivity())){
            CustomToast.makeText(getContext(), getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show();
        }

        // validate() short-circuits, so only the first invalid field gets its error refreshed, and
        // later fields keep whatever error they last showed.
        if (!validate()) {
            return;
        }
        // hide soft keyboard
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideKeyboard();
        }

        // Text is sent exactly as typed with no trimming, so spaces are part of both the
        // validation and the request.
        String email = mEtEmail.getEditableText().toString();
        String pass = mEtPass.getEditableText().toString();
        String passRepeat = mEtPassRepeat.getEditableText().toString();

        // Sends the HttpHelper.REG constant, the three field values, the device identifier from
        // FonApplication and the current language, and receives the reply as LoginRes.
        HttpHelper.getInstance().getHttpService().register(
                HttpHelper.REG, email, pass, passRepeat,
                FonApplication.getInstance().getIdentificator(), FonApplication.Lang, new Callback<LoginRes>() {
                    @Override
                    public void success(LoginRes res, Response response) {

                        // Any exception while reading the response, such as a null body, is caught
                        // and shown as the general error.
                        try {
                            if (res.isSuccess()) {
                                if (mIRegisterListener != null) {
                                    mIRegisterListener.onRegisterSuccess();
                                }
                            } else if (isAdded()) {
                                // Server text from getMass() is preferred, and an empty or null
                                // message falls back to the generic error string.
                                if (!TextUtils.isEmpty(res.getMass())) {
                                    CustomToast.makeText(getContext(), res.getMass(),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    CustomToast.makeText(getContext(), getString(R.string.general_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (isAdded()) CustomToast.makeText(getContext(), getString(R.string.general_error),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // ErrorHelper turns the Retrofit error into user-facing text, shown while
                        // the user is still on the screen.
                        if (!isAdded()) return;
                        String message = ErrorHelper.handle(getActivity(), error);
                        CustomToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Order matters: email, then password, then repeat, with && stopping at the first false.
     */
    private boolean validate() {
        return validateEmail() && validatePass() && validatePassRepeat();
    }


    /**
     * Returns true only for a non-empty email that Validator.isEmailValid accepts, and clears the
     * error in that case. Because the watcher calls it on every keystroke, clearing the box shows
     * the empty-email message right away.
     */
    private boolean validateEmail() {

        String email = mEtEmail.getEditableText().toString();

        if (TextUtils.isEmpty(email)) {
            showError(mTLEmail, getString(R.string.error_empty_email));
        } else if (!Validator.isEmailValid(email)) {
            showError(mTLEmail, getString(R.string.error_invalid_email));
        } else {
            hideError(mTLEmail);
            return true;
        }
        return false;
    }

    /**
     * Empty is reported before length, and the range given to Validator.length is 4 to 32.
     */
    private boolean validatePass() {
        String pass = mEtPass.getEditableText().toString();

        if (TextUtils.isEmpty(pass)) {
            showError(mTLPass, getString(R.string.error_empty_pass));
        } else if (!Validator.length(pass, 4, 32)) {
            showError(mTLPass, getString(R.string.error_pass_length_between));
        } else {
            hideError(mTLPass);
            return true;
        }
        return false;
    }

    /**
     * Checks run in order: empty, then length, then equality with the current password, so a
     * repeat that is too short reports length rather than mismatch. String.equals makes the
     * comparison case-sensitive.
     */
    private boolean validatePassRepeat() {
        String passRepeat = mEtPassRepeat.getEditableText().toString();
        String pass = mEtPass.getEditableText().toString();

        if (TextUtils.isEmpty(passRepeat)) {
            showError(mTLPassRepeat, getString(R.string.error_empty_pass));
        } else if (!Validator.length(passRepeat, 4, 32)) {
            showError(mTLPassRepeat, getString(R.string.error_pass_length_between));
        } else if (!passRepeat.equals(pass)) {
            showError(mTLPassRepeat, getString(R.string.error_pass_dont_match));
        } else {
            hideError(mTLPassRepeat);
            return true;
        }
        return false;
    }

    private void showError(TextInputLayout mTextInputLayout, String error) {
        mTextInputLayout.setError(error);
    }

    private void hideError(TextInputLayout mTextInputLayout) {
        // Passing null to setError removes the message from the TextInputLayout.
        mTextInputLayout.setError(null);
    }

    @Override
    public void onClick(View v) {
        register();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keeps its EditText so that the callback can tell, by view id, which field changed.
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
            // Only the email is checked live, and the password fields are checked only when the
            // user submits.
            if(editText.getId() == R.id.et_email){
                validateEmail();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
