/*
 * Screen for editing one device's name, lock flag and icon, working on the device object held by
 * the application. The icon can come from a template list, the camera or the gallery. Camera and
 * gallery pictures go through a square crop, and each chosen image is written to a cache file
 * named after the device icon. Saving sends a change-name order carrying the new name and lock
 * code. Only a successful reply copies the cached icon into the icon folder, updates the shared
 * device and stores it in the database. A home-screen shortcut can also be created when the screen
 * was opened with the INTENT_CLASS flag.
 */
package com.norvidor.zigsun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.BitmapUtils;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.common.UIImageUnit;
import com.norvidor.zigsun.communication.SocketLinkAccesser;
import com.norvidor.zigsun.db.dao.ManageDeviceDao;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;
import com.norvidor.zigsun.view.MyProgressDialog;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;

public class EditDeviceActivty extends TitleActivity {
	private Button mDeviceIconButton;
	private Button mSaveButton; 
	private Button mLockButton; 
	private Button mDeleteButton; 
	private Button mCreateDesk; 
	private EditText mDeviceNameText;
	private LinearLayout mEidtNameLayout;
	private ManageDevice mDeviceData;
	private UIImageUnit mUIImageUnit;
	private LinearLayout mInfoBG;
	private PopupWindow popAlert;
	/**
	 * Pending lock state. It is read from the device on load, flipped by the lock dialog and sent
	 * with the name on save; the device keeps its old value until a save succeeds.
	 */
	private boolean isDeviceClock;
	/**
	 * True when the INTENT_CLASS extra is set. It shows the desktop-shortcut button and picks the
	 * exit animations.
	 */
	private boolean isRemote;
	private static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Request codes for the picture flow: camera capture, gallery pick, crop and template pick.
	 * NONE is instead compared with the result code.
	 */
	private static final int NONE = 0;
	private static final int PHOTOHRAPH = 1;
	private static final int PHOTOZOOM = 2;
	private static final int PHOTO_CODE = 3;
	private static final int MASTERPLATE = 4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views must be found before the menu and listeners are set up. The listeners must be
		// set before initAllView, because its setText fires the watcher, which shows or hides the
		// clear button for the initial name.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_device_layout);
		setBackButtonVisble();
		mUIImageUnit = new UIImageUnit(this);
		mDeviceData = mApplication.getmControlDevice();
		isRemote = getIntent().getBooleanExtra("INTENT_CLASS", false);
		findView();
		initMenu();
		setListener();
		initAllView();
		initAllViewBG();
	}

	
	private void findView() {
		mDeviceIconButton = (Button) findViewById(R.id.device_image);
		mLockButton = (Button) findViewById(R.id.btn_lock);
		mSaveButton = (Button) findViewById(R.id.save_button);
		mCreateDesk = (Button) findViewById(R.id.desktop_button);
		mDeleteButton = (Button) findViewById(R.id.delete_btn);
		mDeviceNameText = (EditText) findViewById(R.id.device_name);
		mEidtNameLayout = (LinearLayout) findViewById(R.id.edit_name_bg);
		mInfoBG = (LinearLayout) findViewById(R.id.info_bg);
		
	}
	private void initAllViewBG() {
		mUIImageUnit.initUIBg(mInfoBG, R.drawable.view_bg);
		mUIImageUnit.initUIBg(mSaveButton, R.drawable.save_selector);
		mUIImageUnit.initUIBg(mEidtNameLayout, R.drawable.edit_device_name_bg);
	}
	
	private void setListener() {
		mDeviceIconButton.setOnClickListener( new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				popShow();
			}
		});
		mLockButton.setOnClickListener( new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				showWarnLockDialog();
			}
		});
		mSaveButton.setOnClickListener( new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				// A name of only spaces is rejected here, but the stored name is the untrimmed
				// text.
				if (mDeviceNameText.getText().toString().trim().length() == 0) {
					Toast.makeText(EditDeviceActivty.this, R.string.msg_write_name, Toast.LENGTH_SHORT).show();
				} else {
					saveDeviceMessage();
				}
			}
		});
		mCreateDesk.setOnClickListener( new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				creatDeskTop();
			}
		});
		mDeleteButton.setOnClickListener( new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				mDeviceNameText.setText("");
			}
		});
		
		mDeviceNameText.addTextChangedListener( new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button appears only while there is text to clear.
				if (s.length() == 0) {
					mDeleteButton.setVisibility(View.GONE);
				} else {
					mDeleteButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@Override
	public void titleBack(){
		// Uses the same extra as isRemote, so the slide-out animation applies only to screens
		// opened with that flag.
		if (getIntent().getBooleanExtra("INTENT_CLASS", false) ) {
			overridePendingTransition(0, R.anim.roll_right);
		}
		super.titleBack();
	}
	
	private void initMenu() {
		// Builds the full-screen picture-source popup once. The icon button only shows it, and
		// each choice dismisses it after starting its activity.
		View mAlertLayout = getLayoutInflater().inflate(R.layout.select_photo_alert_layout, null);
		Button masterplateButton = (Button)mAlertLayout.findViewById(R.id.by_masterplate);
		LinearLayout cameraButton = (LinearLayout)mAlertLayout.findViewById(R.id.by_camera);
		Button photoButton = (Button)mAlertLayout.findViewById(R.id.by_photo);
		Button cacelButton = (Button)mAlertLayout.findViewById(R.id.cancel);
		cacelButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popAlert.dismiss();
			}
		});
		masterplateButton.setOnClickListener( new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(EditDeviceActivty.this, SelectDeviceIconAcitivity.class);
				// The template screen returns its choice under INTENT_DEVICE_NAME, which the
				// MASTERPLATE branch of onActivityResult handles.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivityForResult(intent, MASTERPLATE);
				popAlert.dismiss();
			}
		});
		cameraButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initCamera();
			}
		});
		photoButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				starrtToImage();
			}
		});
		popAlert = new PopupWindow(mAlertLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		popAlert.setFocusable(true);
		popAlert.setTouchable(true);
		// Taps outside the content do not close the popup; it closes through Cancel or one of the
		// choices.
		popAlert.setOutsideTouchable(false);
		popAlert.setAnimationStyle(R.style.AnimationPreview);
	}
	
	private void popShow() {
		popAlert.showAtLocation((View) findViewById(R.id.edit_device_page), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	private void showWarnLockDialog() {
		String notice = "";
		final boolean isLock;
		// isLock records the current state, so confirming inverts it. Starting locked, Yes sets
		// the lock_off image and isDeviceClock to false.
		if (isDeviceClock) {
			notice = getString(R.string.unlock_notice);
			isLock = true;
		} else {
			notice = getString(R.string.lock_notice);
			isLock = false;
		}
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.notis)
		.setMessage(notice)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isLock) {
					mUIImageUnit.initUIBg(mLockButton, R.drawable.lock_off);
					isDeviceClock = false;
				} else {
					mUIImageUnit.initUIBg(mLockButton, R.drawable.lock_on);
					isDeviceClock = true;
				}
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.show();
	}
	private void initCamera() {
		// The camera writes its full picture to the cache file named by the device icon, and
		// onActivityResult crops that file.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
				new File(Settings.CACHE_PATH, mDeviceData.getDeviceIcon())));
		startActivityForResult(intent, PHOTOHRAPH );
		popAlert.dismiss();
	}

	private void starrtToImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PHOTOZOOM);
		popAlert.dismiss();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// NONE is 0, the value of Activity.RESULT_CANCELED, so a cancelled camera, gallery, crop
		// or template step stops here.
		if (resultCode == NONE)
			return;
		// Handled before the null check because a capture written to EXTRA_OUTPUT may return no
		// data Intent. The picture is read back from the cache file instead.
		if (requestCode == PHOTOHRAPH) {
			File picture = new File(Settings.CACHE_PATH, mDeviceData.getDeviceIcon());
			startPhotoZoom(Uri.fromFile(picture));
		}
		
		if (data == null)
			return;

		if (requestCode == PHOTOZOOM) {
			// The gallery reply carries the picked image's content Uri, which goes straight to the
			// crop step.
			startPhotoZoom(data.getData());
		}
		// The crop reply carries a bitmap in the "data" extra because startPhotoZoom asks for
		// return-data. It is shown at once but only written to the cache file; the icon folder
		// gets it on save. A reply without that bitmap keeps the current icon.
		if (requestCode == PHOTO_CODE) {
			Bundle extras = data.getExtras();
			if (extras != null && extras.getParcelable("data") != null) {
				Bitmap photo = extras.getParcelable("data");
				mDeviceIconButton.setBackgroundDrawable(
						new BitmapDrawable(photo));
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
				File file = new File(Settings.CACHE_PATH
						+ File.separator
						+ mDeviceData.getDeviceIcon());
				byte[] bytes = stream.toByteArray();
				FileUtils.saveBytesToFile(bytes, file);
			}
		}
		if (requestCode == MASTERPLATE) {
			// The template image is shown at once and written to the same cache file as camera
			// crops, so saving copies it into the icon folder in the same way.
			String mImageName = data.getStringExtra("INTENT_DEVICE_NAME");
			mDeviceIconButton.setBackgroundDrawable(
					new BitmapDrawable(
							BitmapUtils.getBitmapByImageName(EditDeviceActivty.this, mImageName)));
			FileUtils.saveBitmapToFile(
					new BitmapDrawable(BitmapUtils.getBitmapByImageName(EditDeviceActivty.this, mImageName)).getBitmap(),
					Settings.CACHE_PATH+File.separator+mDeviceData.getDeviceIcon());
		}
		// Lets the parent activity see every result that gets this far.
		super.onActivityResult(requestCode, resultCode, data);
	}

	
		public void startPhotoZoom(Uri uri) {
			// Asks the crop activity for a 1:1 region scaled to 200 by 200 pixels and returned
			// inline. The reply comes back under PHOTO_CODE.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PHOTO_CODE);
		}
	private void saveDeviceMessage() {
		// The callbacks show a blocking progress dialog in start and dismiss it in end. The
		// outcome is reported through success or fail.
		SocketLinkAccesser socketLinkAccesser = new SocketLinkAccesser(this);
		socketLinkAccesser.socketLink(mDeviceData, OrderUnit.ORDER_CHANGE_NAME, getChangeMessgae(), new SocketLinkAccesser.LinkReturn() {
			MyProgressDialog progressDialog;
			@Override
			public void start() {
				progressDialog = MyProgressDialog.createDialog(EditDeviceActivty.this);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
			
			@Override
			public void end() {
				progressDialog.dismiss();
			}
			
			@Override
			public void success(String result) {
				try {
					// Copies the cached icon into the icon folder, which initAllView reads from.
					// Until this point a newly chosen icon lives only in the cache.
					File srcFile = new File(Settings.CACHE_PATH+File.separator+mDeviceData.getDeviceIcon());
					File destFile = new File(Settings.DEVICE_ICON_PATH+File.separator+mDeviceData.getDeviceIcon());
					FileUtils.copyFile(srcFile, destFile);
					mDeviceData.setDeviceName(mDeviceNameText.getText().toString());
					mDeviceData.setDeviceLock(isDeviceClock ? OrderUnit.DEVICE_LOCK_ON : OrderUnit.DEVICE_LOCK_OFF);
					// The shared control device and the database row are both updated with the new
					// name, lock code and icon.
					mApplication.setControlDevice(mDeviceData);
					ManageDeviceDao manageDeviceDao = new ManageDeviceDao(getHelper());//数据库
					manageDeviceDao.createOrUpdate(mDeviceData);
					finish();
					// Picks the exit animation by the same INTENT_CLASS flag used in titleBack.
					if (getIntent().getBooleanExtra("INTENT_CLASS", false)) {
						overridePendingTransition(0, R.anim.scale_right_in);
					} else {
						overridePendingTransition(0, R.anim.scale_down_in);
					}
				} catch (SQLException e) {
					// A database failure is only logged. The screen then stays open, with the
					// shared device already changed.
					e.printStackTrace();
				}
			}
			
			@Override
			public void fail(String result) {
				// The error text comes from the status parsed out of the reply. OK closes the
				// screen without changing the device, its icon folder or the database.
				new AlertDialog.Builder(EditDeviceActivty.this)
				.setMessage(Other.returnError(EditDeviceActivty.this, ParseDataUnit.getStatus(result)))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				})
				.show();
			}
		});
	}
	
	private String getChangeMessgae() {
		// The payload is the converted name followed directly by the lock code, with no separator
		// added here.
		String deviceLock = isDeviceClock ? OrderUnit.DEVICE_LOCK_ON : OrderUnit.DEVICE_LOCK_OFF;
		return Other.deviceNameTo(mDeviceNameText.getText().toString()) + deviceLock;
	}
	
	private void initAllView() {
		setTitle(mDeviceData.getDeviceName());
		mDeviceNameText.setText(mDeviceData.getDeviceName());
		mDeviceNameText.setSelection(mDeviceNameText.getText().length());
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
		// in that case the default icon is shown.
		File iconFile = new File(Settings.DEVICE_ICON_PATH, mDeviceData.getDeviceIcon());
		Bitmap bmp = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
		if (bmp != null) {
			mDeviceIconButton.setBackgroundDrawable(
					new BitmapDrawable(bmp));
		} else {
			mUIImageUnit.initUIBg(mDeviceIconButton, R.drawable.device_defalut_icon);
		}
		// Only DEVICE_LOCK_ON counts as locked; any other stored value shows the unlocked state.
		if (mDeviceData.getDeviceLock().equals(OrderUnit.DEVICE_LOCK_ON)) {
			mUIImageUnit.initUIBg(mLockButton, R.drawable.lock_on);
			isDeviceClock = true;
		} else {
			mUIImageUnit.initUIBg(mLockButton, R.drawable.lock_off);
			isDeviceClock = false;
		}
		if (isRemote) {
			mCreateDesk.setVisibility(View.VISIBLE);
		} else {
			mCreateDesk.setVisibility(View.GONE);
		}
	}

	private void creatDeskTop() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The shortcut picture comes from the device's IR data folder, named by its MAC, using the
		// file given in the INTENT_PIC extra.
		File iconFile = new File(Settings.IR_DATA_PATH+File.separator+
				mDeviceData.getDeviceMac(), getIntent().getStringExtra("INTENT_PIC"));
		Bitmap bmp = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
        // Scales the picture to 48 px for low and medium density screens and 72 px for any other
        // density.
        if (metric.densityDpi == DisplayMetrics.DENSITY_LOW
                || metric.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            bmp = Bitmap.createScaledBitmap(bmp, 48, 48,true);
        } else {
        	bmp = Bitmap.createScaledBitmap(bmp, 72, 72,true);
        }
        Intent shortcutIntent = new Intent();
        // Tapping the shortcut opens WidgetDefalutActivty with the id, MAC and type this screen
        // was started with, defaulting to 0 when extras are absent.
        shortcutIntent.setClass(this, WidgetDefalutActivty.class);
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        shortcutIntent.putExtra(Intent.EXTRA_UID, getIntent().getLongExtra("INTENT_ID", 0L));
        shortcutIntent.putExtra("INTENT_MAC", mDeviceData.getDeviceMac());
        shortcutIntent.putExtra("INTENT_TYPE", getIntent().getIntExtra("INTENT_TYPE", 0));
        Intent installer = new Intent();
        installer.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        installer.putExtra(Intent.EXTRA_SHORTCUT_NAME, getIntent().getStringExtra("INTENT_NAME"));
        installer.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
        // Asks the launcher not to add a second shortcut with the same name and intent.
        installer.putExtra("duplicate", false);
        // Legacy launcher broadcast for adding a shortcut. The toast is shown before sending,
        // whatever the launcher does with it.
        installer.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		Toast.makeText(this, R.string.info_note_enter_desktop, Toast.LENGTH_SHORT).show();
		sendBroadcast(installer);
	}
	
}
