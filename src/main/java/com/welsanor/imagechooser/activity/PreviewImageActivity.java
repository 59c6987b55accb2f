package com.welsanor.imagechooser.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.welsanor.imagechooser.customviews.GridViewCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import android.support.v4.app.FragmentManager;
import unnamed.ThumbnailLoader;
import unnamed.ImagePathIndex;
import unnamed.ImagePreviewFragment;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.ResourceIds;
import unnamed.SelectedImagesAdapter;

/**
 * This activity is called from the Image chooser activity. It will provide
 * the preview for every single image and allows the user to rotate or crop
 * the images.
 * 
 */
public class PreviewImageActivity extends ActionBarActivity {
	private ArrayList<String> images;
	
	private ViewPager viewPager;
	private ImagePagerAdapter pagerAdapter;
	
	private GridViewCompat selectedGrid;
	private SelectedImagesAdapter thumbnailAdapter;
	private ThumbnailLoader imageLoader;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.Layout.activity_image_preview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle("Send to " + getIntent().getExtras().getString("receiver"));
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(ResourceIds.Drawable.im_global_header));
		
		imageLoader = new ThumbnailLoader(this);
		// The "images" extra must be present and non-null.
		images = getIntent().getExtras().getStringArrayList("images");
		viewPager = (ViewPager) findViewById(ResourceIds.Id.vpPreview);
		
		// Set the number of offscreen pages to be loaded
		// This is to ensure that images won't be reloaded
		// on page changed from imageviewpager. 
		// It increase smoothness of swiping images.
		viewPager.setOffscreenPageLimit(10);
		
		pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), images);
		viewPager.setAdapter(pagerAdapter);
		
		selectedGrid = (GridViewCompat) findViewById(ResourceIds.Id.gvSelectedImages);
		// The list is cloned so the "add" tile appears only in the grid and never becomes a pager
		// page; images stays the pager's list.
		ArrayList<String> list = (ArrayList<String>) images.clone(); 
		// The "add" tile is shown only for fewer than 10 images and sits at position
		// images.size(). With 3 images, it is position 3.
		if(images.size() < 10)
			list.add("add");
			
		int orientation = getResources().getConfiguration().orientation;
		// Landscape uses 10 columns, which fits up to 9 images plus the tile, or 10 images, on one
		// row.
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Show 5 columns in portrait orientation
			selectedGrid.setNumColumns(5);
			// With exactly 5 images, 6 columns fit the 5 thumbnails plus the "add" tile on one
			// row.
			if(images.size() == 5)
				selectedGrid.setNumColumns(6);
		} else
			selectedGrid.setNumColumns(10);
		
		thumbnailAdapter = new SelectedImagesAdapter(this, 
			ResourceIds.Layout.list_file_info, imageLoader, list);
		selectedGrid.setAdapter(thumbnailAdapter);
		selectedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The "add" tile returns with hideContextualActionBar false, so the chooser keeps
				// its selection mode for adding more images.
				if(position == images.size()) {
					Intent i = new Intent();
					i.putExtra("hideContextualActionBar", false);
					setResult(RESULT_CANCELED, i);
					finish();
				} else
					selectPage(position);
				
			}
		});
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {}
			
			@Override
			public void onPageSelected(int page) {
				selectPage(page);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	// Selects a page and displays the selected image on the view pager.
	private void selectPage(int page) {				
		// Every highlight is cleared before the new page is marked, so at most one thumbnail is
		// selected.
		thumbnailAdapter.clearSelection();
		thumbnailAdapter.notifyDataSetChanged();
		
		// Display selected image on the view pager
		viewPager.setCurrentItem(page);
		
		// Position is selected
		FrameLayout selector = (FrameLayout) selectedGrid.getAdapter().getView(
				page, null, null).findViewById(ResourceIds.Id.flSelector);
		// The selection is recorded in the adapter as well as on the view, so it survives the
		// adapter redrawing the cell.
		thumbnailAdapter.setSelected(page, true);
		selector.setBackgroundResource(ResourceIds.Drawable.image_background_pressed);
	}
	
	// Upon rotating the image, refresh image cache, selected file. 
	public void refreshThumbnail(String path) {
		// The cache entry is dropped under the resolved file path so displayImage reloads the
		// rotated file.
		imageLoader.removeFromCache(ImagePathIndex.getInstance().getImageFile(path).getPath());
		int index = images.indexOf(path);
		ImageView thumbnail = (ImageView) selectedGrid.getChildAt(index)
				.findViewById(ResourceIds.Id.ivThumbnail);
		imageLoader.displayImage(ImagePathIndex.getInstance().getImageFile(path).getPath(), 
			thumbnail, 150);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(ResourceIds.Menu.menu_preview, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean superSelected = false;
		
		if(id == android.R.id.home) {
			// Process back button press
			// Return to previous activity and back to contextual action bar
			// Clear selection of the images
			onBackPressed();
			superSelected = true;
		}
		else if(id == ResourceIds.Id.rotate)
			// Rotate image
			pagerAdapter.getFragment(viewPager.getCurrentItem()).rotateImage();
		else if(id == ResourceIds.Id.crop) {
			// Crop image
			String currentImage = images.get(viewPager.getCurrentItem());
			File currentImageFile = ImagePathIndex.getInstance().getImageFile(currentImage);
			Uri uri = Uri.fromFile(currentImageFile);
			
			startCrop(uri);
		}
		
		// Only home is reported as handled here. Rotate and crop still fall through to super.
		return superSelected ? superSelected : super.onOptionsItemSelected(item);
	}
	
	public void onSendClicked(View v) {
		Intent i = new Intent();
		ArrayList<String> finalPaths = new ArrayList<String>();
		
		for(String path : images) {
			File file = ImagePathIndex.getInstance().getImageFile(path);
			// Each path is resolved through ImagePathIndex, so the result may differ from the
			// paths received.
			finalPaths.add(file.getPath());
		}
		
		i.putExtra("images", finalPaths);
		// A goBackToApp value of false makes the chooser return these paths with RESULT_OK.
		i.putExtra("goBackToApp", false);
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Method for cancelling image preview. This will tell the image
	 * chooser activity to go back to the application.
	 * @param v
	 */
	public void onCancelClicked(View v) {
		Intent i = new Intent();
		// A goBackToApp value of true makes the chooser clear its selection and finish with
		// RESULT_CANCELED.
		i.putExtra("goBackToApp", true);
		setResult(RESULT_OK, i);
		finish();
	}
	
	private void startCrop(Uri imageUri) {
		try {
			// This asks for a 1:1 crop scaled to 200x200 with the data returned in the result
			// intent. A device without a crop activity only shows a toast.
			Intent intent = new Intent( "com.android.camera.action.CROP" );
			intent.setDataAndType( imageUri, "image/*" );
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra( "return-data", true);

			// The result is applied to whichever page is current when the crop returns.
			startActivityForResult(intent, 0);
		} catch(ActivityNotFoundException e) {
			Toast.makeText(this, "Whoops - your device doesn't support the crop action!", 
				Toast.LENGTH_LONG).show();
		}
	}
	
	// Call the method responsible for handling processing cropped result.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 0 && resultCode == RESULT_OK) {
			ImagePreviewFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
			fragment.onCropResult(data);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader cache is emptied whenever this activity is destroyed, including on
		// recreation.
		imageLoader.clearCache();
	}
	
	// This function will handle the return press and return to the previous activity.
	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		// A back press tells the chooser to leave its contextual action bar.
		i.putExtra("hideContextualActionBar", true);
		setResult(RESULT_CANCELED, i);
		finish();
	}
	
	/**
	 * This class handles the loading images of the previewing images.
	 * It does not contain the functionality of rotating, cropping images.
	 *
	 */
	class ImagePagerAdapter extends FragmentPagerAdapter {
		private ArrayList<String> paths;
		private Map<Integer, ImagePreviewFragment> fragments;
		
		public ImagePagerAdapter(FragmentManager fm, ArrayList<String> paths) {
			super(fm);
			this.paths = paths;
			fragments = new HashMap<Integer, ImagePreviewFragment>();
		}

		@Override
		public Fragment getItem(int page) {
			// Get image path and display this map to the image view
			ImagePreviewFragment f = ImagePreviewFragment.newInstance(paths.get(page));
			// The map holds every page the pager shows, whether made here or restored by the
			// fragment manager after a recreation (see instantiateItem). Pages never shown yield
			// null from getFragment.
			fragments.put(page, f);
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int page) {
			ImagePreviewFragment f = (ImagePreviewFragment) super.instantiateItem(container, page);
			fragments.put(page, f);
			return f;
		}

		@Override
		public int getCount() {
			return paths.size();
		}
		
		public ImagePreviewFragment getFragment(int currentPage) {
			return fragments.get(currentPage);
		}
	}
}
