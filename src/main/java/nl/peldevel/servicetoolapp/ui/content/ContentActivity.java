package nl.peldevel.servicetoolapp.ui.content;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.content.ContentManager;
import nl.peldevel.servicetoolapp.business.content.ContentSyncListener;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LanguageUpdatedListener;
import nl.peldevel.servicetoolapp.util.permissions.PermissionUtil;
import nl.peldevel.servicetoolapp.util.storage.data.ConfigItem;
import nl.peldevel.servicetoolapp.util.storage.data.Package;
import nl.peldevel.servicetoolapp_android.R;

import timber.log.Timber;

/*--Class definition-----------------------------------------------------------*/

/**
 * The ContentActivity shows the available packages and lets the user:<br>
 * 	1) Select packages to be downloaded and installed,<br>
 *  2) Deselect installed packages,<br>
 *  while showing how much storage space the selection takes.
 * 
 */
public class ContentActivity extends AppCompatActivity implements ContentSyncListener, SelectedPackagesUpdatedListener, LanguageUpdatedListener {
	/*--Constants--------------------------------------------------------------*/
	private static final int REQUEST_CODE_WRITE_PERMISSION = 123;

	/*--Members----------------------------------------------------------------*/
	private ProgressBar m_activityIndicator;
	private TextView m_descriptionTextView;
	private TextView m_noConnectionTextView;
	private RelativeLayout m_colorBar;
	private ListView m_packagesList;
	private PackageListAdapter m_adapter;
	private ProgressDialog m_progressBar;
	private TextView m_takenSpaceText;
	private TextView m_freeSpaceText;
	private RelativeLayout m_totalSpaceView, m_takenSpaceView;
	private ContentManager m_contentManager;
	private ContextWrapper m_contextWrapper;
	private Double m_totalSpace;
	private List<Package> m_availablePackages = new CopyOnWriteArrayList<>();
	private LanguageParser m_languageParser;
	private BrandingParser m_brandingParser;
	private boolean requestStoragePermission = false;

	/*--Methods----------------------------------------------------------------*/

	/**
	 * Called when the activity is first created. This is where you should do all of your normal static set up:
	 * create views, bind data to lists, and so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 *
	 * @param savedInstanceState	if the activity is being re-initialized after previously being shut down then
	 * 								this Bundle contains the data it most recently supplied in
	 * 								onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);

		//show the back button and activate home button
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.actionbar_accept);

		//Get the parsers
		m_languageParser = MainApplication.getMainApplication().getLanguageParser();
		m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

		// Initialize the listviews by connecting java code to ui components
		m_packagesList = (ListView)findViewById(R.id.packagesList);
		m_colorBar = (RelativeLayout)findViewById(R.id.colorBar);
		m_activityIndicator = (ProgressBar)findViewById(R.id.activityIndicator);
		m_descriptionTextView = (TextView)findViewById(R.id.descriptionText);
		m_noConnectionTextView = (TextView)findViewById(R.id.noPackagesText);
		m_totalSpaceView = (RelativeLayout)findViewById(R.id.totalSpaceView);
		m_takenSpaceView = (RelativeLayout)findViewById(R.id.takenSpaceView);
		m_takenSpaceText = (TextView)findViewById(R.id.takenSpaceText);
		m_freeSpaceText = (TextView)findViewById(R.id.freeSpaceText);
		
		// Set the color of color bars to the correct color.
		m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));
		
		//Set the text on the ui components
		m_descriptionTextView.setText(m_languageParser.textForId("5018"));
		m_noConnectionTextView.setText(m_languageParser.textForId("5023"));
		
		// Setup package list adapter
		m_adapter = new PackageListAdapter(getApplicationContext(), 0, this);
		m_packagesList.setAdapter(m_adapter);
		m_contentManager = MainApplication.getMainApplication().getContentManager();
		m_contentManager.setContentSyncListener(this);
		m_contextWrapper = new ContextWrapper(getApplicationContext());

		// Initialize the action bar of the activity and notify the listener of updates.
		setTitle(m_languageParser.textForId("5013"));
		m_languageParser.setLanguageUpdatedListener(this);
	}

	/**
	 * Called before the activity is destroyed. Unregisters the listeners and dismisses a visible progress dialog.
	 */
	@Override
	protected void onDestroy() {
		// The listeners are removed before the activity goes away so later callbacks do not reach
		// a destroyed instance. A dialog still showing is dismissed so its window does not outlive
		// the activity.
		m_languageParser.removeLanguageUpdatedListener(this);
		m_contentManager.removeContentSyncListener(this);
		if(m_progressBar != null && m_progressBar.isShowing()) {
			m_progressBar.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Called after onCreate() or onRestart(). Followed by onResume() if the activity invoked by the user, or by
	 * onStop() if the activity is being stopped.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		MainApplication.getMainApplication().setActivity(this);
	}

	/**
	 * This method is called after onStart() when the activity is being re-initialized from a previously saved
	 * state, given here in savedInstanceState. Most implementations will simply use onCreate(Bundle) to restore
	 * their state, but it is sometimes convenient to do it here after all of the initialization has been done or
	 * to allow subclasses to decide whether to use your default implementation.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// "SelectedItems" holds every list item, not only the checked ones. Restoring
		// m_availablePackages makes updateContent() in onResume() only refresh the space figures
		// instead of requesting the list again.
		List<PackageListItem> selectedItems = (List<PackageListItem>)savedInstanceState.getSerializable("SelectedItems");
		m_adapter.setAvailableItems(selectedItems);
		m_availablePackages = (List<Package>) savedInstanceState.getSerializable("AvailableItems");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called to retrieve per-instance state from an activity before being killed
	 * so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle)
	 * (the Bundle populated by this method will be passed to both).
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("SelectedItems", (Serializable)m_adapter.getAvailableItems());
		outState.putSerializable("AvailableItems", (Serializable) m_availablePackages);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called after onRestoreInstanceState(Bundle), onRestart(), or onPause(), for your activity to start interacting
	 * with the user. Always followed by onPause().
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The flag stops every resume from asking again while a permission request or its
		// follow-up dialog is pending. The dialog buttons reset it so the next resume checks
		// again, for instance after returning from the settings screen.
		if (!requestStoragePermission) {
			checkWritePermission();
		}
	}

	/**
	 * Asks for permission to write to disk if the app does not have it already.
	 * If the permission is already given we move on to the function that will update the content the activity shows.
	 */
	public void checkWritePermission() {
		// A true result means the permission is still missing and a request was made; content is
		// only loaded once the permission is there.
		boolean noPermission = PermissionUtil.askForPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_WRITE_PERMISSION);
		if (noPermission) {
			requestStoragePermission = true;
		} else {
			updateContent();
		}
	}

	/**
	 * Method that updates the content of the activity.
	 * If it was already loaded we just update the taken space.
	 * Otherwise we start the process to request the packages
	 */
	public void updateContent() {
		if (m_availablePackages != null && !m_availablePackages.isEmpty()) {
			updateFreeSpace();
			updateTakenSpace();
		} else {
			requestPackagesList();
		}
	}

	/**
	 * Callback for the result from requesting permissions. This method
	 * is invoked for every call on {@link #requestPermissions(String[], int)}.
	 * <p>
	 * <strong>Note:</strong> It is possible that the permissions request interaction
	 * with the user is interrupted. In this case you will receive empty permissions
	 * and results arrays which should be treated as a cancellation.
	 * </p>
	 *
	 * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
	 * @param permissions  The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions
	 *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
	 *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
	 * @see #requestPermissions(String[], int)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == REQUEST_CODE_WRITE_PERMISSION) {
			PermissionUtil.onRequestPermissionsResult(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, grantResults, new PermissionUtil.PermissionAskListener() {
				/**
				 * Callback when permission is denied.
				 * Here we will show one dialog that lets the user know why it is important for the app to access the storage and
				 * offers them the option to still ignore it or to retry the permission request.
				 */
				@Override
				public void onPermissionPreviouslyDenied() {
					AlertDialog alertDialog = new AlertDialog.Builder(ContentActivity.this).create();
					alertDialog.setMessage(m_languageParser.textForId("11550"));
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, m_languageParser.textForId("11553"), (DialogInterface.OnClickListener) (dialog, arg1) -> {
						finish();
					});
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, m_languageParser.textForId("11554"), (DialogInterface.OnClickListener) (dialog, arg1) -> {
						// The flag is reset before the new request, which sets it again while the
						// permission is still missing.
						requestStoragePermission = false;
						checkWritePermission();
					});
					alertDialog.setCancelable(false);
					alertDialog.show();
				}

				/**
				 * Callback when permission is disabled or "never ask again" is checked.
				 * Here we will show a popup that informs the user how to go to the settings to manually enable the permission.
				 */
				@Override
				public void onPermissionDisabled() {
					AlertDialog alertDialog = new AlertDialog.Builder(ContentActivity.this).create();
					alertDialog.setMessage(m_languageParser.textForId("11552"));
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, m_languageParser.textForId("819"), (DialogInterface.OnClickListener) (dialog, arg1) -> {
						finish();
					});
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, m_languageParser.textForId("818"), (DialogInterface.OnClickListener) (dialog, arg1) -> {
						Intent intent = new Intent(
								Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + getPackageName()));
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						// The flag is reset so the permission is checked again when the user
						// returns from the app settings screen.
						requestStoragePermission = false;
					});
					alertDialog.setCancelable(false);
					alertDialog.show();
				}

				/**
				 * Callback when permission is granted.
				 * Here we will start the content request
				 */
				@Override
				public void onPermissionGranted() {
					updateContent();
				}
			});
		}
	}

	/**
	 * Start the packages request on a separate thread. Continued in newPackagesList(List<Package> packagesList)
	 */
	private void requestPackagesList() {
		// Without the permission no request is started and the activity indicator stays hidden.
		if (!PermissionUtil.isPermissionGiven(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Timber.e("WRITE_EXTERNAL_STORAGE permission is needed to execute this function!");
			return;
		}
		//Start activity indicator
		m_activityIndicator.setVisibility(View.VISIBLE);
		//Start the downloading of packages list on a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The package list is fetched off the UI thread; results come back through
				// newPackagesList() or unableToDownloadPackageList().
				m_contentManager.getPackagesList();
			}
		}).start();
	}
	
	
	/**
	 * Adds the incoming package list on cell list model and updates the ui
	 */
	@Override
	public void newPackagesList(final List<Package> packagesList) {
		// A list that arrives after the permission was withdrawn is dropped without touching the
		// UI.
		if (!PermissionUtil.isPermissionGiven(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Timber.e("WRITE_EXTERNAL_STORAGE permission is not given, so we do not show incoming packages to the user!");
			return;
		}

		// The copy is taken before sorting, so m_availablePackages keeps the incoming order while
		// only packagesList is sorted. Zero-size entries stay in the copy even though they are
		// skipped as rows below.
		m_availablePackages = new CopyOnWriteArrayList<Package>(packagesList);
		
		Collections.sort(packagesList, new Comparator<Package>() {
			@Override
			public int compare(Package lhs, Package rhs) {
				return lhs.getDeviceName().compareToIgnoreCase(rhs.getDeviceName());
			}
		});
		
		Character currentHeader = null;
		final List<PackageListItem> packageItems = new ArrayList<PackageListItem>();
		for (Package currentPack : packagesList) {
			
			// Sizes are truncated to int first, so any size below one byte is skipped too and gets
			// no row.
			if (currentPack.getSize().intValue() == 0d) {
				continue;
			}
			
			Character currentPackageHeader = currentPack.getDeviceName().toUpperCase().charAt(0);
			
			// Headers rely on the sort above: a section label is only added when a first letter
			// sorts after the last header. The first row always gets a label.
			if (currentHeader == null || currentPackageHeader.compareTo(currentHeader) > 0) {
				PackageListSectionItem currentHeaderItem = new PackageListSectionItem();
				currentHeaderItem.setLabel(currentPackageHeader.toString());
				packageItems.add(currentHeaderItem);
				currentHeader = currentPackageHeader;
			}
			
			PackageListPackageItem newItem = new PackageListPackageItem();
			newItem.setLabel(currentPack.getDeviceName());
			newItem.setSize(currentPack.getSize().intValue());
			
			// Rows are keyed by device name, so packages sharing a name merge into one row whose
			// size is the sum, e.g. two "X" packages of 100 and 200 bytes give one "X" row of 300.
			if (!packageItems.contains(newItem)) {
				newItem.setUpdated(currentPack.isUpdated());
				if (currentPack.getStatus() == ConfigItem.Status.INSTALLED) {
					newItem.setChecked(true);
				}
				packageItems.add(newItem);
			} else {
				PackageListPackageItem oldItem = (PackageListPackageItem) packageItems.get(packageItems.indexOf(newItem));
				oldItem.setSize(oldItem.getSize()+newItem.getSize());
				if (currentPack.isUpdated()) {
					oldItem.setUpdated(true);
				}
				if (currentPack.getStatus() == ConfigItem.Status.INSTALLED) {
					// A merged row is checked when any of its packages is installed, and it is
					// flagged as updated whenever its packages disagree on being installed,
					// whichever order they arrive in.
					if (!oldItem.isChecked()) {
						oldItem.setUpdated(true);
					}
					oldItem.setChecked(true);
				} else {
					if (oldItem.isChecked()) {
						oldItem.setUpdated(true);
					}
				}
				
			}
			
		}

		// The list may be delivered off the UI thread, so the views are touched only inside this
		// runnable. A fresh adapter replaces the old one rather than refilling it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				m_adapter.notifyDataSetInvalidated();
				m_adapter = new PackageListAdapter(getApplicationContext(), 0, ContentActivity.this);
				m_packagesList.setAdapter(m_adapter);
				// The items are set after the adapter is attached, and the following notify call
				// makes the list draw them.
				m_adapter.setAvailableItems(packageItems);
				m_adapter.notifyDataSetChanged();
				m_activityIndicator.setVisibility(View.INVISIBLE);
				m_noConnectionTextView.setVisibility(View.INVISIBLE);
				updateFreeSpace();
				updateTakenSpace();
			}
		});
	}

	/**
	 * Initialize the contents of the Activity's standard options menu.  You
	 * should place your menu items in to <var>menu</var>.
	 *
	 * @param menu The options menu in which you place your items.
	 * @return You must return true for the menu to be displayed;
	 * if you return false it will not be shown.
	 *
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.content, menu);
		menu.getItem(0).setTitle(m_languageParser.textForId("5019"));
		menu.getItem(1).setTitle(m_languageParser.textForId("5014"));
		menu.getItem(2).setTitle(m_languageParser.textForId("5015"));
		restoreActionBar();
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Init the actionbar for the activity.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
	}
	
	/**
	 * This method inactivates the availableItems list when the user presses back.
	 * This needs to be done for the Activity to refresh properly when we return again.
	 * Otherwise the m_availablePackages still has the old values.
	 */
	@Override
	public void onBackPressed() {
		m_availablePackages = null;
		super.onBackPressed();
	}


	/**
	 * Handles the options menu item clicks of the Activity.
	 *
	 * @return boolean Return true to consume the event
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			m_availablePackages = null;
			this.finish();
			return true;
		case R.id.action_download:
			if (!PermissionUtil.isPermissionGiven(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Timber.e("WRITE_EXTERNAL_STORAGE permission is needed to execute this function!");
			} else {
				downloadSelectedPackages();
			}
			return true;
		case R.id.action_select_all:
			//Set all list elements UI in selected state
			setItemsSelected(true);
			//Now that all items are selected we need to update the internal structures
			selectedPackagesUpdated();
			break;
		case R.id.action_select_none:
			//Set all list elements UI in unselected state
			setItemsSelected(false);
			//Now that all items aren't selected anymore we need to update the internal structures
			selectedPackagesUpdated();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * <b>Warning:</b> Since this function fiddles with the ui directly, it needs to be called on the uithread
	 * Sets all the items in the listview to either checked or unchecked depending on the bool passed to it.
	 * 
	 * @param selected	If true, push all the items in the selected state, if false unselect them all
	 */
	private void setItemsSelected(boolean selected) {
		// Only the rows on screen have child views, so the visible holders are updated here and
		// the adapter's items below are updated separately for rows scrolled out of view.
		for (int view = 0; view < m_packagesList.getChildCount(); view++) {
			if (m_packagesList.getChildAt(view).getTag() instanceof PackageListAdapter.PackageItemHolder) {
				((PackageListAdapter.PackageItemHolder)m_packagesList.getChildAt(view).getTag()).setChecked(selected);
			}
		}
		for (PackageListItem item : m_adapter.getAvailableItems()) {
			if (item instanceof PackageListPackageItem) {
				// Items are only toggled when their checked state differs from the target, which
				// leaves the adapter's checked set consistent with the rows.
				if (selected && !m_adapter.getCheckedItems().contains((PackageListPackageItem)item)) {
					((PackageListPackageItem)item).setChecked(true);
				} else if (!selected && m_adapter.getCheckedItems().contains((PackageListPackageItem)item)) {
					((PackageListPackageItem)item).setChecked(false);
				}
			}
		}
	}

	/**
	 * Collects the packages of the checked items and schedules them to be downloaded by calling the m_contentManager's downloadPackages method.
	 * When only a mobile connection is available and data needs to be downloaded, the user is asked for confirmation first.
	 */
	private void downloadSelectedPackages() {

		final List<Package> packagesToDownload = new ArrayList<Package>();
		int dataNeeded = 0;
		for (PackageListPackageItem item : m_adapter.getCheckedItems()) {
			// One checked row can match several packages with the same device name, and all of
			// them are downloaded.
			for (Package listPackage : m_availablePackages) {
				if (listPackage.getDeviceName().equals(item.getLabel())) {
					packagesToDownload.add(listPackage);
					// Only packages that are not installed yet, or are installed but updated, cost
					// mobile data; installed, unchanged ones add nothing.
					if (listPackage.getStatus() != ConfigItem.Status.INSTALLED || listPackage.isUpdated()) { 
						dataNeeded += listPackage.getSize().intValue();
					}
				}
			}
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean hasWifi = false;
		boolean hasMobile = false;
		// Below API 21 the connections are looked up per type; from 21 on every network is
		// enumerated and only connected ones count.
		if (Build.VERSION.SDK_INT < 21) {

			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			hasWifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			hasMobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();

		} else {

			Network[] networks = connectivityManager.getAllNetworks();
			for (Network network : networks) {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

				if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
					if (networkInfo.isConnected()) {
						hasWifi = true;
					}
				}
				else if (ConnectivityManager.TYPE_MOBILE == networkInfo.getType()) {
					if (networkInfo.isConnected()) {
						hasMobile = true;
					}
				}
			}
		}

		// The confirmation only appears on a mobile-only connection with data to fetch; the
		// negative button has no listener, so cancelling just closes the dialog without
		// downloading.
		if (!hasWifi && hasMobile && dataNeeded > 0) {
			new AlertDialog.Builder(ContentActivity.this).setTitle(m_languageParser.textForId("5061"))
			.setMessage(String.format("%s\n\n%s: %.2f MB", m_languageParser.textForId("5062"), m_languageParser.textForId("5063"), dataNeeded/1048576.0))
			.setPositiveButton(m_languageParser.textForId("818"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					downloadPackages(packagesToDownload);
				}
			}).setNegativeButton(m_languageParser.textForId("819"), null).show();
		} else {
			downloadPackages(packagesToDownload);
		}
	}

	/**
	 * Downloads the packages list specified / selected.
	 * 
	 * @param packagesToDownload	The list of packages to download
	 */
	private void downloadPackages(final List<Package> packagesToDownload) {
		//Start downloading the packages on a separate thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				m_contentManager.downloadPackages(packagesToDownload);
			}
		}).start();
	}


	/**
	 * Called to update the popup to the progress of removing packages.
	 * 
	 * @param progress	The new progress (0 - 100)
	 */
	@Override
	public void removeProgressUpdated(final double progress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Remove and download progress share one dialog, which is only built when none is
				// showing. While one is open, updates of the other kind reuse it with its original
				// message.
				if(m_progressBar == null || !m_progressBar.isShowing()) {
					m_progressBar = new ProgressDialog(ContentActivity.this.getWindow().getContext());
					m_progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					m_progressBar.setCancelable(true);
					m_progressBar.setCanceledOnTouchOutside(true);
					m_progressBar.setProgress(0);
					m_progressBar.setMax(100);
					m_progressBar.setMessage(m_languageParser.textForId("5020"));
					m_progressBar.show();
				}
				// Only an exact 100 closes the dialog; any other value is truncated to an int for
				// the bar.
				if (progress == 100) {
					m_progressBar.dismiss();
				} else {
					m_progressBar.setProgress((int) progress);
				}
			}
		});
	}

	/**
	 * Called to update the popup to the progress of downloading the selected packages.
	 *
	 * @param progress	The new progress of the current selected packages (0 - 100)
	 */
	@Override
	public void downloadProgressUpdated(final double progress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(m_progressBar == null || !m_progressBar.isShowing()) {
					m_progressBar = new ProgressDialog(ContentActivity.this.getWindow().getContext());
					m_progressBar.setCancelable(true);
					m_progressBar.setCanceledOnTouchOutside(true);
					m_progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					m_progressBar.setProgress(0);
					m_progressBar.setMax(100);
					m_progressBar.setMessage(String.format("%s\n\n%s", m_languageParser.textForId("5016"), m_languageParser.textForId("5064")));
					m_progressBar.show();
				}
				if (progress == 100) {
					m_progressBar.dismiss();
				} else {
					m_progressBar.setProgress((int) progress);
				}
			}
		});
	}

	/**
	 * Function to update the amount of free space left on the device after all of the selected packages have been downloaded
	 * Gets called every time the selected packages are changed.
	 */
	private void updateFreeSpace() {
		// Once m_availablePackages has been set to null on leaving, space updates are skipped.
		if (m_availablePackages == null) {
			return;
		}

		if (!PermissionUtil.isPermissionGiven(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Timber.e("WRITE_EXTERNAL_STORAGE permission is needed to execute this function!");
			return;
		}

		// Calculate the free available space on the device
		StatFs stat = new StatFs(m_contextWrapper.getExternalFilesDir("").getPath());
		stat.restat(m_contextWrapper.getExternalFilesDir("").getPath());
		// Both factors are widened to long before multiplying, since e.g. 1,000,000 blocks of 4096
		// bytes is about 4.1e9 and would overflow an int.
		long freeSpaceBytes = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		
		double requiredSize = 0d;
		double installedSize = 0d;
		
		// Checked packages that are not installed add to the required space, and installed
		// packages that were unchecked give space back. For example, selecting a new 200 MB
		// package and unchecking an installed 50 MB one gives 150 MB.
		for (Package currentPackage : m_availablePackages) {
			if (currentPackage.getStatus() == ConfigItem.Status.INSTALLED) {
				installedSize += currentPackage.getSize().intValue();
			}
			if (packageInCheckedItems(currentPackage) && currentPackage.getStatus() != ConfigItem.Status.INSTALLED) {
				requiredSize += currentPackage.getSize().intValue();
			} else if (!packageInCheckedItems(currentPackage) && currentPackage.getStatus() == ConfigItem.Status.INSTALLED) {
				requiredSize -= currentPackage.getSize().intValue();
			}
		}

		//Calculate the free space and the approximate total space
		m_totalSpace = freeSpaceBytes + installedSize;
		m_freeSpaceText.setText(String.format("%.2f MB", (freeSpaceBytes-requiredSize)/1048576.0));
	}

	/**
	 * Checks whether the selected package is already selected to download and install
	 * 
	 * @param contentPackage	Package to check
	 * @return	Whether the package is already selected or not
	 */
	private boolean packageInCheckedItems(Package contentPackage) {
		// Checked rows are matched to packages by comparing the row label with the device name.
		for (PackageListPackageItem currentItem : m_adapter.getCheckedItems()) {
			if (currentItem.getLabel().equals(contentPackage.getDeviceName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates the ui to show the currently checked packages have taken up the space.
	 */
	private void updateTakenSpace() {

		//Calculate the size of the packages that the user wants to download
		double takenSpace = 0d;
		for (PackageListPackageItem item : m_adapter.getCheckedItems()) {
			takenSpace += item.getSize();
		}
		//Put this calculated size into the ui size indicator
		m_takenSpaceText.setText(String.format("%.2f MB", takenSpace/1048576.0));

		// m_totalSpace stays null until updateFreeSpace() has run, so only the text is updated and
		// the bar is not sized.
		if (m_totalSpace == null) {
			return;
		}

		// The view has not been measured yet, so try again once it has been laid out
		if (m_totalSpaceView.getMeasuredWidth() == 0) {
			m_totalSpaceView.post(new Runnable() {
				public void run() {
					ContentActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateTakenSpace();
						}
					});
				}
			});
		}

		double percentage;
		int totalSpaceWidth = m_totalSpaceView.getMeasuredWidth();
		// A selection larger than the total fills the whole bar and switches to the overfull
		// background; an exact match uses the full background.
		if (takenSpace > m_totalSpace) {
			percentage = 1d;
			m_takenSpaceView.setBackgroundResource(R.drawable.overfull_space_background);
		} else if (takenSpace == m_totalSpace) {
			percentage = 1d;
			m_takenSpaceView.setBackgroundResource(R.drawable.full_space_background);
		} else {
			percentage = takenSpace / m_totalSpace;
			m_takenSpaceView.setBackgroundResource(R.drawable.taken_space_background);
		}

		double sizeValue = totalSpaceWidth * percentage;
		// The bar height is fixed at 30 dp, which is 90 px on a display with a density of 3.
		int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

		// A non-zero selection is drawn at least 10 px wide so it stays visible, e.g. 1% of a 500
		// px bar would be 5 px and becomes 10 px.
		if (sizeValue < 10 && sizeValue > 0) {
			sizeValue = 10;
		}

		ViewGroup.LayoutParams layoutParams = m_takenSpaceView.getLayoutParams();
		layoutParams.width = (int) sizeValue;
		layoutParams.height = heightInPixels;

		m_takenSpaceView.setLayoutParams(layoutParams);
	}


	/**
	 * Callback when a new packages has been marked for installation or removal.
	 * 
	 * @see SelectedPackagesUpdatedListener#selectedPackagesUpdated()
	 */
	@Override
	public void selectedPackagesUpdated() {
		// Free space must be computed first, because updateTakenSpace() uses the m_totalSpace it
		// sets.
		updateFreeSpace();
		updateTakenSpace();
	}

	/**
	 * Called if a package did not install properly and the user gets asked if he wants to retry.
	 * 
	 * @param contentPackage	Package which the user should be notified didn't install properly.
	 */
	@Override
	public void installationFailed(final Package contentPackage) {
		ContentActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(ContentActivity.this);
				alert.setTitle(m_languageParser.textForId("5026"));
				alert.setMessage(String.format("%s %s", contentPackage.getDeviceName(), m_languageParser.textForId("5027")));

				alert.setPositiveButton(m_languageParser.textForId("818"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						m_contentManager.retryPackageInstall(contentPackage);
					}
				});
				alert.setNegativeButton(m_languageParser.textForId("819"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						m_contentManager.cancelPackageInstall(contentPackage);
					}
				});
				alert.create().show();
			}
		});
	}

	/**
	 * Clears the package list and shows the no connection message.
	 */
	@Override
	public void unableToDownloadPackageList() {
		ContentActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_adapter.notifyDataSetInvalidated();
				// Swapping in a new, empty adapter clears the list before the no-connection text
				// is shown.
				m_adapter = new PackageListAdapter(getApplicationContext(), 0, ContentActivity.this);
				m_packagesList.setAdapter(m_adapter);
				m_activityIndicator.setVisibility(View.INVISIBLE);
				m_noConnectionTextView.setVisibility(View.VISIBLE);
				if(m_progressBar != null && m_progressBar.isShowing()) {
					m_progressBar.dismiss();
				}
			}
		});
	}

	/**
	 * Calls the languageUpdated() method.
	 */
	@Override
	public void downloadedLanguages() {
		languageUpdated();
	}

	/**
	 * Method of LanguageUpdatedListener. Recreates this Activity to update its strings.
	 */
	@Override
	public void languageUpdated() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Recreating rebuilds the views with the new language strings; the list state is
				// carried over through onSaveInstanceState().
				recreate();
			}});
	}

}
