/*
 * Lets the user add a new infrared device under the currently controlled device, or rename one
 * passed in the intent, then stores it in the database and writes its icon to a folder named after
 * the controlled device's MAC. onCreate reads the controlled device from the application, builds
 * reflected gallery images from the icon resources, wires the views and fills the form when
 * editing. Choosing a gallery item sets the type, icon and default name, while the icon button
 * opens a popup whose camera or gallery result goes through the system crop and replaces the icon.
 * Saving runs SaveDeviceTask, which assigns an id and picture name to a new device, stores it,
 * writes the icon and returns to RemoteMenuActivity.
 */
package com.norvidor.zigsun.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.BitmapUtils;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.db.dao.IRDeviceDao;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.fragment.RemoteMenuActivity;
import com.norvidor.zigsun.view.D3Gallery;
import com.norvidor.zigsun.view.MyProgressDialog;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddIRDeviceActicity extends TitleActivity {

	/**
	 * Equal to 0, the value of Activity.RESULT_CANCELED, so onActivityResult returns at once when
	 * the camera, picker or crop is cancelled.
	 */
	private static final int NONE = 0;
	
	/**
	 * Request codes 1 to 3 tell the camera, gallery pick and crop replies apart in
	 * onActivityResult.
	 */
	private static final int PHOTOHRAPH = 1;//拍照
	
	private static final int PHOTOZOOM = 2; //图库
	private static final int PHOTO_CODE = 3;//裁剪图片
	
    /**
     * MIME type sent with the image URI to the crop intent.
     */
    private static final String IMAGE_UNSPECIFIED = "image/*";
    
    
	private D3Gallery mGallery;
	private Button mImageIcon,
				   mSaveButton,
				   mDeleteButton;
	private EditText mDeviceName;
	/**
	 * One reflected drawable per entry of ids that decoded as a bitmap; GalleryAdapter shows them
	 * by position.
	 */
	private ArrayList<BitmapDrawable> mBitmaps = new ArrayList<BitmapDrawable>();;
	/**
	 * onItemSelected uses the same gallery position to index this array and mIRNameArray, and
	 * stores it as the device TYPE.
	 */
	private int[] ids = {R.drawable.icon_ac,R.drawable.icon_tv,R.drawable.icon_stb,R.drawable.icon_v,R.drawable.icon_c};
	/**
	 * Gallery index saved as TYPE for a new device; when editing, intView loads it from the stored
	 * device so the gallery opens on that type.
	 */
	private int mSelectType = 0;
	private PopupWindow popAlert;
	/**
	 * File name in Settings.CACHE_PATH: the camera writes its photo here, and the cropped JPEG
	 * later overwrites it.
	 */
	private String mTempImage = "temp_icon.png";
	
	/**
	 * Device being edited, from the "INTENT_DEVICE" extra; null means add mode, and SaveDeviceTask
	 * creates it in that case.
	 */
	private IRDevice mIrDevice;
	
	private String[] mIRNameArray;
	
	/**
	 * Controlled device from the application; its MAC names the icon folder and becomes the IR
	 * device's MAC.
	 */
	private ManageDevice mDevice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_ir_device_layout);
		
		// mDevice is used straight away, so this screen needs the application to hold a controlled
		// device.
		mDevice =  mApplication.getmControlDevice();
		setBackButtonVisble();
		setTem(mDevice.getTem());
		setTitle(mDevice.getDeviceName());
		
		mIrDevice = (IRDevice) getIntent().getSerializableExtra("INTENT_DEVICE");
		mIRNameArray = getResources().getStringArray(R.array.ir_array);
		
		// Must run before setAdapter, because the adapter's count and views come from mBitmaps.
		initData();
		
		// findView fills the fields that setlistener, intView and the gallery setup below all use,
		// so it has to come first.
		findView();
		initMenu();
		
		setlistener();
		
		// Sets mSelectType from an existing device before setSelection below uses it.
		intView();
		
		// 设置Gallery组件的间距
        mGallery.setSpacing(55);
        //去除渐变
        mGallery.setFadingEdgeLength(0);
        mGallery.setGravity(Gravity.CENTER_VERTICAL);
        // 设置mAdapter
        mGallery.setAdapter(new GalleryAdapter());
        
        mGallery.setSelection(mSelectType);
        
        if(mIrDevice!=null)
        {
        	// Returning true consumes every touch, so the gallery cannot be scrolled and an
        	// existing device's type stays fixed while editing.
        	mGallery.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
        	
        	mDeviceName.setText(mIrDevice.getNAME());
        }
	}
	
	private void findView()
	{
		mGallery = (D3Gallery) findViewById(R.id.gallery);
		mImageIcon = (Button) findViewById(R.id.device_image);
		mSaveButton = (Button) findViewById(R.id.save_button);
		mDeleteButton = (Button) findViewById(R.id.delete_btn);
		mDeviceName = (EditText) findViewById(R.id.device_name);
	}
	
	private void setlistener()
	{
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Only in add mode does a selection change type, icon and name; in edit mode
				// intView has already set them. The cursor is then moved to the end of the text.
				if(mIrDevice==null)
				{
					mSelectType = position;
					mImageIcon.setBackgroundResource(ids[position]);
					mDeviceName.setText(mIRNameArray[position]);
					mDeviceName.setSelection(mDeviceName.getText().length());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		mImageIcon.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				popShow();
			}
		});
		
		mSaveButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				// A blank or whitespace-only name shows an error and saves nothing; the saved name
				// is trimmed.
				if(mDeviceName.getText().toString().trim().length() == 0)
				{
					Toast.makeText(AddIRDeviceActicity.this, R.string.err_null_device, Toast.LENGTH_SHORT).show();
				}else{
					
					new SaveDeviceTask().execute();
				}
				
			}
		});
		
		mDeleteButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				// Clearing the text fires afterTextChanged, which hides this button again.
				mDeviceName.setText("");
			}
		});
		
		mDeviceName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while the field has text.
				if(s.length() == 0)
				{
					mDeleteButton.setVisibility(View.GONE);
				}else{
					mDeleteButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	
	private void intView()
	{
		if(mIrDevice!=null)
		{
			mSelectType = mIrDevice.getTYPE();
			mDeviceName.setText(mIrDevice.getNAME());
			
			// Icon path is IR_DATA_PATH/<mac>/<PICTURE>, the same path SaveDeviceTask writes to.
			// If decoding returns null, the button keeps its layout background.
			File iconFile = new File(Settings.IR_DATA_PATH+File.separator+mDevice.getDeviceMac(), mIrDevice.getPICTURE());
			Bitmap bmp = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
			
			if(bmp!=null)
			{
				mImageIcon.setBackgroundDrawable(new BitmapDrawable(bmp));
			}
		}
	}
	
	private void initMenu() {
		View mAlertLayout = getLayoutInflater().inflate(R.layout.select_photo_alert_layout, null);
		LinearLayout cameraButton = (LinearLayout) mAlertLayout.findViewById(R.id.by_camera);
		Button photoButton = (Button) mAlertLayout.findViewById(R.id.by_photo); 
		Button cacelButton = (Button) mAlertLayout.findViewById(R.id.cancel);
		
		// Hides the template option, leaving camera, photo library and cancel.
		mAlertLayout.findViewById(R.id.by_masterplate).setVisibility(View.GONE);
		
		cacelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popAlert.dismiss();
			}
		});
		
		cameraButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initCamera();
			}
		});
		
		photoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				starrtToImage();
			}
		});
		
		// Full-screen and focusable, with outside touches not dismissing it, so only cancel or
		// picking a source closes the popup.
		popAlert = new PopupWindow(mAlertLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		popAlert.setFocusable(true);
		popAlert.setTouchable(true);
		popAlert.setOutsideTouchable(false);
		popAlert.setAnimationStyle(R.style.AnimationPreview);
	}
	
	private void popShow() {
		// Shown at the bottom centre, anchored to the page root view.
		popAlert.showAtLocation((View) findViewById(R.id.edit_device_page), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	/*------调用摄像头及图库-----------------------------------*/

	private void initCamera() {
		// EXTRA_OUTPUT makes the camera write its photo to the temp file, so the result intent may
		// carry no data.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(Settings.CACHE_PATH,mTempImage)));
		startActivityForResult(intent, PHOTOHRAPH);
		this.popAlert.dismiss();
	}

	private void starrtToImage() {

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PHOTOZOOM);
		this.popAlert.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == NONE) {
			return;
		}
		// Handled before the null check on data because a camera reply with EXTRA_OUTPUT can come
		// back without an intent; the crop then starts from the temp file.
		if (requestCode == PHOTOHRAPH) {
			File picture = new File(Settings.CACHE_PATH, mTempImage);
			startPhotoZoom(Uri.fromFile(picture));
		}
		if (data == null) {
			return;
		}
		// A gallery pick returns the chosen image's URI, which is sent on to the crop.
		if (requestCode == PHOTOZOOM) {
			startPhotoZoom(data.getData());
		}
		// The crop was requested with return-data, so the cropped image comes back as a Bitmap
		// under "data" in the extras. It is shown at once and also written, as JPEG at quality 75,
		// over the same temp file. A reply without that bitmap keeps the current icon.
		if (requestCode == PHOTO_CODE) {
			Bundle extras = data.getExtras();
			if (extras != null && extras.getParcelable("data") != null) {
				Bitmap photo = extras.getParcelable("data");
				mImageIcon.setBackgroundDrawable(new BitmapDrawable(photo));
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
				File file = new File(Settings.CACHE_PATH +File.separator + mTempImage);
				byte[] bytes = stream.toByteArray();
				FileUtils.saveBytesToFile(bytes, file);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*-----调用系统裁剪功能-------------------------------------*/
	
	public void startPhotoZoom(Uri uri) {
		// Asks the system crop for a square 120 by 120 pixel image returned inline; its reply
		// arrives under PHOTO_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_CODE);
	}

	private void initData()
	{
		// Drawables that are not bitmaps are skipped, so mBitmaps can hold fewer entries than ids.
		for(int i=0; i<ids.length; i++)
		{
			Bitmap bitmap = createReflectedBitmapById(ids[i]);
			
			if(bitmap!=null)
			{
				BitmapDrawable drawable = new BitmapDrawable(bitmap);
				drawable.setAntiAlias(true);
				mBitmaps.add(drawable);
			}
		}
	}
	
	/**
     * Returns a reflected copy of the resource's bitmap,
     * or null if the resource is not a bitmap drawable.
 */
 private Bitmap createReflectedBitmapById(int resId) {
     Drawable drawable = getResources().getDrawable(resId);

     Bitmap bitmap = null;
     if (drawable instanceof BitmapDrawable) {
         Bitmap originalImage = ((BitmapDrawable) drawable).getBitmap();
         bitmap = BitmapUtils.createReflectedBitmap(originalImage);
     }
     
     return bitmap;
 }
 
 /**
  * getItem returns null and getItemId returns 0 because the selection listener works only with the
  * position.
  */
 private class GalleryAdapter extends BaseAdapter {

     @Override
     public int getCount() {
         return mBitmaps.size();
     }

     @Override
     public Object getItem(int position) {
         return null;
     }

     @Override
     public long getItemId(int position) {
         return 0;
     }

     @Override
     public View getView(int position, View convertView, ViewGroup parent) {
         
         // A new ImageView of 52 by 80 dp is made only when there is no view to reuse; a recycled
         // view keeps its size and just gets the drawable for this position.
         if(convertView==null) {
             convertView = new ImageView(AddIRDeviceActicity.this);
             convertView.setLayoutParams(new Gallery.LayoutParams(
                     CommonUnit.dip2px(AddIRDeviceActicity.this, 52),
                     CommonUnit.dip2px(AddIRDeviceActicity.this, 80)));
         } 
         
         ImageView image = (ImageView) convertView;
         image.setImageDrawable(mBitmaps.get(position));
         image.setScaleType(ImageView.ScaleType.FIT_XY);
         
         return image;
     }
 }
 
 @Override
 public boolean onTouchEvent(MotionEvent event)
	{
		// Activity.onTouchEvent only sees touches that no view consumed, so tapping empty space
		// hides the soft keyboard.
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			closeInputMethod();
		}
		
		return super.onTouchEvent(event);
	}
	
 private void closeInputMethod()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// When nothing has focus there is no window token to pass, so no keyboard is hidden.
		if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	
 /**
  * onPreExecute shows a progress dialog that outside taps cannot close; the background step stores
  * the device and icon, then either onPostExecute or onCancelled dismisses it.
  */
 class SaveDeviceTask extends AsyncTask<Void, Void, Void>
 {
	 MyProgressDialog progressDialog;
	 /**
	  * Number of devices stored for this MAC before the insert, i.e. the new device's index,
	  * passed as INTENT_POSITION; when editing it stays 0.
	  */
	 int postion;
	 
	 @Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = MyProgressDialog.createDialog(AddIRDeviceActicity.this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	 }
	 
	 @Override
	protected Void doInBackground(Void... params) {
		 
		 String macFilePath = Settings.IR_DATA_PATH + File.separator + mDevice.getDeviceMac();
		 
		 File file = new File(macFilePath);
		 
		 // Creates the per-MAC folder so the icon file can be written into it.
		 if(!file.exists())
		 {
			 file.mkdirs();
		 }
		 
		 List<IRDevice> ir_list;
		 
		 try {
			IRDeviceDao dao = new IRDeviceDao(getHelper());
			ir_list = new ArrayList<IRDevice>();
			// Devices already stored for this MAC, copied into a new list.
			ir_list.addAll(dao.getDeviceByIRMac(mDevice.getDeviceMac()));
			
			if(mIrDevice == null)
			{
				mIrDevice = new IRDevice();
				mIrDevice.setMAC(mDevice.getDeviceMac());
				mIrDevice.setNAME(mDeviceName.getText().toString().trim());
				mIrDevice.setTYPE(mSelectType);
				// For example, an empty list gives id 0 and "device_0.png", and a last stored id
				// of 4 gives id 5 and "device_5.png".
				if(ir_list.isEmpty())
				{
					mIrDevice.setDeviceId(0);
					mIrDevice.setPICTURE("device_" +0+".png");
				}else{
					// next id follows the last stored device
					mIrDevice.setDeviceId(ir_list.get(ir_list.size()-1).getDeviceId()+1);
					mIrDevice.setPICTURE("device_" +mIrDevice.getDeviceId()+".png");
				}
				
				postion = ir_list.size();
				
			}else{
				// Editing changes only the name; type, id and picture name stay as stored.
				mIrDevice.setNAME(mDeviceName.getText().toString().trim());
			}
			
			// createOrUpdate inserts a new device or updates the edited one. On SQLException the
			// stack trace is printed, no picture is written and the user stays on this screen.
			dao.createOrUpdate(mIrDevice);
			
		} catch (SQLException e) {
			e.printStackTrace();
			// Cancelling makes onCancelled run instead of onPostExecute, which dismisses the
			// dialog and shows an error toast.
			cancel(false);
			return null;
		}
		 
		 // Saves whatever bitmap the icon button holds (gallery icon, loaded file or crop) to the
		 // path intView reads, overwriting any earlier icon for this device.
		 FileUtils.saveBitmapToFile(((BitmapDrawable) mImageIcon.getBackground()).getBitmap(),
				 macFilePath + File.separator + mIrDevice.getPICTURE());
		 
		return null;
	}
	 
	 @Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		// FLAG_ACTIVITY_CLEAR_TOP returns to a RemoteMenuActivity already in the task and closes
		// the screens above it, instead of stacking a new copy.
		Intent intent = new Intent();
		intent.setClass(AddIRDeviceActicity.this, RemoteMenuActivity.class);
		intent.putExtra("INTENT_POSITION", postion);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		AddIRDeviceActicity.this.finish();
		// Replaces the default closing transition with the scale-down animation.
		AddIRDeviceActicity.this.overridePendingTransition(0, R.anim.scale_down_in);
	}

	 @Override
	protected void onCancelled() {
		super.onCancelled();
		progressDialog.dismiss();
		Toast.makeText(AddIRDeviceActicity.this, R.string.err_default, Toast.LENGTH_SHORT).show();
	}
 }
}
