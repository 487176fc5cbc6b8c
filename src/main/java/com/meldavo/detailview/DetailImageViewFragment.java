/*
 * Shows one image full screen, with a progress view until the bitmap is ready. newInstance stores
 * only the link and the title as arguments. onCreateView asks LoadImageManager for the bitmap: a
 * cached one is shown at once, otherwise the manager later posts a message to the main-thread
 * handler. That handler hides the progress view and shows the bitmap on success. onDestroyView
 * clears the image view so that messages arriving later are ignored.
 */
package com.meldavo.detailview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.main.BaseFragment;
import com.meldavo.service.LoadImageManager;

/**
 * Full-screen image of a link, loaded through LoadImageManager (cached after the first load).
 */
public class DetailImageViewFragment extends BaseFragment {

	/**
	 * Set in onCreateView and cleared in onDestroyView; the handler checks it for null to know
	 * whether the view still exists.
	 */
	private ImageView imageView;
	private View progress;

	/**
	 * Shows imageLink under the title; the other arguments (the item the image belongs to) are not
	 * needed for that.
	 */
	public static DetailImageViewFragment newInstance(FragmentActivity activity, String imageLink,
			DatabaseEntityAliases entity, String uuid, boolean flag, String title) {
		DetailImageViewFragment fragment = new DetailImageViewFragment();
		Bundle arguments = new Bundle();
		arguments.putString("imageLink", imageLink);
		arguments.putString("title", title);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Runs on the main looper because it touches views. It hides the progress view for any
	 * message, and sets the bitmap only when what equals LOADING_IMAGE_SUCCESS, so a failed load
	 * leaves an empty image without a spinner.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (imageView != null) {
				progress.setVisibility(View.GONE);
				if (message.what == LoadImageManager.LOADING_IMAGE_SUCCESS) {
					imageView.setImageBitmap((Bitmap) message.obj);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.detail_image_fragment, container, false);
		imageView = (ImageView) rootView.findViewById(R.id.detailImage);
		progress = rootView.findViewById(R.id.detailImageProgress);
		// A cached image comes back at once; otherwise it arrives through the handler.
		Bitmap image = LoadImageManager.loadImage(getActivity(), getArguments().getString("imageLink"),
				handler, 0, true);
		if (image != null) {
			imageView.setImageBitmap(image);
			progress.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		// The title comes from the arguments and is set only when the base fragment allows title
		// updates.
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle(getArguments().getString("title"));
		}
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Cleared before the view goes so a load that finishes afterwards hits the null check in
		// the handler instead of updating a detached view.
		imageView = null;
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}
}
