package com.welsanor.imagechooser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import unnamed.AlbumsFragment;
import unnamed.FileStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import unnamed.ImagePathIndex;
import unnamed.ImagesFragment;
import unnamed.ResourceIds;

/**
 * The entry point of the library. This activity displays an interface which
 * allows the user to choose multiple images stored on the device. The user
 * can browse the folders that contain images to choose the appropriate image.
 * After selecting one or many images, the user is redirected to a preview
 * activity to preview the selected images.
 * 
 * The name of the receiver is passed in the extra "receiver". Start this
 * activity with startActivityForResult.
 * 
 * The result code will be RESULT_OK if the images are selected or RESULT_CANCELED 
 * if the user cancels the selection. The selected image paths are returned as an
 * ArrayList inside the bundle with key "images". 
 * 
 */
public class ImageChooserActivity extends ActionBarActivity implements FragmentManager.OnBackStackChangedListener,
		AlbumsFragment.OnFileChooseListener, ImagesFragment.OnImagesChooseListener {
	// The external storage root path.
	public static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

	
	/**
	 * This value is replaced in onCreate by the "receiver" extra, so the activity must be started
	 * with extras.
	 */
	private String receiverName = "Alex"; // The receiver name for the choose image activity.
	private String currentPath; // The current path of the image chooser
	private FragmentManager fragmentManager;
	private ImagesFragment fragmentListener; // The current listener of the fragment 
											// showing images


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up the action bar
		getSupportActionBar().setIcon(ResourceIds.Drawable.ic_filechooser_launcher);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(ResourceIds.Drawable.im_global_header));
		
		// Add listener for back stack changes
		fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(this);		
		
		// Get receiver name
		receiverName = getIntent().getExtras().getString("receiver");
		
		// On recreation the fragment manager restores its fragments itself. Adding the folder
		// fragment again would stack a duplicate.
		if(savedInstanceState == null) {
			// show main folder fragment
			currentPath = externalRoot;
			showFolderFragment(currentPath);
			getSupportActionBar().setTitle("Images");
		} else {
			// reload folder fragment
			currentPath = savedInstanceState.getString("dirPath");
			// The title is the last path segment. For example, "/storage/emulated/0/DCIM/Camera"
			// gives "Camera".
			getSupportActionBar().setTitle(externalRoot.equals(currentPath) ? "Images" : 
				currentPath.split("/")[currentPath.split("/").length - 1]);
			getSupportActionBar().setSubtitle(!externalRoot.equals(currentPath) ? "Tap and hold to select multiple" : "");
		}
	}
	
	/**
	 * Handle back press, instead of simply finish these activity.
	 * If there are fragment remained in fragment back stack, pop them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home pops one folder level while the back stack is non-empty. Only at the root does it
		// clear the selected images and cancel.
		boolean handled = true;
		switch(item.getItemId()) {
		case android.R.id.home:
			// Handle back press
			boolean canGoBack = fragmentManager.getBackStackEntryCount() > 0;
			if(canGoBack) {
				fragmentManager.popBackStack();
				break;
			}
			
			ImagePathIndex.getInstance().clear();
			setResult(RESULT_CANCELED);
			finish();
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The path is restored in onCreate to rebuild the title and subtitle.
		outState.putString("dirPath", currentPath);
	}
	
	/**
	 * Set the image fragment that shows the image listing
	 * @param fragment
	 */
	public void setFragmentListener(ImagesFragment fragment) {
		this.fragmentListener = fragment;
	}
	
	/**
	 * This method displays the main fragment in the activity.
	 */
	private void showFolderFragment(String path) {
		// Initialize fragment and pass the root to it.
		AlbumsFragment fragment = AlbumsFragment.newInstance(path);		
		// The root fragment is added without a back stack entry. It is never popped, so an empty
		// back stack means the root is showing.
		fragmentManager.beginTransaction()
			.add(android.R.id.content, fragment)
			.commit();
	}
	
	/**
	 * Display images inside a fragment
	 * @param dir The folder to display images.
	 */
	private void showFileFragment(File dir) {
		// The folder path doubles as the back stack entry name. onBackStackChanged reads it back
		// as the current path.
		currentPath = dir.getPath();
		ImagesFragment fragment = ImagesFragment.newInstance(currentPath);
		
		// Replace plus addToBackStack lets popping return to the albums fragment.
		fragmentManager.beginTransaction()
			.replace(android.R.id.content, fragment)
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.addToBackStack(currentPath)
			.commit();
	}
	
	/**
	 * This method calls the preview image activity to show the preview.
	 * @param paths The selected image paths to be previewed.
	 */
	private void openPreview(ArrayList<String> paths) {
		Intent intent = new Intent(this, PreviewImageActivity.class);
		intent.putExtra("images", paths);
		intent.putExtra("receiver", receiverName);
		// Request code 0 is the one onActivityResult matches.
		startActivityForResult(intent, 0);
	}
	
	/**
	 * When a folder is chosen, the chosen folder will be displayed 
	 * and is a {@code Fragment} will be added to the {@code Activity}.
	 */
	@Override
	public void onFileChosen(File folder) {		
		showFileFragment(folder);
	}
	
	/**
	 * When the images are selected, this method will be called. 
	 * It will pass the images to the preview activity for previewing
	 * the images.
	 * @param paths The list of chosen image paths
	 */
	@Override
	public void onImagesSelected(ArrayList<String> paths) {
		openPreview(paths);
	}
	
	/**
	 * This method is called when a single file is opened. The <code>paths</code> 
	 * will be passed to preview activity as a parameter with the position that the 
	 * user has touched.
	 * @param paths This is the list of paths of images to be previewed.
	 * @param view The current view to be animated after the preview activity starts.
	 * @param position The position of the selected image in paths.
	 */
	@Override
	public void onImageOpened(ArrayList<String> paths, final View view,	final int position) {
		// The preview starts first. Selection starts 200 ms later on fragmentListener, which must
		// already have been set by setFragmentListener.
		openPreview(paths);
		
		// Start the selection on the touched image
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				fragmentListener.startSelection(view, position);
			}
		}, 200);
	}
	
	/**
	 * This method is the callback method for the preview activity. After closing the
	 * preview activity, this method will be called with arguments described by {@code requestCode}
	 * and {@code resultCode}, and {@code data}. 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 0:
			if(resultCode == RESULT_OK) {
				// Check if the user want to go back to application or do some work on the images.
				boolean finish = data.getExtras().getBoolean("goBackToApp");
				if(finish) {
					ImagePathIndex.getInstance().clear();
					setResult(RESULT_CANCELED);
					finish();
					break;
				}
			
				// Selected images are confirmed.
				// Set result to the main activity.
				ImagePathIndex.getInstance().save();
				// These are the paths the preview resolved through ImagePathIndex, not necessarily
				// the paths it was given.
				ArrayList<String> paths = data.getExtras().getStringArrayList("images");
				Intent i = new Intent();
				i.putExtra("images", paths);
				setResult(RESULT_OK, i);
				finish();
				break;
			} else if(resultCode == RESULT_CANCELED) {
				// User has left the preview
				// Hide the contextual action bar if requested
				boolean hideCABar = data.getExtras().getBoolean("hideContextualActionBar");
				if(hideCABar && fragmentListener != null)
					fragmentListener.stopSelection();
				break;
			}
		}
	}
	
	@Override
	public void onBackStackChanged() {
		// The top entry name is the folder path passed to addToBackStack. An empty stack means the
		// external storage root.
		int entryCount = fragmentManager.getBackStackEntryCount();
		if(entryCount > 0) {
			// Update current folder in backed stack
			currentPath = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
		} else
			currentPath = externalRoot;

		// Change action bar title
		getSupportActionBar().setTitle(currentPath == externalRoot ? "Images" : 
			currentPath.split("/")[currentPath.split("/").length - 1]);
		
		// Show subtitle
		getSupportActionBar().setSubtitle(currentPath != externalRoot ? "Tap and hold to select multiple" : "");
	}

	
	@Override
	protected void onDestroy() {
		// onDestroy also runs when the activity is recreated, so the file store is closed then
		// too.
		super.onDestroy();
		
		// Close the file store
		FileStore.getInstance().close();
	}
}
