/*
 * Shows a paged grid of images fetched over HTTP, configured entirely from an arguments bundle
 * that the getInstance factories build and onCreate copies into fields. setupAdapter creates the
 * adapter from those fields. loadData fetches a page at offset pos * 100 and resets the adapter
 * with initData, while loadNext fetches further pages and merges them with putData. Failed or
 * unusable responses schedule a delayed retry through mHandler, which always re-enters loadData.
 * EventBus events trigger refreshes or first loads. Static state is shared with MainActivity
 * (mPos, mWarning) and across instances (isBestWallpaper).
 */
package ru.pelvaFen.ui.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.LoadedBox;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.PicassoHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.entities.ReqImages;
import ru.pelvaFen.net.responses.ImagesRes;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.adapters.WeakImagesAdapter;
import ru.pelvaFen.ui.dialogs.RateDialogFragment;
import ru.pelvaFen.ui.events.ClearData;
import ru.pelvaFen.ui.events.SimplifiedEvent;
import ru.pelvaFen.ui.events.TabChangedMessageEvent;
import ru.pelvaFen.ui.events.UpdateRandEvent;
import ru.pelvaFen.ui.helpers.QualityImage;
import ru.pelvaFen.ui.interfaces.IImagePreviewListener;
import ru.pelvaFen.ui.interfaces.IRateImageListener;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.utils.Constants;

/**
 * Acts as its own refresh, load-error and rating listener; setupAdapter hands this instance to the
 * adapter twice, together with the host's preview listener.
 */
public class ImageGridFragment extends AbstractGridFragment implements LoadImagesListener,
		SwipeRefreshLayout.OnRefreshListener, LoadedBox.IErrorListener, IRateImageListener,
		RateDialogFragment.RateListener {
	

	public static final String TAG = "ImageGridFragment";
	/**
	 * These fields are copied from the arguments in onCreate. spn is overwritten with pos * 100
	 * before every request, so after the first load it holds the offset of the latest request.
	 */
	protected int type;
	protected String tip, sch, rzr, color, size, sort, rate;
	protected ImgObj sid;
	protected int spn, nrzr, top;


	protected IImagePreviewListener mImagePreviewListener;
	protected WeakImagesAdapter mAdapter;
	/**
	 * onCreate reads this from the arguments under "is_rand_start" and forces it true when top is
	 * 3.
	 */
	protected boolean isRandStart = false;
	/**
	 * Static, so it is shared by every instance and outlives a single fragment. It is cleared
	 * after the first automatic click on a preselected image, so only the first such load opens
	 * that image.
	 */
	public static boolean isBestWallpaper = true;
	/**
	 * -1 means no pending item. The adapter's item listener sets it, and onResume consumes it to
	 * redraw that one row.
	 */
	private int mLastPosition = -1;

	/**
	 * Uses the same keys that onCreate reads. No sid is stored, so no image is preselected.
	 */
	public static Fragment getInstance(int type, String tip, int top, String sch, int spn,
									   String rzr, String color, int nrzr, String size,
									   String sort, String rate) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putString("tip", tip);
		bundle.putInt("top", top);
		bundle.putString("sch", sch);
		bundle.putInt("spn", spn);
		bundle.putString("rzr", rzr);
		bundle.putString("color", color);
		bundle.putInt("nrzr", nrzr);
		bundle.putString("size", size);
		bundle.putString("sort", sort);
		bundle.putString("rate", rate);
		Fragment fragment = new ImageGridFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Adds a parcelable sid. onCreate refreshes its liked flag, and loadData pins it to the first
	 * slot of the page.
	 */
	public static Fragment getInstance(int type, String tip, int top, String sch, int spn,
									   String rzr, String color, int nrzr, String size,
									   String sort, String rate, ImgObj sid) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putString("tip", tip);
		bundle.putInt("top", top);
		bundle.putString("sch", sch);
		bundle.putInt("spn", spn);
		bundle.putString("rzr", rzr);
		bundle.putString("color", color);
		bundle.putInt("nrzr", nrzr);
		bundle.putString("size", size);
		bundle.putString("sort", sort);
		bundle.putString("rate", rate);
		bundle.putParcelable("sid", sid);
		Fragment fragment = new ImageGridFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Omits nrzr, so onCreate's getInt("nrzr") falls back to Bundle's default of 0.
	 */
	public static Fragment getInstance(int type, String tip, int top, String sch, int spn,
									   String rzr, String color, String size,
									   String sort, String rate) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putString("tip", tip);
		bundle.putInt("top", top);
		bundle.putString("sch", sch);
		bundle.putInt("spn", spn);
		bundle.putString("rzr", rzr);
		bundle.putString("color", color);
		bundle.putString("size", size);
		bundle.putString("sort", sort);
		bundle.putString("rate", rate);
		Fragment fragment = new ImageGridFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// If the host does not implement IImagePreviewListener, the cast fails, the listener
			// stays null, and null is what setupAdapter passes to the adapter.
			mImagePreviewListener = (IImagePreviewListener) context;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			type = getArguments().getInt("type");
			tip = getArguments().getString("tip");
			top = getArguments().getInt("top", 0);
			sch = getArguments().getString("sch");
			spn = getArguments().getInt("spn", 0);
			rzr = getArguments().getString("rzr");
			color = getArguments().getString("color");
			nrzr = getArguments().getInt("nrzr");
			size = getArguments().getString("size");
			sort = getArguments().getString("sort");
			rate = getArguments().getString("rate");
			sid = getArguments().getParcelable("sid");
			isRandStart = getArguments().getBoolean("is_rand_start", false);
			if (top == 3) {
				isRandStart = true;
			}
		}
		// Looks up the preselected image's like state by its sid so the pinned item matches stored
		// likes.
		if (sid != null) {
			sid.setIs_liked(LikeHelper.isLiked(sid.getSid()));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_rand_start", isRandStart);
	}

	@Override
	protected void setupAdapter() {
		if (getActivity() == null)
			return;
		// The request is built from the field values at this moment; spn here is still the
		// argument value unless a load has already run.
		final ReqImages req = new ReqImages(tip, top, sch, spn, rzr, color, nrzr);
		Point size = DisplayUtils.getRealDisplaySize(getActivity());
		// Uses the smaller screen side, so the quality is the same in both orientations; for
		// example, 1080x1920 gives 1080.
		int scr_size = Math.min(size.x, size.y);
		// updateImageQuality is called for its side effect; the adapter reads the result from
		// FonApplication.imageQuality on the next line.
		QualityImage.updateImageQuality(scr_size);
		mAdapter = new WeakImagesAdapter(getActivity(), this, req, type, FonApplication.imageQuality,
				mImagePreviewListener, this);
		// Remembers the last tapped row so onResume can redraw it after returning from the
		// preview.
		mAdapter.setIItemListener(new WeakImagesAdapter.IItemListener() {
			@Override
			public void onItemSelected(int position) {
				mLastPosition = position;
			}
		});
		mRecyclerView.setAdapter(mAdapter);
		// Both overrides only call super, so scrolling adds no behaviour here.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
	}


	@Override
	public void loadNext(final int pos) {
		// For top 3, further pages load only while MainActivity.mPos is 3.
		if (top == 3) {
			if (MainActivity.mPos != 3) {
				return;
			}
		}
		// Converts the page index to an offset; page 2 gives 200.
		spn = pos * 100;
		Map<String, String> params = RequestHelper.getSearchData(tip, top, sch, spn, rzr, color, nrzr, size, sort, rate);
		HttpHelper.getInstance().getHttpService().getImages(params, new Callback<ImagesRes>() {
			@Override
			public void success(ImagesRes imagesRes, Response response) {
				// A response counts as usable only when it exists, getMass is empty and the id
				// array is non-null.
				boolean isSuccess = imagesRes != null &&
						TextUtils.isEmpty(imagesRes.getMass()) &&
						imagesRes.getId() != null;
				// The warning box is hidden first and reappears only through updateUI, which is
				// called solely when a warning exists and the device is not in landscape.
				mWarningBox.setVisibility(View.GONE);
				if (imagesRes != null) {
					// The warning is stored on MainActivity even when it is not shown, for example
					// in landscape.
					MainActivity.mWarning = imagesRes.getWarning();
					if (imagesRes.getWarning() == null) {
						mWarningBox.setVisibility(View.GONE);
					} else if (isAdded() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						imagesRes.getWarning().updateUI(getActivity(), mWarningBox);
					}
				}
				if (isSuccess) {
					// The offset of this request, not the field spn, which a later request may have moved.
					int keyStart = pos * 100;
					int offset = 0;
					final HashMap<Integer, ImgObj> imgObjs = new HashMap<>();

					final ImgObj[] ids = imagesRes.getId();
					// Keys are consecutive from keyStart; three items at keyStart 300 get keys
					// 300, 301 and 302.
					for (ImgObj item : ids) {
						imgObjs.put(keyStart + offset, item);
						offset++;
					}
					final int state = mRecyclerView.getScrollState();
					mAdapter.putData(imgObjs, keyStart, state);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// The retry goes through mHandler, whose handler calls loadData for this pos, not
				// loadNext.
				sendLoadWithDelayed(pos);
			}
		});
	}

	@Override
	protected void trackUp() {
		LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		final int first = layoutManager.findFirstVisibleItemPosition();

		// Integer division gives the page; with a page size of 100, a first visible position of
		// 250 gives page 2.
		final int page = first / WeakImagesAdapter.size;
		if (top == 3) {
			if (MainActivity.mPos == 3) {
				loadData(page);
			}
		} else {
			loadData(page);
		}
	}

	@Override
	public void loadData(final int pos) {
		// The scrollbar stays hidden while loading and is shown again only after a usable response
		// when needShowBar is set.
		mMaterialScrollBar.setVisibility(View.GONE);
		mMaterialScrollBar.setScrollBarHidden(true);
		// The loading indicator is shown only for the first page; later pages load silently.
		if (pos == 0) {
			mLoadedBox.load();
		}
		spn = pos * 100;
		Map<String, String> params = RequestHelper.getSearchData(tip, top, sch, spn, rzr, color, nrzr, size, sort, rate);
		HttpHelper.getInstance().getHttpService().getImages(params, new Callback<ImagesRes>() {
			@Override
			public void success(ImagesRes imagesRes, Response response) {

				// A non-empty getApp value replaces Constants.PACKAGE for the whole app. The try
				// block also covers a null imagesRes, which would throw here.
				try {
					if (imagesRes.getApp() != null) {
						if (!TextUtils.isEmpty(imagesRes.getApp())) {
							Constants.PACKAGE = imagesRes.getApp();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				boolean isSuccess = imagesRes != null &&
						TextUtils.isEmpty(imagesRes.getMass()) &&
						imagesRes.getId() != null;
				if (!isSuccess) {
					if (!needShowBar) {
						mMaterialScrollBar.setVisibility(View.GONE);
					}
				}
				mWarningBox.setVisibility(View.GONE);
				if (imagesRes != null) {
					MainActivity.mWarning = imagesRes.getWarning();
					if (imagesRes.getWarning() == null) {
						mWarningBox.setVisibility(View.GONE);
					} else if (isAdded() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						imagesRes.getWarning().updateUI(getActivity(), mWarningBox);
					}
				}

				if (isSuccess) {
					// The total count reported by the server is passed to initData and shown in
					// the toast.
					final int max = imagesRes.getMax();
					if (pos == 0) {
						// The "found" toast appears only on the first page and only for tip "sch"
						// or "color".
						if (tip.equalsIgnoreCase("sch") || tip.equalsIgnoreCase("color")) {
							if (isAdded()) {
								CustomToast.makeText(getContext(),
										String.format(getString(R.string.found_n_wallpapers), max),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					int keyStart = pos * 100;
					int offset = 0;
					final HashMap<Integer, ImgObj> imgObjs = new HashMap<>();

					// the preselected image always takes the first slot of the page
					if (sid != null) {
						// A preselected sid is always stored at the first key of the page
						// (keyStart), ahead of the search results; offset starts at 1 so the results
						// shift down one slot. Example: spn 200 puts sid at 200 and the first
						// result at 201.
						imgObjs.put(keyStart, sid);
						offset = offset + 1;
					}

					final ImgObj[] ids = imagesRes.getId();
					boolean containFromSearch = false;
					for (ImgObj item : ids) {
						// The first result matching the preselected sid overwrites slot keyStart
						// instead of taking a new key, and offset does not advance, so the image
						// is not duplicated. Example at keyStart 200 with results A, sid, B: sid
						// goes to 200, A to 201, the match to 200, and B to 202.
						if (sid != null && !containFromSearch && sid.getSid().equals(item.getSid())) {
							imgObjs.put(keyStart, item);
							containFromSearch = true;
							continue;
						}
						imgObjs.put(keyStart + offset, item);
						offset++;
					}
					layoutManager.setSmoothScrollbarEnabled(true);
					final int first = layoutManager.findFirstVisibleItemPosition();
					final int state = mRecyclerView.getScrollState();
					// Passes the current first visible position and scroll state along with the
					// page data.
					mAdapter.initData(imgObjs, keyStart, max, first, state);

					if (sid != null) {
						// Clicking position 0 with a null view opens the pinned image. Because the
						// flag is static, this happens once per process.
						if (isBestWallpaper) {
							mAdapter.onItemClick(0, null);
							isBestWallpaper = false;
						}
					}
					// The page leaves mPending only after a usable response; failures leave it
					// pending.
					mPending.remove(pos);
					if (needShowBar) {
						mMaterialScrollBar.setVisibility(View.VISIBLE);
						mMaterialScrollBar.setScrollBarHidden(false);
					}
				}
				if (!isSuccess) {
					if (getActivity() != null) {
						// Unusable responses are retried for every tip except "sch" and "color".
						if (!tip.equalsIgnoreCase("sch") && !tip.equalsIgnoreCase("color")) {
							sendLoadWithDelayed(pos);
						}
					}
				}

				// With no items on page 0, the empty box is shown even after a failure. The error
				// branch below is therefore reached only for pos other than 0 with an empty
				// adapter.
				if (pos == 0 && mAdapter.getItemCount() == 0) {

					if (tip.equalsIgnoreCase("sch") || tip.equalsIgnoreCase("color")) {
						TextView mEmptyTextView = mLoadedBox.getEmptyBox().findViewById(R.id.empty);
						mEmptyTextView.setText(R.string.not_found);

					} else {
						TextView mEmptyTextView = mLoadedBox.getEmptyBox().findViewById(R.id.empty);
						mEmptyTextView.setText(R.string.txt_empty);
					}

					mLoadedBox.empty();
				} else if (mAdapter.getItemCount() > 0) {
					mLoadedBox.result();
					if (mMaterialScrollBar != null) {
						if (needShowBar) {
							mMaterialScrollBar.setScrollBarHidden(false);
						}
					}
				} else if (!isSuccess) {
					if (mAdapter.getItemCount() == 0 && isAdded()) {
						if (!NetworkUtils.isInternetConnection(getContext())) {
							mLoadedBox.error(getString(R.string.no_connection));
						} else {
							mLoadedBox.error(getString(R.string.no_connection));
						}
						// sendLoadWithDelayed removes any queued message first, so this call and
						// the one above leave a single retry.
						sendLoadWithDelayed(pos);
					}
				}

				if (getActivity()!=null) {
					// For tip "color", the action bar title comes from the response name, or a
					// single space when the name is absent.
					if (tip.equalsIgnoreCase("color")) {
						if (imagesRes != null && !TextUtils.isEmpty(imagesRes.getName())) {
							((MainActivity) getActivity()).setActionBarTitle(imagesRes.getName());
						} else {
							((MainActivity) getActivity()).setActionBarTitle(" ");
						}
					}
				}
				// Runs on every success path, whatever the outcome.
				refreshDone();
			}

			@Override
			public void failure(RetrofitError error) {
				// Once the fragment has no context, the failure is dropped and no retry is
				// scheduled.
				if (getContext() == null) {
					return;
				}
				if (!NetworkUtils
						.isInternetConnection(getContext())) {
					mLoadedBox
							.error(getString(R.string.no_connection));
				} else {
					mLoadedBox
							.error(getString(R.string.no_connection));
				}
				sendLoadWithDelayed(pos);
				refreshDone();
			}
		});
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// PicassoHelper's shutdown is called before page 0 is requested again.
		PicassoHelper.getInstance().shutdown();
		loadData(0);
	}

	@Override
	public void deleteImage() {

	}

	@Override
	public void openRateDialog(ImgObj imgObj) {
		try {
			RateDialogFragment rateDialogFragment;
			// A positive vote opens the dialog in edit mode; otherwise it opens in new-vote mode.
			if (imgObj.getVote() > 0) {
				rateDialogFragment = RateDialogFragment.getInstance(imgObj, RateDialogFragment.TYPE_EDIT);
			} else {
				rateDialogFragment = RateDialogFragment.getInstance(imgObj, RateDialogFragment.TYPE_NEW);
			}
			rateDialogFragment.setRateListener(this);
			rateDialogFragment.show(getActivity()
					.getSupportFragmentManager(), "dialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void rated(ImgObj item) {
		// Redraws every row so the new vote shows wherever the image appears.
		mAdapter.notifyDataSetChanged();
	}


	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment. Only
	 * message code 1 is used, and its arg1 carries the page to reload.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Skips the reload if the fragment was detached during the delay.
			if (isAdded()) {
				loadData(msg.arg1);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registration happens in onResume but unregistration in onDestroyView, so events still
		// arrive while the fragment is paused. The check prevents registering twice on repeated
		// resumes.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		if (mLastPosition != -1) {
			mAdapter.notifyItemChanged(mLastPosition);
			mLastPosition = -1;
		}
	}

	// retries loading the page after 5 seconds, replacing any pending retry
	private void sendLoadWithDelayed(int pos) {
		mHandler.removeMessages(1);
		Message message = mHandler.obtainMessage(1);
		message.arg1 = pos;
		mHandler.sendMessageDelayed(message, 5000L);
	}

	/**
	 * Returns 0 before setupAdapter has created the adapter.
	 */
	public int getCount() {
		return mAdapter != null ? mAdapter.getItemCount() : 0;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(TabChangedMessageEvent event) {
		// Reacts only to the tab whose index equals top. Whatever item the index maps to, each
		// branch loads page 0 only when the adapter is empty; indexes outside 0–3 leave item at -1
		// and do nothing.
		if (event.tabSelected == top) {
			int item = -1;
			if (event.tabSelected == 0) {
				item = 0;
			} else if (event.tabSelected == 1) {
				item = 2;
			} else if (event.tabSelected == 2) {
				item = 1;
			} else if (event.tabSelected == 3) {
				item = 3;
			}
			if (item == 0) {
				if (mAdapter.getItemCount() == 0) {
					loadData(0);
				}
			} else if (item == 2) {
				if (mAdapter.getItemCount() == 0) {
					loadData(0);
				}
			} else if (item == 1) {
				if (mAdapter.getItemCount() == 0) {
					loadData(0);
				}
			} else if (item == 3) {
				if (mAdapter.getItemCount() == 0) {
					loadData(0);
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UpdateRandEvent event) {
		// A random-update event triggers the same full reload as pull-to-refresh.
		onRefresh();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(SimplifiedEvent event) {
		// Redraws all rows without reloading any data.
		mAdapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ClearData event) {
		// Empties the adapter before refreshing, so page 0 is rebuilt from nothing.
		mAdapter.clear();
		onRefresh();
	}
}
