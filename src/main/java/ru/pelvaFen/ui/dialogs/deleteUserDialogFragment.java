/*
 * Shows a dialog whose single button asks the server to delete the current user account. A click
 * collects the app version code, app id, market and user identifier into a map and sends it
 * through a Retrofit adapter built for that click. An "ok" message clears the stored name, auth
 * and email, marks the next start as a first start, deletes local ImgObj rows that have a sid,
 * then ends the host activity with RESULT_USER_DELETED. Any other message, a failed call or an
 * exception while building the request shows an error toast and closes the dialog.
 */
package ru.pelvaFen.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.activeandroid.query.Delete;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.HttpService;
import ru.pelvaFen.net.responses.DeleteUser;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.utils.Pref;

public class deleteUserDialogFragment extends DialogFragment {

    TextView mBtnDelete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_delete_user, container, false);

        mBtnDelete = v.findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(button -> {
            try {
                // Final so the callback can clear the stored user fields once the answer arrives.
                final PrefHelper prefHelper = new PrefHelper(getActivity(), Pref.MAIN);
                String appId = ConfigHelper.getAppRequest();
                // A failed package lookup throws here and ends in the catch below, before any
                // request is sent.
                int appVersion = FonApplication.getInstance()
                        .getPackageManager()
                        .getPackageInfo(FonApplication.getInstance().getPackageName(), 0).versionCode;
                HashMap<String, Object> map = new HashMap<>();
                map.put("ver", appVersion);
                map.put("app", appId);
                map.put("market", ConfigHelper.getMarket());
                map.put("user", FonApplication.getInstance().getIdentificator());
                // A separate adapter is built per click against HttpHelper.BASE_URL; it logs the
                // request line and status, not the bodies.
                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(HttpHelper.BASE_URL)
                        .setLogLevel(RestAdapter.LogLevel.BASIC)
                        .build();
                HttpService.DelUser delUserService = restAdapter.create(HttpService.DelUser.class);
                delUserService.getDel(map, new Callback<DeleteUser>() {
                    @Override
                    public void success(DeleteUser delUser, Response response) {
                        // A null body returns at once, with no toast, and the dialog stays open.
                        if (delUser == null) {
                            return;
                        }
                        // A dialog gone meanwhile (a turned or left screen) has no one to show an
                        // error to; a deleted account is still signed out below.
                        if (!isAdded() && !"ok".equals(delUser.getMess())) return;
                        if (delUser.getMess() != null) {
                            if (delUser.getMess().equals("ok")) {
                                prefHelper.saveString(Pref.User.NAME, null);
                                prefHelper.saveString(Pref.User.AUCH, null);
                                prefHelper.saveString(Pref.User.EMAIL, null);
                                SettingsPref.setFirstStart(FonApplication.getInstance(), true);
                                // Only rows with a non-empty sid are deleted; in SQL a null sid
                                // also fails this test, so those rows stay.
                                new Delete().from(ImgObj.class).where("sid != ''").execute();
                                // Sign-out and cleanup are done by now; only the steps that need
                                // the activity require the fragment to be attached.
                                if (!isAdded()) return;

                                Intent returnIntent = new Intent();
                                // The host activity hands this result code to whoever started it,
                                // then closes; the toast still uses its context.
                                getActivity().setResult(MainActivity.RESULT_USER_DELETED, returnIntent);
                                getActivity().finish();
                                CustomToast.makeText(getActivity(), getString(R.string.delete_user_toast), Toast.LENGTH_SHORT).show();
                            } else {
                                CustomToast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            CustomToast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                        // Reached after both the "ok" and the error branches, so the dialog closes
                        // in either case.
                        dismiss();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // A detached fragment has no activity for the toast or the dismiss.
                        if (!isAdded()) return;
                        CustomToast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                });
            } catch (Exception e) {
                // Catches only errors raised while the request is built; the callbacks run later
                // and are outside this try.
                CustomToast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                dismiss();
                e.printStackTrace();
            }
        });
        return v;
    }
}
