/*
 * Shows a rating dialog for one image and sends the user's vote to the server. getInstance packs
 * the mode (new or edit) and the image into the arguments, and onCreate reads them back. When the
 * user moves the bar, the bar is disabled and a rate request with the image's sid is sent through
 * the shared HTTP service. A non-null answer stores the vote and the returned top value through
 * RateHelper, passes the image to the listener and closes the dialog. A failure or an empty answer
 * enables the bar again and shows an error toast.
 */
package ru.pelvaFen.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.R;
import ru.pelvaFen.db.RateHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.wallpapers.auto.entities.BestImg;

public class RateDialogFragment extends DialogFragment {

    /**
     * Comes from the host activity in onAttach when it implements RateListener, or from
     * setRateListener; it stays null otherwise.
     */
    private RateListener mRateListener;
    private ImgObj mImgObj;
    /**
     * Holds TYPE_NEW or TYPE_EDIT from the arguments; with no arguments it keeps 0, which is
     * TYPE_NEW.
     */
    private int mType;

    RatingBar mRatingBar;
    TextView mTitle;

    public static final int TYPE_NEW = 0;
    public static final int TYPE_EDIT = 1;

    /**
     * Argument keys written by getInstance and read back in onCreate.
     */
    public static final String TYPE = "type";
    public static final String IMG_OBG = "img_obj";

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A failed cast leaves any listener already given through setRateListener in place.
        try {
            mRateListener = (RateListener) activity;
        } catch (ClassCastException ig) {
            // activity has no need to implement this listener
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);

        if (getArguments() != null) {
            mType = getArguments().getInt(TYPE);
            // In edit mode setup reads the vote from this object, so edit mode needs it set.
            mImgObj = getArguments().getParcelable(IMG_OBG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_rate, container, false);
        mRatingBar = v.findViewById(R.id.rating);
        mTitle = v.findViewById(R.id.title);
        setup();
        return v;
    }

    private void setup() {
        // A new vote starts from an empty bar; an edit preloads the bar with the stored vote.
        if(mType == TYPE_NEW) {
            mTitle.setText(R.string.rate_picture);
        } else {
            mRatingBar.setRating(mImgObj.getVote());
            mTitle.setText(R.string.change_rate);
        }
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {
                // setRating calls in setup and in failure also reach this listener with fromUser
                // false, so only a touch sends a request.
                if(fromUser) {
                    if (getActivity() != null) {
                        // The waiting text appears only if the server has not answered within 2000
                        // ms (the bar is still disabled), and only while the fragment is still
                        // attached.
                        mTitle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && !mRatingBar.isEnabled()) {
                                    mTitle.setText(getString(R.string.waiting));
                                }
                            }
                        }, 2000);
                    }
                    // Disabling the bar blocks a second vote while the first request is pending.
                    // A failure or an empty answer enables it again for another try.
                    mRatingBar.setEnabled(false);

                    // The request carries the bar's integer progress, while the vote stored on
                    // success is the rating cast to int.
                    Map<String,String> params = RequestHelper.rateData(mImgObj.getSid(), mRatingBar.getProgress());

                    HttpHelper.getInstance()
                              .getHttpService()
                              .rate(params, new Callback<BestImg>() {
                                    @Override
                                    public void success(BestImg imgBest, Response response) {
                                        if(imgBest != null) {
                                            if(mRateListener != null) {
                                                // The cast drops any fraction, so a rating of 3.5 is
                                                // stored as 3.
                                                mImgObj.setVote((int)rating);
                                                mImgObj.setTop(imgBest.getTop());
                                                RateHelper.setRate(mImgObj);
                                                mRateListener.rated(mImgObj);
                                                try {
                                                    // dismiss can throw when the host state is already
                                                    // saved; the vote is stored by then, so the
                                                    // exception is ignored.
                                                    dismiss();
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        } else {
                                            mRatingBar.setEnabled(true);
                                            if(getActivity() != null) {
                                                CustomToast.makeText(getActivity(), getString(R.string.general_error), Toast.LENGTH_SHORT)
                                                           .show();
                                            }
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError retrofitError) {
                                        mRatingBar.setEnabled(true);
                                        if (getActivity() != null) {
                                            CustomToast.makeText(getActivity(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                                        }
                                        // The touch has already moved the bar, so edit mode puts
                                        // the stored vote back; this setRating arrives with
                                        // fromUser false and sends nothing.
                                        if (mType == TYPE_NEW) {
                                            mTitle.setText(R.string.rate_picture);
                                        } else {
                                            mRatingBar.setRating(mImgObj.getVote());
                                            mTitle.setText(R.string.change_rate);
                                        }
                                    }
                                });
                }
            }
        });
    }

    /**
     * Type and image travel in the arguments bundle, so a recreated dialog gets them again in
     * onCreate.
     */
    public static RateDialogFragment getInstance(ImgObj ImgObj, int type) {

        RateDialogFragment rdf = new RateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        args.putParcelable(IMG_OBG, ImgObj);
        rdf.setArguments(args);
        return rdf;

    }

    public void setRateListener(RateListener rateListener) {
        this.mRateListener = rateListener;
    }

    /**
     * Receives the image with its new vote and top value after the server accepts the vote.
     */
    public interface RateListener {
        void rated(ImgObj imgObj);
    }
}
