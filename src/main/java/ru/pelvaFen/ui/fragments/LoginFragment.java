/*
 * Runs the login screen: it checks the email and password fields as the user types and again on
 * the button press, then sends the credentials with the application's identifier to the server.
 * The reply is decrypted and parsed. On success it saves the user, moves images liked under the
 * identifier to the email, starts FavoriteJob and tells the host activity. onAttach takes the host
 * as listener, onCreateView binds the views, and onViewCreated calls setup; the fields are null
 * before that, so login and validation depend on this order.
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
import android.widget.Toast;

import com.activeandroid.query.Update;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.EncryptHelper;
import ru.pelvaFen.net.ErrorHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.net.responses.LoginRes;
import ru.pelvaFen.ui.interfaces.ILoginListener;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.Validator;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.wallpapers.evernote.favorite.FavoriteJob;

/**
 * The fragment handles clicks itself, but only the login button is registered with it, so onClick
 * never needs to check which view was clicked.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    EditText mEtEmail;
    EditText mEtPass;
    Button mBtnLogin;
    ILoginListener mILoginListener;

    View mRootView;
    TextInputLayout mTLEmail;
    TextInputLayout mTLPass;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement ILoginListener. A wrong host fails at attach time with
            // IllegalArgumentException, not later when onLoginSuccess is called.
            mILoginListener = (ILoginListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Object should be implement ILoginListener interface");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every id looked up below must exist in this layout; the fields are filled here and read
        // by setup, login and the validators.
        View v = inflater.inflate(R.layout.activity_login, container, false);

        mEtEmail = v.findViewById(R.id.et_email);
        mTLEmail = v.findViewById(R.id.et_email_input_layout);

        mEtPass = v.findViewById(R.id.et_pass);
        mTLPass = v.findViewById(R.id.et_pass_input_layout);

        mBtnLogin = v.findViewById(R.id.btn_login);
        mRootView = v.findViewById(R.id.root);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setup runs only after onCreateView has filled the view fields, so the listeners attach
        // to views that already exist.
        setup();
    }

    private void setup() {
        mBtnLogin.setOnClickListener(this);

        mEtEmail.addTextChangedListener(new TextWatcheEditText(mEtEmail));
        mEtPass.addTextChangedListener(new TextWatcheEditText(mEtPass));
        // The 20-character cap applies to typing, so with the 4 and 32 bounds in validatePass, a
        // typed password never fails for length above 20.
        mEtPass.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        // swallow clicks on the root view
        mRootView.setOnClickListener(view -> {

        });

    }

    public void login() {

        // The toast here only informs the user; the method does not return, so validation and the
        // request still run.
        if (!NetworkUtils.isInternetConnection(getActivity())) {
            CustomToast.makeText(getContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

        // If either field fails, no request is sent and the error stays shown on its input layout.
        if (!validate()) {
            return;
        }

        final String email = mEtEmail.getEditableText().toString();
        String pass = mEtPass.getEditableText().toString();

        // The callback may run after the user has left the screen, which is why the branches below
        // check isAdded or catch IllegalStateException before using the context.
        HttpHelper.getInstance().getHttpService().login(HttpHelper.AUCH,
                email,
                pass,
                FonApplication.getInstance().getIdentificator(),
                new Callback<String>() {
                    @Override
                    public void success(String s, Response response) {

                        if (!TextUtils.isEmpty(s)) {
                            // The body arrives encrypted; only the decrypted text is JSON that
                            // Gson maps to LoginRes. A parse failure or a null result lands in the
                            // catch below.
                            String res = EncryptHelper.decrypt(s);
                            try {
                                Gson mGson = new Gson();
                                LoginRes loginRes = mGson.fromJson(res, LoginRes.class);
                                if (loginRes.isSuccess()) {
                                    // A success flag alone is not enough: without a non-empty
                                    // token nothing is saved and the generic error is shown.
                                    if (!TextUtils.isEmpty(loginRes.getAuch())) {
                                        String phone = "";
                                        User.save(getActivity(),
                                                phone,
                                                loginRes.getAuch(),
                                                email);
                                        // move favorites liked before login to the logged-in user
                                        new Update(ImgObj.class).set("user = ?", email)
                                                .where("user = ? and is_liked = ?",
                                                        FonApplication.getInstance().getIdentificator(),
                                                        Integer.valueOf(1)).execute();
                                        // The update above has already executed by this point, so
                                        // the job starts only after the liked rows carry the
                                        // email.
                                        FavoriteJob.start();
                                        // The listener is called last, after the user and the
                                        // favorites are stored, so the host sees a completed
                                        // login.
                                        mILoginListener.onLoginSuccess();
                                    } else {
                                        CustomToast.makeText(getContext(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // On a server-side refusal the server's own message is
                                    // preferred, and the generic text is used only when that
                                    // message is empty.
                                    if (!TextUtils.isEmpty(loginRes.getMass())) {
                                        CustomToast.makeText(getContext(), loginRes.getMass(), Toast.LENGTH_SHORT).show();
                                    } else {
                                        CustomToast.makeText(getContext(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception ex) {
                                // getString throws IllegalStateException once the fragment is
                                // detached; this inner catch keeps that from escaping the
                                // callback.
                                try {
                                    CustomToast.makeText(getContext(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                                } catch (IllegalStateException ignored) {
                                }

                            }

                        } else if (isAdded()) {
                            // An empty body is treated as an error, but it is reported only while
                            // the fragment is still attached.
                            CustomToast.makeText(getContext(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // ErrorHelper turns the network or HTTP failure into the text shown to the
                        // user, while the user is still on the screen.
                        if (!isAdded()) return;
                        // getActivity is non-null here because the isAdded check above has already
                        // passed.
                        String errorMess = ErrorHelper.handle(getActivity(), error);
                        CustomToast.makeText(getContext(), errorMess, Toast.LENGTH_SHORT).show();

                    }
                }
        );

    }

    @Override
    public void onClick(View v) {
        login();
    }

    private boolean validateEmail() {

        // Clearing the error state first means every outcome below starts fresh. For example, an
        // empty field shows the empty message, and typing "a@" then swaps it for the
        // invalid-format message.
        mTLEmail.setErrorEnabled(false);
        String mail = mEtEmail.getEditableText().toString();
        if (TextUtils.isEmpty(mail)) {
            showError(mTLEmail, getString(R.string.error_empty_email));
            return false;
        } else {
            if (!Validator.isEmailValid(mail)) {
                showError(mTLEmail, getString(R.string.error_invalid_email));
                return false;
            } else {
                hideError(mTLEmail);
                return true;
            }
        }
    }

    private boolean validatePass() {
        mTLPass.setErrorEnabled(false);
        String pass = mEtPass.getEditableText().toString();
        // An empty password gets its own message, separate from the length message, so the user
        // sees which rule failed.
        if (TextUtils.isEmpty(pass)) {
            showError(mTLPass, getString(R.string.error_empty_pass));
            return false;
        } else {

            // Bounds 4 and 32 are passed to Validator.length, but the input filter in setup
            // already stops typing at 20 characters.
            if (!Validator.length(pass, 4, 32)) {
                showError(mTLPass, getString(R.string.error_pass_length_between));
                return false;
            } else {
                hideError(mTLPass);
                return true;
            }
        }
    }

    private void showError(TextInputLayout mTextInputLayout, String error) {
        // The error is enabled before it is set, so the layout has room to show the message text.
        mTextInputLayout.setErrorEnabled(true);
        mTextInputLayout.setError(error);
    }

    private void hideError(TextInputLayout mTextInputLayout) {
        mTextInputLayout.setErrorEnabled(false);
        // Clearing the text as well as disabling the error keeps an old message from coming back
        // when the error is enabled again.
        mTextInputLayout.setError(null);
    }

    private boolean validate() {
        // The && stops at the first failure: if the email is bad, validatePass is not run and its
        // error state is left unchanged.
        return validateEmail() && validatePass();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A separate watcher is made for each field; it keeps the field so onTextChanged can tell
     * which validator to run.
     */
    private class TextWatcheEditText implements TextWatcher {

        private final EditText editText;

        public TextWatcheEditText(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // The dispatch uses the field's view id; a field with any other id is ignored, and
            // each keystroke checks only the field being edited.
            int id = editText.getId();
            switch (id) {
                case R.id.et_email:
                    validateEmail();
                    break;
                case R.id.et_pass:
                    validatePass();
                    break;
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    }

}
