/*
 * Shows one user's profile and, for the signed-in user, lets them replace the profile photo.
 * onResume decides whose profile it is from a "user_id" extra: another user comes from the local
 * DB or from intent extras, otherwise the stored signed-in user is used. It then wires click
 * listeners, loads the photo and fills the text fields, with privacy checks blanking what the
 * viewer may not see. The own-profile photo flow runs permission check, source dialog, camera or
 * gallery, a square crop and an upload, and each step's result arrives through onActivityResult or
 * onResponse. A broadcast receiver, live only between onResume and onPause, refreshes the screen
 * when the shown user's data changes.
 */
package com.drararen.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.ActivityCompat;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvezo.poondiappsdk.controller.ContactsController;
import com.alvezo.poondiappsdk.controller.FileUploadController;
import com.alvezo.poondiappsdk.controller.ImagePreferences;
import com.alvezo.poondiappsdk.controller.PrivacyPreferences;
import com.alvezo.poondiappsdk.controller.PrivacyUtils;
import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Person;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;
import com.drararen.android.interfaces.OnPermissionResultListener;
import com.drararen.android.utils.Configs;
import com.drararen.android.utils.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The controllers are built with this activity as their listener, so every server reply (phone
 * update, contact sync, photo upload, friend-request checks) comes back through onResponse and is
 * dispatched by its task value.
 */
public class ProfileActivity extends Activity implements ServiceListener {

    UserController userController;
    UserPreferences userPreferences;
    ImagePreferences imagePreferences;
    FileUploadController fileUploadController;
    ContactsController contactsController;
    /**
     * Phone contacts read from the device, kept unique by number; syncedPhoneNumber holds entries
     * that are removed from this list, and then cleared, once a sync reply succeeds.
     */
    List<Person> phoneNumberList;
    List<Person> syncedPhoneNumber;
    /**
     * Local database used here for cached users, cached image bytes keyed by URL and the
     * contact-added check.
     */
    DBHelper poondiAppDB;
    /**
     * upAnimation plays when the bottom controls appear on another user's profile; downAnimation
     * plays when they leave, and its end listener makes them invisible.
     */
    Animation upAnimation, downAnimation;
    private ImageView mImgPhoto,imageViewAdd, editUsername;
    private View viewBottomControls;
    private ImageView mImgCamera;
    private TextView textViewProfileName, textViewActivityStatus;
    private TextView textViewProfilePhone;
    private TextView textViewLastLocation;
    private TextView textViewMyProfile;
    private View btnBack;
    /**
     * Set on each onResume, and replaced after a photo upload or when the update broadcast names
     * this user.
     */
    private User userToShow;
    // Picasso holds a target only weakly, so the photo's is kept here until it loads.
    private Target photoTarget;
    private ScrollView scrollViewMainScroll;
    /**
     * Request code for the combined camera-and-storage prompt; onRequestPermissionsResult matches
     * on it.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_profile);
        // userPreferences is not created here but in onResume, so anything that reads it must run
        // after the first resume.
        userController = new UserController(this, this);
        contactsController = new ContactsController(this, this);
        fileUploadController = new FileUploadController(this, this);
        imagePreferences = new ImagePreferences(this);
        phoneNumberList = new ArrayList<Person>();
        syncedPhoneNumber = new ArrayList<Person>();
        poondiAppDB = new DBHelper(this);
        // Only non-null when the system recreates the screen; restoring the URIs here means a
        // camera or crop result delivered after recreation still finds its output file.
        if (savedInstanceState != null) {
            mFileUri = savedInstanceState.getParcelable("file_uri");
            mFileCropUri = savedInstanceState.getParcelable("file_crop_uri");
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera and crop apps write to these; kept for when the system recreates this screen meanwhile.
        outState.putParcelable("file_uri", mFileUri);
        outState.putParcelable("file_crop_uri", mFileCropUri);
    }

    /**
     * Only looks views up and loads the animations; listeners are attached later in
     * initClickListeners, once isMyProfile is known.
     */
    private void initViews() {
        mImgPhoto = (ImageView) findViewById(R.id.img_profile_edit);
        editUsername = (ImageView) findViewById(R.id.iv_edit_name);
        mImgCamera = (ImageView) findViewById(R.id.iv_change_image);
        imageViewAdd=(ImageView)findViewById(R.id.iv_add);
        scrollViewMainScroll = (ScrollView) findViewById(R.id.sv_main_scroll);
        viewBottomControls = findViewById(R.id.layout_bottom_controls);
        textViewProfileName = (TextView) findViewById(R.id.edt_profile_name);
        textViewProfilePhone = (TextView) findViewById(R.id.edt_profile_phone);
        textViewLastLocation = (TextView) findViewById(R.id.tv_last_location);
        textViewActivityStatus = (TextView) findViewById(R.id.tv_activity_status);
        textViewMyProfile=(TextView)findViewById(R.id.act_profile_txt_profile);
        btnBack = findViewById(R.id.act_profile_btn_back);
        upAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_up);
        downAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_down);

    }

    /**
     * Picks the photo source in order: privacy denial, no URL, or a high-res URL containing
     * "dummy" all give the gender icon; bytes cached in the DB under that URL are decoded
     * directly; otherwise the image is fetched and cached so the next call takes the cache branch.
     */
    private void loadProfileImage() {
        // The default icon is set first so the view never shows a stale photo while a network load
        // is pending.
        mImgPhoto.setImageResource(getDefaultIcon(userToShow));
        if(!PrivacyUtils.canAccessInfo(this,userToShow.getProfilePhotoPrivacy(),userToShow.getUserId(),
                PrivacyPreferences.Privacy.PROFILE_PHOTO)){
            mImgPhoto.setImageResource(getDefaultIcon(userToShow));
        }
        else {
            if (!Utils.IsNullOrEmpty(userToShow.getProfile_image())){
                // Later lookups and the cache write both use this high-res form as the key, so
                // they must stay in step.
                final String imageUrl=Utils.getHighResImage(userToShow.getProfile_image());
                if(imageUrl.contains("dummy")) {
                    mImgPhoto.setImageResource(getDefaultIcon(userToShow));
                }
                else if (poondiAppDB.isImageAvailable(imageUrl)){
                mImgPhoto.setImageBitmap(Utils.getImage(poondiAppDB.getImageByUrl(imageUrl)));
                }
                else if (!imageUrl.isEmpty()) {
                    // The loader gets the original URL with "fb_url" replaced by "https", while
                    // Picasso gets the high-res URL; the Picasso result, when delivered to the
                    // target, replaces what the view shows.
                    ImageLoader.LoadImage(this, mImgPhoto, userToShow.getProfile_image().replace("fb_url", "https"), getDefaultIcon(userToShow));
                    Picasso.with(this).load(imageUrl).placeholder(getDefaultIcon(userToShow)).error(getDefaultIcon(userToShow)).into(
                            photoTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                                    mImgPhoto.setImageDrawable(bitmapDrawable);
                                    // Stores the bitmap's bytes under imageUrl, the same key
                                    // isImageAvailable checks above.
                                    poondiAppDB.insertImageData(imageUrl, Utils.getBytes(bitmap));
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                }
            } else {
                mImgPhoto.setImageResource(getDefaultIcon(userToShow));
            }
        }
    }

    /**
     * The preferences are rebuilt on every resume, so edits saved by the editor screens are read
     * back when the user returns here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        userPreferences = new UserPreferences(this);

        // Passing a permission means only senders holding DBHelper.USER_INFO_PERMISSION are
        // delivered to this receiver; onPause undoes the registration.
        registerReceiver(dataUpdateReceiver, new IntentFilter("user_info_changed"), DBHelper.USER_INFO_PERMISSION, null);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // -1 means no id was passed; an id equal to the signed-in user's is treated as the own
            // profile.
            int userId = extras.getInt("user_id", -1);
            if (userId != -1 && userId != userPreferences.getUser().getUserId()) {
                isMyProfile = false;
                // A local DB copy wins; only when none exists is the user built from extras, with
                // every privacy level defaulting to 0 and gender defaulting to male.
                User user = poondiAppDB.getUserById(userId);
                if (user != null) {
                    userToShow = user;
                } else {
                    userToShow = new User();
                    userToShow.setUserId(userId);
                    userToShow.setUserName(extras.getString("user_name", null));
                    userToShow.setProfile_image(extras.getString("profile_image_url", null));
                    userToShow.setMale(extras.getBoolean("gender", true));
                    userToShow.setPhone(extras.getString("phone", null));
                    userToShow.setActivityStatus(extras.getString("activity_status", null));
                    userToShow.setLocation(extras.getString("location", null));
                    userToShow.setLastSeenPrivacy(extras.getInt("last_seen_privacy",0));
                    userToShow.setProfilePhotoPrivacy(extras.getInt("profile_photo_privacy",0));
                    userToShow.setActivityStatusPrivacy(extras.getInt("activity_status_privacy",0));
                    userToShow.setLocationPrivacy(extras.getInt("location_privacy",0));
                    userToShow.setMessagingPrivacy((extras.getInt("messaging_privacy",0)));
                    userToShow.setMomentsStuffPrivacy(extras.getInt("moments_stuff_privacy",0));
                }
            }
        }

        // isMyProfile starts true and is only cleared in the branch above, so with no extras or an
        // own id the stored signed-in user is shown.
        if (isMyProfile) {
            userToShow = userPreferences.getUser();
            isMyProfile = true;
        }

        // Listeners depend on isMyProfile and userToShow, so they are wired only after both are
        // settled; photo and text are filled last.
        initClickListeners();
        loadProfileImage();

        setUserInfo();
    }

    /**
     * Runs on every resume. The own profile gets editor links and no bottom bar; another user's
     * profile hides the edit icons and gets a scroll-driven bottom bar with add-friend and message
     * buttons.
     */
    private void initClickListeners() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (isMyProfile) {
            mImgCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The source dialog opens only after the permission callback reports a grant;
                    // a rejection leaves the click with no effect.
                    checkPermission(new OnPermissionResultListener() {
                        @Override
                        public void permissionGranted() {
                            ProfileActivity.this.onClickPhoto();
                        }

                        @Override
                        public void permissionRejected() {

                        }
                    });
                }
            });
            editUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ProfileActivity.this, EditUsernameActivity.class));
                }
            });
            textViewLastLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ProfileActivity.this, PlacesActivity.class));
                }
            });
            textViewActivityStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ProfileActivity.this, ActivityStatusActivity.class));
                }
            });
            textViewProfilePhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ProfileActivity.this, EditPhoneActivity.class));
                }
            });
            viewBottomControls.setVisibility(View.GONE);
        } else {
            mImgCamera.setVisibility(View.GONE);
            editUsername.setVisibility(View.GONE);
            // Compares the current scroll offset with the last one seen. Example: from 300 to 250
            // (moving back up) shows the controls with upAnimation if they are hidden; then from
            // 250 to 320 starts downAnimation if they are shown. scrollDown true means the
            // controls are currently shown, which keeps each animation from restarting on every
            // scroll step in the same direction.
            scrollViewMainScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int yValue = scrollViewMainScroll.getScrollY();

                    if (scrollY > yValue) {
                        if (scrollDown == false) {
                            scrollDown = true;
                            viewBottomControls.setVisibility(View.VISIBLE);
                            viewBottomControls.startAnimation(upAnimation);
                        }
                    } else if (scrollY < yValue) {
                        if (scrollDown == true) {
                            scrollDown = false;
                            viewBottomControls.startAnimation(downAnimation);
                        }
                    }

                    // Stored for the next comparison; equal offsets change nothing.
                    scrollY = yValue;
                }
            });
            downAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // An animation alone does not change a view's visibility, so without this the
                    // controls would snap back after sliding out; INVISIBLE keeps their space in
                    // the layout.
                    viewBottomControls.setVisibility(View.INVISIBLE);
                }
            });
            // A saved contact gets no add button; otherwise the button stays dimmed (190 of 255)
            // and inert until the CAN_FRIEND_REQUEST reply arrives in onResponse.
            if(poondiAppDB.isContactAdded(userToShow.getUserId())){
                imageViewAdd.setVisibility(View.GONE);
            }else {
                imageViewAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks before a positive reply, or after a request was sent, do nothing.
                        if (canSendRequest)
                            contactsController.sendFriendRequest(userToShow.getUserId());
                    }
                });
                contactsController.canFriendRequest(userToShow.getUserId());
                imageViewAdd.setAlpha(190);
            }

            findViewById(R.id.iv_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The shown user is saved locally before the chat opens; the id is passed as a
                    // string ("" + id), so the message screen must read it as a string extra.
                    poondiAppDB.insertUser(userToShow);
                    Intent intent = new Intent(ProfileActivity.this, MessageActivity.class);
                    intent.putExtra("from_id", "" + userToShow.getUserId());
                    intent.putExtra("from_name", userToShow.getUserName());
                    intent.putExtra("receiver_image_url", userToShow.getProfile_image());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Item index 0 opens the camera; any other choice opens the gallery.
     */
    public void onClickPhoto() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        adapter.add("Camera");
        adapter.add("Gallery");
        Configs.createListDialog(this, getResources().getString(R.string.arb_str_select_photos), adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            onClickCamera();
                        } else {
                            onClickGallery();
                        }
                    }
                }).show();
    }

    /**
     * The output file's Uri is stored in mFileUri before launching, because the camera writes to
     * EXTRA_OUTPUT and the 125 result is cropped from that file rather than from the returned
     * intent.
     */
    public void onClickCamera() {
        try {
            File outputFile = Configs.getOutputImageFile(ProfileActivity.this);
            if (outputFile == null) {
                Configs.createErrorAlertDialog(this, "Alert",
                        "Cannot create image file from camera.").show();
            } else {
                mFileUri = Uri.fromFile(outputFile);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra("return-data", true);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
                cameraIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(cameraIntent, 125);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Configs.createErrorAlertDialog(this, "Alert", "Your device doesn't support capturing images!").show();
        }
    }

    /**
     * The picked image's Uri comes back in the result intent for request 100 and goes straight to
     * cropImage.
     */
    public void onClickGallery() {
        try {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
            galleryIntent.setType("vnd.android.cursor.dir/image");
            galleryIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, 100);
        } catch (Exception e) {
            e.printStackTrace();
            Configs.createErrorAlertDialog(this, "Alert", "Your device doesn't support gallery images!").show();
        }
    }

    /**
     * A null Uri does nothing. The crop is square (aspect 1:1) and scaled to 480 by 480; with
     * return-data false the result is written to mFileCropUri, which uploadPhoto reads when
     * request 130 returns.
     */
    private void cropImage(Uri picUri) {
        if (picUri != null) {
            try {
                File outputFile = Configs.getOutputImageFile(ProfileActivity.this);
                if (outputFile == null) {
                    Configs.createErrorAlertDialog(this, "Alert",
                            "Cannot create crop image file.").show();
                } else {
                    // call the standard crop action intent (the user device may not support it)
                    Intent cropIntent = new Intent("com.android.camera.action.CROP");
                    cropIntent.setDataAndType(picUri, "image/*");
                    cropIntent.putExtra("crop", "true");
                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);
                    cropIntent.putExtra("scale", true);
                    cropIntent.putExtra("scaleUpIfNeeded", true);
                    cropIntent.putExtra("outputX", 480);
                    cropIntent.putExtra("outputY", 480);
                    cropIntent.putExtra("setWallpaper", false);
                    cropIntent.putExtra("return-data", false);
                    // notice that we still refer to the MediaStore.EXTRA_OUTPUT
                    mFileCropUri = Uri.fromFile(outputFile);
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileCropUri);
                    startActivityForResult(cropIntent, 130);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Configs.createErrorAlertDialog(this, "Alert", "Your device doesn't support cropping images!").show();
            }
        }
    }

    /**
     * Chains the steps: gallery (100) or camera (125) leads to cropImage, and a crop (130) leads
     * to uploadPhoto. Any result other than RESULT_OK stops the chain at that step without a
     * message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    // Only the gallery result carries the Uri in its intent; the camera case
                    // relies on the saved mFileUri instead.
                    Uri selectedImage = data.getData();
                    cropImage(selectedImage);
                    break;
                case 125:
                    cropImage(mFileUri);
                    break;
                case 130:
                    uploadPhoto();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Works out a file path and MIME type for the crop output, checks that the file decodes to a
     * bitmap, then starts the upload, whose reply arrives in onResponse as UPLOAD_PROFILE_IMAGE.
     */
    private void uploadPhoto() {
        try {
            String filePath = null, fileType = null;
            // A path containing "/external/" is treated as a media-store Uri and resolved through
            // Configs; any other is taken as a plain file path.
            if (mFileCropUri.getPath().contains("/external/")) {
                fileType = Configs.getMimeType(this, mFileCropUri);
                filePath = Configs.convertImageUriToFile(this, mFileCropUri);
            } else {
                filePath = mFileCropUri.getPath();
                // The type comes from the extension: "crop_1.jpg" gives "jpg", which maps to
                // "image/jpeg" and passes the check below; no extension leaves fileType null and
                // the image is refused.
                String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                if (extension != null) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    fileType = mime.getMimeTypeFromExtension(extension);
                }
            }
            if ((fileType != null && fileType.contains("image"))) {
                // Decoding the file proves it is a readable image before any upload starts.
                mNewBitmap = Configs.getBitmapFromUri(Uri.parse(filePath));
                if (mNewBitmap != null) {
                    Utils.ShowProgressDialog(this, "Uploading profile image");
                    fileUploadController.uploadProfileImage("temp", filePath);
                } else {
                    Configs.createErrorAlertDialog(this, "Error", "Cannot get image.").show();
                }
            } else {
                mNewBitmap = null;
                Configs.createErrorAlertDialog(this, "Error", "Not supported image.").show();
            }
        } catch (Throwable e) {
            Configs.createErrorAlertDialog(this, "Error", "Please choose image to upload.").show();
        }
    }

    /**
     * With an empty phoneNumberList it closes the progress dialog; with entries left it keeps the
     * dialog showing.
     */
    private void syncContacts() {
        if (phoneNumberList.size() <= 0) {
            Utils.HideDialog();
        }
    }

    /**
     * Removal uses Person equality, and the synced list is emptied afterwards so the same entries
     * are not removed twice.
     */
    private void removeLastSyncedPhoneNumbers() {
        for (Person person : syncedPhoneNumber) {
            phoneNumberList.remove(person);
        }
        syncedPhoneNumber.clear();
    }

    /**
     * Reads every phone row sorted by display name and keeps only numbers that match
     * Patterns.PHONE; because rows arrive in name order, a number shared by two contacts keeps the
     * name that sorts first.
     */
    public void loadPhoneContacts() {
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                null,
                null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (Patterns.PHONE.matcher(phoneNumber).matches()) {
                AddPhoneNumberToList(new Person(null, name, phoneNumber, false));
            }
        }
        phones.close();
    }

    /**
     * A linear scan per insert, so n contacts cost on the order of n squared comparisons. Numbers
     * compare as exact strings, so "555 0100" and "5550100" are both kept.
     */
    private void AddPhoneNumberToList(Person person) {
        boolean alreadyExist = false;
        for (int i = 0; i < phoneNumberList.size(); i++) {
            Person tempPeron = phoneNumberList.get(i);
            if (tempPeron.getNumber().equals(person.getNumber())) {
                alreadyExist = true;
                break;
            }
        }
        if (!alreadyExist) {
            phoneNumberList.add(person);
        }
    }

    /**
     * Each branch handles one task's reply; dialogs opened before the matching request are closed
     * here.
     */
    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String message, Object... args) {
        if (task == Enums.ApiTask.UPDATE_PHONE) {
            Utils.HideDialog();
            if (status) {
                // The phone text shown in the view is saved into the stored user, then the device
                // contacts are loaded and syncContacts decides whether the new progress dialog can
                // close at once.
                userPreferences.getUser().setPhone(textViewProfilePhone.getText().toString());
                userPreferences.setUser(userPreferences.getUser());
                textViewProfilePhone.setVisibility(View.GONE);

                loadPhoneContacts();
                Utils.ShowProgressDialog(this, "Syncing Phone Numbers");
                syncContacts();
            } else {
                Toast.makeText(this, "Error on Updating Phone Number!", Toast.LENGTH_SHORT).show();
            }
        } else if (task == Enums.ApiTask.SYNC_PHONE_CONTACTS) {
            if (status) {
                // On a successful sync, entries already synced leave the pending list, and
                // syncContacts closes the dialog once nothing is left.
                String newSyncHash = (String) args[0];
                //-- clear synced phones
                removeLastSyncedPhoneNumbers();
                syncContacts();
            } else {
                Toast.makeText(this, "Error on Loading Contacts!", Toast.LENGTH_SHORT).show();
                Utils.HideDialog();
            }
        } else if (task == Enums.ApiTask.UPLOAD_PROFILE_IMAGE) {
            Utils.HideDialog();
            if (status) {
                // args[0] carries the new photo URL.
                String profile_image_url = (String) args[0];
                User user = userPreferences.getUser();
                // Writes the new URL into the stored user and shows that user, whose profile this
                // is (only the own profile uploads).
                user.setProfile_image(profile_image_url);
                userPreferences.setUser(user);
                userToShow = user;
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                loadProfileImage();
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } else if (task == Enums.ApiTask.CAN_FRIEND_REQUEST) {
            // A positive reply enables the add button at full opacity; a refusal with message
            // "requested" means a request is already pending, so a tick is shown but clicks stay
            // inert; any other refusal leaves the button dimmed.
            if (status) {
                imageViewAdd.setAlpha(255);
                canSendRequest = true;
            } else {
                if (message.equals("requested")) {
                    imageViewAdd.setAlpha(255);
                    imageViewAdd.setImageResource(R.drawable.icon_tick);
                }
            }
        } else if (task == Enums.ApiTask.SEND_FRIEND_REQUEST) {
            // A failed send shows nothing and leaves the button as it was.
            if (status) {
                Toast.makeText(ProfileActivity.this, "Friend request successfully sent", Toast.LENGTH_SHORT).show();
                // The request is pending now, so further clicks send nothing.
                canSendRequest = false;
                imageViewAdd.setImageResource(R.drawable.icon_tick);
            }
        }
    }

    /**
     * Last seen scroll offset of the main scroll view, compared on each scroll event.
     */
    int scrollY = 0;
    boolean scrollDown = false;
    /**
     * True unless onResume found another user's id; initClickListeners and setUserInfo both branch
     * on it.
     */
    boolean isMyProfile = true;
    boolean canSendRequest = false;
    /**
     * Camera output file, kept in saved state; mFileCropUri is the crop output, also kept there.
     */
    private Uri mFileUri;
    private Uri mFileCropUri;
    /**
     * The decoded crop result, used to check that the file is an image before uploading.
     */
    private Bitmap mNewBitmap = null;

    /**
     * An empty value gets a prompt on the own profile, a blank on others, and the activity status
     * always falls back to a default line. The privacy checks run last so they override any text,
     * fallbacks included: a user at "Paris" whose location privacy denies this viewer shows an
     * empty location.
     */
    private void setUserInfo() {

        if (isMyProfile) {
            textViewMyProfile.setVisibility(View.VISIBLE);
        } else {
            textViewMyProfile.setVisibility(View.GONE);
        }

        textViewProfileName.setText(userToShow.getUserName());

        if (!Utils.IsNullOrEmpty(userToShow.getPhone())) {
            textViewProfilePhone.setText(userToShow.getPhone());
        } else if (isMyProfile) {
            textViewProfilePhone.setText("Please set your phone number");
        } else {
            textViewProfilePhone.setText("");
        }

        String lastLocation = userToShow.getLocation();
        if (!Utils.IsNullOrEmpty(lastLocation)) {
            textViewLastLocation.setText("At " + lastLocation);
        } else if (isMyProfile) {
            textViewLastLocation.setText("Please set your location");
        } else {
            textViewLastLocation.setText("");
        }

        String activityStatus = userToShow.getActivityStatus();
        if (!Utils.IsNullOrEmpty(activityStatus)) {
            textViewActivityStatus.setText(activityStatus);
        } else {
            textViewActivityStatus.setText("Hey there! I am using PoondiApp");
        }

        if(!PrivacyUtils.canAccessInfo(this,userToShow.getLocationPrivacy(),userToShow.getUserId(),
                PrivacyPreferences.Privacy.LOCATION)){
            textViewLastLocation.setText("");
        }

        if(!PrivacyUtils.canAccessInfo(this,userToShow.getActivityStatusPrivacy(),userToShow.getUserId(),
                PrivacyPreferences.Privacy.ACTIVITY_STATUS)){
            textViewActivityStatus.setText("");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so exactly one registration exists while the
        // screen is in front.
        unregisterReceiver(dataUpdateReceiver);
    }

    /**
     * Acts only when the broadcast's "userId" matches the shown user; it reloads that user from
     * the DB, then refreshes the text and the photo.
     */
    BroadcastReceiver dataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int userId = intent.getExtras().getInt("userId");
            if (userId == userToShow.getUserId()) {
                userToShow = poondiAppDB.getUserById(userId);
                setUserInfo();
                loadProfileImage();
            }
        }
    };

    /**
     * Any user not marked male gets the female icon.
     */
    private int getDefaultIcon(User user) {
        return !user.isMale() ? R.drawable.female_icon : R.drawable.male_icon;
    }
    /**
     * Returns a new ARGB_8888 bitmap of the same size, blurred at radius 25, the largest
     * ScriptIntrinsicBlur accepts. The input bitmap is recycled, so callers must not use it
     * afterwards, and the RenderScript context is destroyed before returning.
     */
    public Bitmap blurBitmap(Bitmap bitmap) {
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Initialize RenderScript and the script to be used
        RenderScript rs = RenderScript.create(getApplicationContext());
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // Create the input/output Allocations
        Allocation allIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation allOut = Allocation.createFromBitmap(rs, outBitmap);
        blurScript.setRadius(25f);
        blurScript.setInput(allIn);
        blurScript.forEach(allOut);
        allOut.copyTo(outBitmap);
        bitmap.recycle();
        rs.destroy();
        return outBitmap;
    }
    /**
     * Holds the callback while the system prompt is open, so onRequestPermissionsResult can report
     * to it.
     */
    OnPermissionResultListener permissionResultListener;

    /**
     * Above LOLLIPOP both permissions must already be granted for an immediate callback; otherwise
     * the system prompt asks for both and the answer arrives in onRequestPermissionsResult. At or
     * below LOLLIPOP permissions are granted at install time, so it calls back at once.
     */
    private void checkPermission(OnPermissionResultListener permissionResultListener) {
        this.permissionResultListener = permissionResultListener;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            String[] permissions = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };

            try {
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

                    if (permissionResultListener != null) {
                        permissionResultListener.permissionGranted();
                    }

                } else {
                    requestPermissions(permissions, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                }
            } catch (Exception e) {
                // An exception is only logged, and the listener is not called, so the click ends
                // silently.
                e.printStackTrace();
            }
        } else {
            if (permissionResultListener != null) {
                permissionResultListener.permissionGranted();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // Only the first result decides, and it answers CAMERA, the first permission
                // requested; an empty result array, as from a cancelled prompt, counts as a
                // rejection.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    if (permissionResultListener != null) {
                        permissionResultListener.permissionGranted();
                    }
                } else {
                    if (permissionResultListener != null) {
                        permissionResultListener.permissionRejected();
                    }
                }
                return;
            }
        }
    }
}
