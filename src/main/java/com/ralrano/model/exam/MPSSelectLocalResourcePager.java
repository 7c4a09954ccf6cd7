/*
 * Lets the user pick local images, up to a per-call limit, or a single video from the device media
 * store, grouped by bucket folder. onCreate reads how many items are already chosen and whether
 * video mode is on, then init wires the views; if storage is available, initThreadSelectPic
 * installs the grid click handler and getImageFolderData starts a worker that fills mFolderList
 * from a grouped media query. That worker posts message 6, which loads the grid items in a second
 * worker through getImageListData, and message 2, which builds the folder list adapter. Loaded
 * items come back to the main thread as message 15, and per-folder lists are cached in
 * mImageListMap by folder index. Selection is kept both as a flag on each SDCardChildBean and in
 * mSelectList, and a chosen or recorded video is returned under the "video" extra.
 */
package com.ralrano.model.exam;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.media.MPSVideoCapturePager;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.GKSDCardUtils;
import com.ralrano.utils.GKThumbUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LocalImageLoader;
import com.ralrano.views.ImageViewCustom;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as both the screen and the click listener for the back button, the complete button, the
 * folder header and the dimmed folder container.
 */
public class MPSSelectLocalResourcePager extends BaseActivity implements View.OnClickListener {

    /**
     * Set to each new instance in onCreate and reset to null in onDestroy, so it is null once the
     * latest instance is destroyed.
     */
    public static MPSSelectLocalResourcePager mActivity = null;

    LayoutInflater mInflater = null;
    ContentResolver mContentResolver = null;
    /**
     * Column order matters: getImageListData reads path, id, description and size by index 0 to 3.
     */
    private static final String[] STORE_IMAGES = { MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DESCRIPTION,
            MediaStore.Images.Media.SIZE };

    /**
     * Same column order as STORE_IMAGES, so the video rows are read with the same indexes.
     */
    private static final String[] STORE_VIDEO = { MediaStore.Video.Media.DATA,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DESCRIPTION,
            MediaStore.Video.Media.SIZE };

    /**
     * Views of one grid cell, stored as the view's tag so recycled cells skip the lookups.
     * photo_video is the camera/recorder/empty tile, imageView the thumbnail, ll_select the
     * selection overlay and video_img the play badge.
     */
    class Holder {
        ImageViewCustom imageView;
        RelativeLayout ll_select;
        RelativeLayout photo_video;
        ImageView video_img;

        ImageView photo_vidio_img;
        TextView photo_vidio_tv;

    }

    /**
     * Views of one folder row, kept as the row's tag in ImageFolderAdapter.
     */
    class FolderItemHolder {
        ImageViewCustom imageView;
        TextView tv_name;
        TextView tv_count;
    }

    private TextView mTitle;
    private ImageView mBack;
    private ImageView mArrow;
    private LinearLayout mLayout_complete;
    private LinearLayout mLayout_head_category;
    private LocalImageLoader mImageLoader;
    private Cursor mCursor;
    private ListView mCategoryList;
    private FrameLayout mLayout_listview;
    private GridView mGridView = null;
    /**
     * The list the grid currently shows. Message 15 replaces it with the worker's list, and the
     * grid click handler reads from it by position.
     */
    private ArrayList<SDCardChildBean> mImageList = new ArrayList<SDCardChildBean>();// 记录加载的图片
    /**
     * Index 0 is always the "All" entry added first by getImageFolderData, and real buckets follow
     * from index 1, so a bucket's index here is also its key in mImageListMap.
     */
    private ArrayList<ImageFolderBean> mFolderList = new ArrayList<MPSSelectLocalResourcePager.ImageFolderBean>();// 分组名称
    /**
     * Written from worker threads and cleared in onDestroy, always under the map's own monitor
     * through getCachedList and putCachedList. Cached lists hold the same bean objects the grid
     * shows, so selection flags survive switching folders.
     */
    private HashMap<Integer, ArrayList<SDCardChildBean>> mImageListMap = new HashMap<Integer, ArrayList<SDCardChildBean>>();// 记录加载过的文件夹的list数据

    private MyImageAdapter mImageAdapter = null;
    private ImageFolderAdapter mFolderAdapter = null;

    /**
     * Computed in onCreate as 8 minus the count already chosen by the caller.
     */
    private int mCanSelectNum = 0; // 当前还可以选择的图片数量
    /**
     * Holds the same bean objects as the grid lists, so a bean's chose flag and its presence here
     * change together in the click handler.
     */
    private ArrayList<SDCardChildBean> mSelectList = new ArrayList<SDCardChildBean>();// 选中的图片list
    private int mFolderImageWidth = 0; // 文件夹图片宽度

    private String mFolderName = "";
    /**
     * Never changed in this class, so the image loader is always called with false as its last
     * argument.
     */
    private boolean mLoadImageFlag = true;
    /**
     * Index into mFolderList; 0 means "All", which is also the only case that shows the camera,
     * recorder and empty tiles.
     */
    private int mSelectFolder = 0;
    /**
     * Output file handed to the camera in takePhoto.
     */
    private String mTaskPhotoPath;
    /**
     * Placeholder value; onCreate overwrites it before init reads it.
     */
    private int mCategory_height = 480;
    private int mChoosedCount = 0;
    private boolean mIsChoseVideo = false; // 是否选择视频


    /**
     * Request codes that let onActivityResult tell the camera result from the recorder result.
     */
    private static final int CAMERA_WITH_DATA = 0;
    private static final int VIDEO_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_local_resorce_page);
        mActivity = this;
        // The caller passes how many items it already holds and whether a video is wanted; both
        // default when the extra is missing.
        mChoosedCount = getIntent().getIntExtra("has_choosed_count", 0);
        mIsChoseVideo = getIntent().getBooleanExtra("isVideo", false);
        // Example: has_choosed_count of 3 leaves 5 picks. A count of 8 or more gives 0 or less,
        // and then the limit check in the grid handler rejects every image.
        mCanSelectNum = 8 - mChoosedCount;
        mContentResolver = getContentResolver();
        mInflater = LayoutInflater.from(this);
        mImageLoader = LocalImageLoader.getInstance(this);

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        // Folder thumbnails are 90dp wide, converted to pixels for this screen.
        mFolderImageWidth = GeneralTools.dip2px(getApplicationContext(), 90);
        // Two thirds of the screen height after taking off 20dp. Example: 1920px at density 3
        // gives (1920 - 60) * 2 / 3 = 1240px.
        mCategory_height = (int) ((metric.heightPixels - metric.density * 20) * 2 / 3);
        // Must run after mCategory_height is set, because init leads to initThreadSelectPic, which
        // sizes the folder list with it.
        init();
    }

    private void init() {
        mTitle = (TextView) findViewById(R.id.select_title_tv);
        mBack = (ImageView) findViewById(R.id.select_back_img);
        mArrow = (ImageView) findViewById(R.id.iv_arrow);
        // The folder arrow is hidden in video mode, though the header still toggles the list.
        if (mIsChoseVideo) {
            mArrow.setVisibility(View.GONE);
        }
        mLayout_complete = (LinearLayout) findViewById(R.id.selsect_complete_layout);
        mLayout_head_category = (LinearLayout) findViewById(R.id.selsect_chose_layout);
        mLayout_head_category.setOnClickListener(this);
        mCategoryList = (ListView) findViewById(R.id.listView1);
        // Picking a folder records its name and index, retitles the screen, reloads the grid and
        // closes the list.
        mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // mFolderName and mSelectFolder must be set before getImageListData, which takes
                // its snapshot of both when it is called.
                mFolderName = mFolderList.get(position).name;
                mSelectFolder = position;
                if (mFolderAdapter != null) {
                    mFolderAdapter.notifyDataSetChanged();
                }
                // Index 0 is the "All" entry, whose title follows the device language instead of
                // the stored name.
                if (mSelectFolder == 0) {
                    mTitle.setText(GeneralTools.isZh(MPSSelectLocalResourcePager.this) ? "全部" : "All");
                } else {
                    mTitle.setText(mFolderName);
                }
                getImageListData();
                mLayout_listview.setAnimation(AnimationUtils.loadAnimation(MPSSelectLocalResourcePager.this, R.anim.push_down_in));
                mLayout_listview.setVisibility(View.GONE);
                // Re-enables the grid that onClick disabled when the list was opened.
                mGridView.setEnabled(true);
            }
        });
        mLayout_listview = (FrameLayout) findViewById(R.id.layout_listview);
        mBack.setOnClickListener(this);
        mGridView = (GridView) findViewById(R.id.selsect_list_gv);
        mLayout_complete.setOnClickListener(this);

        // The complete button stays disabled until a tap leaves mSelectList non-empty.
        mLayout_complete.setEnabled(false);

        // The folder container starts hidden. Registering the click listener after
        // setClickable(false) makes it clickable again, which is how taps on the dimmed area reach
        // onClick.
        mLayout_listview.setVisibility(View.GONE);
        mLayout_listview.setFocusable(false);
        mLayout_listview.setClickable(false);
        mLayout_listview.setOnClickListener(this);

        // Without storage nothing is loaded; the one-button dialog only closes the screen.
        if (!GKSDCardUtils.isSDCardAvailable()) {
            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.sdcard_unmount);
            builder.setOnPositiveClickListener(
                    ralrano.core.R.string.dialog_btn_confirm,
                    new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dlg) {
                            dlg.dismiss();
                            MPSSelectLocalResourcePager.this.finish();
                        }
                    }
            );
            builder.create().show();
        } else {
            initThreadSelectPic();
        }
    }

    /**
     * 多张图片选择
     */
    private void initThreadSelectPic() {
        // 文件夹列表高度
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mCategory_height);
        // Limits the folder list to the height computed in onCreate so it does not cover the whole
        // screen.
        mCategoryList.setLayoutParams(params);

        // Grid taps follow two rule sets: video mode keeps one selected video, while image mode
        // handles the tiles on "All" and otherwise toggles images up to the limit.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // In image mode on "All", positions 0 to 2 hold the placeholder beans added by
                // getImageListData.
                SDCardChildBean mb = mImageList.get(position);
                // In video mode, selecting a new video replaces any earlier one, and tapping the
                // selected video clears it.
                if (mIsChoseVideo) {// 选择视频
                    if (mb.getChose() == 0) {// 未选择
                        if (mb.getSize() <= 52428800L) { // 50MB
                            // Clearing before adding keeps mSelectList at most one entry long in
                            // video mode.
                            mSelectList.clear();
                            mb.setChose(1);
                            mSelectList.add(mb);
                            // Drops the flag from every other bean in the shown list so only one
                            // overlay is drawn.
                            for (int i = 0; i < mImageList.size(); i++) {
                                if (mImageList.get(i) != mb) {
                                    mImageList.get(i).setChose(0);
                                }
                            }

                            mImageAdapter.notifyDataSetChanged();
                            mLayout_complete.setEnabled(true);
                        } else {
                            Toast.makeText(MPSSelectLocalResourcePager.this, ralrano.core.R.string.super_create_mobiletask_size_limit, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mb.setChose(0);
                        mSelectList.remove(mb);
                        mImageAdapter.notifyDataSetChanged();
                        if (mSelectList.size() != 0) {
                            mLayout_complete.setEnabled(true);
                        } else {
                            mLayout_complete.setEnabled(false);
                        }
                    }

                } else {
                    // On "All" in image mode, the first three positions are the camera, the
                    // recorder and an empty tile rather than media.
                    if ((mSelectFolder == 0) && (position == 0)) { //拍照
                        takePhoto();
                    } else if ((mSelectFolder == 0) && (position == 1)) { // 拍视频
                        Intent intent = new Intent(MPSSelectLocalResourcePager.this, MPSVideoCapturePager.class);
                        startActivityForResult(intent, VIDEO_CAPTURE);
                    } else if ((mSelectFolder == 0) && (position == 2)) { //空图片

                    } else {
                        if (mb.getChose() == 0) {
                            // Rejects a pick once the list already holds mCanSelectNum items.
                            // Example: with mCanSelectNum 5, four selected gives 4 > 4, false, so
                            // the fifth is added, and five selected gives 5 > 4, so a toast is
                            // shown.
                            if (mSelectList.size() > (mCanSelectNum - 1)) {
                                Toast.makeText(MPSSelectLocalResourcePager.this, ralrano.core.R.string.super_create_mobiletask_limit, Toast.LENGTH_SHORT).show();
                            } else {
                                if (mb.getSize() <= 52428800L) { // 50MB
                                    mb.setChose(1);
                                    mSelectList.add(mb);
                                } else {
                                    Toast.makeText(MPSSelectLocalResourcePager.this, ralrano.core.R.string.super_create_mobiletask_size_limit, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            mb.setChose(0);
                            mSelectList.remove(mb);
                        }
                        // Runs after every image tap, including rejected ones, so the overlays and
                        // the complete button always match mSelectList.
                        mImageAdapter.notifyDataSetChanged();
                        if (mSelectList.size() != 0) {
                            mLayout_complete.setEnabled(true);
                        } else {
                            mLayout_complete.setEnabled(false);
                        }
                    }
                }

            }
        });

        // Folder loading starts only after the grid listener is in place.
        getImageFolderData();
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // A result of 0 goes on to the camera, 1 and 2 show the space and permission toasts, and
        // any other value does nothing.
        int result = GKSDCardUtils.checkSDCard();
        if (result == 0) {
            File dirs = new File(Constants.GIKOO_PUBLIC_DIR
                    + "images/");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }

            // The file name is the MD5 of the token plus ".jpg", so each capture under the same
            // token writes to the same file.
            String taskName = EncryptUtil.getMD5String(AppConfig.getToken())
                    + ".jpg";
            mTaskPhotoPath = dirs.getAbsolutePath() + "/" + taskName;
            Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image to mTaskPhotoPath.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(mTaskPhotoPath)));

            startActivityForResult(intent, CAMERA_WITH_DATA);
        } else if (result == 1) {
            GeneralTools.showToast(this, ralrano.core.R.string.mt_sdcard_space_limit);
        } else if (result == 2) {
            GeneralTools.showToast(this, ralrano.core.R.string.mt_sdcard_permission_limit);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A taken photo closes the screen on success; any other result code leaves it open.
            case CAMERA_WITH_DATA:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case VIDEO_CAPTURE:
                if (resultCode == RESULT_OK) {
                    // A recorded video only closes this screen when the capture page returns data.
                    // Its path, thumbnail and duration are logged here, and it is returned under
                    // "video" as a chosen video is.
                    if (data != null) {
                        String path = data.getStringExtra("video-path");
                        String thumb = data.getStringExtra("video-thumb");
                        long duration = data.getLongExtra("video-duration", 0);
                        Log.v("tbp", "path:" + path);
                        Log.v("tbp", "thumb:" + thumb);
                        Log.v("tbp", "duration:" + duration);
                        // Type 1 marks the bean as a video, the same value getImageListData gives
                        // video rows.
                        SDCardChildBean video = new SDCardChildBean();
                        video.setRealPath(path);
                        video.setThumbPath(thumb);
                        video.setType(1);
                        setResult(RESULT_OK, new Intent().putExtra("video", video));
                        finish();
                    }
                }

                break;
            default:
                // Other request codes are passed on to the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Back first closes an open folder list; only when the list is hidden does it leave the
        // screen.
        if (v == mBack) {
            if (mLayout_listview.getVisibility() == View.VISIBLE) {// 文件夹是展开状态
                mLayout_listview.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
                mLayout_listview.setVisibility(View.GONE);
                mGridView.setEnabled(true);
            } else {
                finish();
            }
        } else if (v == mLayout_complete) {
            // In video mode the single selected bean goes back to the caller. The button is
            // enabled only while mSelectList is non-empty, so index 0 exists.
            if (mIsChoseVideo) {
                Intent intent = new Intent();
                intent.putExtra("video", mSelectList.get(0));
                setResult(RESULT_OK, intent);
            } else {// 图片
                if (mSelectList != null) {
                    mSelectList.size();
                }
            }
            finish();
        } else if ((v == mLayout_head_category)
                || (v == mLayout_listview)) {
            // Tapping the header or the dimmed area toggles the folder list, in image and video mode.
            // The grid is disabled while the list is open so taps cannot reach it.
            if (mLayout_listview.getVisibility() == View.VISIBLE) {//文件夹展开状态,需要合并起来
                mGridView.setEnabled(true);
                mLayout_listview.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
                mLayout_listview.setVisibility(View.GONE);
            } else {
                mLayout_listview.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_out));
                mLayout_listview.setVisibility(View.VISIBLE);
                mGridView.setEnabled(false);
            }
            // Each toggle scrolls the folder list to the current folder.
            mCategoryList.setSelection(mSelectFolder);
        }

    }


    /**
     * 填充图片分类数据
     */
    private void getImageFolderData() {
        // Cleared on the main thread before the worker refills it.
        mFolderList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = getContentResolver();
                // The "All" entry takes its name from the device language and its thumbnail from
                // the first bucket that yields an image path.
                ImageFolderBean firstBean = new ImageFolderBean();
                if (!mIsChoseVideo) {
                    firstBean.name = GeneralTools.isZh(MPSSelectLocalResourcePager.this) ? "全部" : "All";
                } else {
                    firstBean.name = GeneralTools.isZh(MPSSelectLocalResourcePager.this) ? "全部" : "All";
                }
                // Added first so "All" is always index 0 and the buckets start at 1.
                mFolderList.add(firstBean);
                // The selection string closes the parenthesis the media provider puts around the
                // WHERE clause and opens a new one, so the query runs as WHERE (0==0) GROUP BY
                // (bucket_display_name) and returns one row per bucket with its image count (video
                // count in video mode) in column 1.
                try {
                    // 按照 bucket_display_name 分组统计图片数量
                    mCursor = resolver.query(mIsChoseVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{"bucket_display_name", "COUNT(bucket_display_name)",},
                            "0==0) GROUP BY (bucket_display_name", null,
                            null);
                    /**
                     * cursor不为空时
                     */
                    if (mCursor != null) {
                        /**
                         * 循环获取每个文件夹中的图片数量
                         */
                        while (mCursor.moveToNext()) {
                            // One bean per grouped row: column 0 is the bucket name and column 1
                            // the count.
                            ImageFolderBean imageFolderBean = new ImageFolderBean();
                            imageFolderBean.name = mCursor.getString(0);
                            imageFolderBean.count = mCursor.getInt(1);
                            // Fills path, id and orientation with the newest image of the bucket,
                            // running one extra query per bucket on this worker thread.
                            getFolderBitmap(imageFolderBean);
                            // The first bucket that finds an image lends its thumbnail to "All";
                            // later buckets leave it as it is.
                            if (TextUtils.isEmpty(firstBean.path)) {
                                firstBean.path = imageFolderBean.path;
                                firstBean.id = imageFolderBean.id;
                                firstBean.orientation = imageFolderBean.orientation;
                            }
                            mFolderList.add(imageFolderBean);
                        }
                        // Both messages run on the main thread in the order sent, so the grid load
                        // starts before the folder adapter is built.
                        handler.sendEmptyMessage(6);// 加载相应文件夹下的图片数据
                        handler.sendEmptyMessage(2);// 通知更新图片分类的数据
                    }
                } catch (Exception e) {
                    Log.e("MPSSelectLocalResourcePager", "load folders failed", e);
                    // On failure the same messages are still posted, so the screen is set up with
                    // whatever mFolderList holds by then.
                    handler.sendEmptyMessage(6);
                    handler.sendEmptyMessage(2);
                } finally {
                    // The shared cursor field is closed and reset on every path out of the query.
                    if (mCursor != null) {
                        mCursor.close();
                        mCursor = null;
                    }
                }
            }
        }).start();
    }


    /**
     * 根据文件夹名查询图片
     *
     * @param imageFolderBean
     */
    private void getFolderBitmap(ImageFolderBean imageFolderBean) {
        // Queries only images in the named bucket, newest first, and reads only the first row. A
        // bucket with no images leaves path null and id and orientation at 0.
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.ORIENTATION},
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?", new String[]{imageFolderBean.name},
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                imageFolderBean.path = cursor.getString(0);
                imageFolderBean.id = cursor.getLong(1);
                imageFolderBean.orientation = cursor.getInt(2);
            }
            cursor.close();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is cleared under its lock because a worker thread may still be calling
        // putCachedList.
        if (mImageList != null) {
            mImageList.clear();
        }
        if (mImageListMap != null) {
            synchronized (mImageListMap) {
                mImageListMap.clear();
            }
        }
        mActivity = null;
    }

    /**
     * Returns the cached list object itself, not a copy, or null when that folder has not been
     * loaded yet.
     */
    private ArrayList<SDCardChildBean> getCachedList(int folder) {
        synchronized (mImageListMap) {
            return mImageListMap.get(folder);
        }
    }

    /**
     * Replaces any list already stored for that folder index.
     */
    private void putCachedList(int folder, ArrayList<SDCardChildBean> list) {
        synchronized (mImageListMap) {
            mImageListMap.put(folder, list);
        }
    }

    /**
     * count comes from the grouped query, and id, path and orientation describe the bucket's
     * newest image; for "All" they are copied from the first bucket with an image.
     */
    class ImageFolderBean {
        int count;
        long id;
        String name = "";
        String path;
        int orientation;
    }

    /**
     * Built during construction on the main thread, so the workers' messages are handled there and
     * may touch views and adapters.
     */
    Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Reloads the grid for the folder selected at the moment the message is handled.
                case 6:
                    getImageListData();// 加载文件夹下的所有图片信息
                    break;
                // Redraws the grid without changing its list.
                case 12:
                    if (mImageAdapter != null) {
                        mImageAdapter.notifyDataSetChanged();
                    }
                    break;
                case 15:
                    // mImageList is replaced with the list sent by the worker. The grid click
                    // handler indexes into mImageList by position, so it must be the same list the
                    // adapter shows. A list loaded for a folder that is no longer selected is dropped.
                    if (msg.arg1 != mSelectFolder) {
                        break;
                    }
                    mImageList = (ArrayList<SDCardChildBean>) msg.obj;
                    // The first delivery creates the adapter and attaches it to the grid; later
                    // ones swap its list and redraw.
                    if (mImageAdapter == null) {
                        mImageAdapter = new MyImageAdapter();
                        mImageAdapter.setImageList(mImageList);
                        mGridView.setAdapter(mImageAdapter);
                    } else {
                        mImageAdapter.setImageList(mImageList);
                        mImageAdapter.notifyDataSetChanged();
                    }
                    break;
                // Marks the result as cancelled without closing the screen.
                case 22:
                    setResult(RESULT_CANCELED);
                    break;
                // The first delivery creates and attaches the folder adapter; later ones only
                // redraw it.
                case 2:
                    if (mFolderAdapter == null) {
                        mFolderAdapter = new ImageFolderAdapter();
                        mCategoryList.setAdapter(mFolderAdapter);
                    } else {
                        mFolderAdapter.notifyDataSetChanged();
                    }
                    break;
                case 3:
                    if (mFolderAdapter != null) {
                        mFolderAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }

        ;
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Hardware back closes an open folder list, otherwise sets RESULT_CANCELED and finishes.
        // The event is consumed in both cases; other keys go to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLayout_listview.getVisibility() == View.VISIBLE) {// 文件夹是展开状态
                mLayout_listview.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
                mLayout_listview.setVisibility(View.GONE);
                mGridView.setEnabled(true);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    /**
     * 从媒体库中加载当前文件夹的图片和视频
     */

    private void getImageListData() {
        // Snapshots the folder index and name so this worker queries and tags the folder chosen
        // when it started, even if the user picks another one meanwhile.
        final int selectFolder = mSelectFolder;
        final String folderName = mFolderName;
        new Thread() {
            public void run() {
                // "All" is rebuilt on each call from the per-bucket lists; the combined list
                // itself is never cached.
                if (selectFolder == 0) {// 全部
                    ArrayList<SDCardChildBean> tempList = new ArrayList<SDCardChildBean>();
                    // Only image mode adds the three placeholder beans, matching the tiles the
                    // adapter draws at positions 0 to 2.
                    if (!mIsChoseVideo) {
                        SDCardChildBean mb1 = new SDCardChildBean();
                        mb1.setType(0);
                        tempList.add(mb1);
                        SDCardChildBean mb2 = new SDCardChildBean();
                        mb2.setType(0);
                        tempList.add(mb2);
                        SDCardChildBean mb3 = new SDCardChildBean();
                        mb3.setType(0);
                        tempList.add(mb3);
                    }
                    // Starts at 1 to skip the "All" entry. Each bucket comes from the cache when
                    // present, otherwise it is queried and then cached.
                    for (int i = 1; (i < mFolderList.size()) && (mFolderList.size() > 1); i++) {
                        ArrayList<SDCardChildBean> list = getCachedList(i);
                        if (list != null) {
                            // Reusing cached beans keeps their selection flags in the combined
                            // view.
                            tempList.addAll(list);
                        } else {
                            ArrayList<SDCardChildBean> list1 = new ArrayList<SDCardChildBean>();
                            // Images are skipped in video mode, but videos are queried in both
                            // modes.
                            if (!mIsChoseVideo) { // 不选视频
                                Cursor course = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES,
                                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
                                        new String[]{mFolderList.get(i).name}, MediaStore.Images.Media.DATE_ADDED + " DESC");
                                if (null != course) {
                                    if (course.moveToFirst()) {
                                        do {
                                            SDCardChildBean mb = new SDCardChildBean();
                                            mb.setRealPath(course.getString(0));
                                            mb.setId(course.getLong(1));
                                            mb.setDescription(course.getString(2));
                                            mb.setSize(course.getLong(3));
                                            mb.setType(0);

                                            // Rows whose file no longer exists on disk are
                                            // dropped.
                                            File file = new File(mb.getRealPath());
                                            if (file.exists()) {
                                                list1.add(mb);
                                            }
                                        } while (course.moveToNext());
                                    }
                                }
                                if (course != null) {
                                    course.close();
                                }
                            }
                            // Sorts by the date_added column shared by images and videos, newest
                            // first.
                            Cursor course2 = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, STORE_VIDEO,
                                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?",
                                    new String[]{mFolderList.get(i).name}, MediaStore.Images.Media.DATE_ADDED + " DESC");

                            if (null != course2) {
                                if (course2.moveToFirst()) {
                                    do {
                                        // Only paths ending in ".mp4", in any letter case, are
                                        // kept. Example: "CLIP.MP4" is kept and "clip.3gp" is
                                        // dropped.
                                        if ((!GeneralTools.isEmpty(course2.getString(0)))
                                                && (course2.getString(0).toLowerCase(Locale.getDefault()).endsWith(".mp4"))) {
                                            SDCardChildBean mb2 = new SDCardChildBean();
                                            mb2.setRealPath(course2.getString(0));
                                            mb2.setId(course2.getLong(1));
                                            mb2.setDescription(course2.getString(2));
                                            mb2.setSize(course2.getLong(3));
                                            mb2.setType(1);

                                            File file1 = new File(mb2.getRealPath());
                                            if (file1.exists()) {
                                                list1.add(mb2);
                                            }
                                        }
                                    } while (course2.moveToNext());
                                }
                            }
                            // Within a bucket, images come first and then videos, each group
                            // newest first.
                            tempList.addAll(list1);
                            if (course2 != null) {
                                course2.close();
                            }
                            // Cached under the bucket's index so later visits to "All" or to this
                            // folder skip the queries.
                            putCachedList(i, list1);
                        }
                    }

                    // arg1 carries the snapshot index so message 15 can drop results for a folder
                    // that is no longer selected.
                    Message msg = handler.obtainMessage();
                    msg.obj = tempList;
                    msg.what = 15;
                    msg.arg1 = selectFolder;
                    handler.sendMessage(msg);

                } else {
                    // A single folder is served from the cache when it is present; otherwise its
                    // images and then its .mp4 videos are queried. The result is stored under
                    // the folder index taken when the load started.
                    ArrayList<SDCardChildBean> list = getCachedList(selectFolder);
                    // Cache miss: images are queried first, then videos.
                    if (list == null) {
                        Cursor course = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
                                new String[]{folderName}, MediaStore.Images.Media.DATE_ADDED + " DESC");

                        list = new ArrayList<SDCardChildBean>();
                        if (null != course) {
                            if (course.moveToFirst()) {
                                do {
                                    SDCardChildBean mb = new SDCardChildBean();
                                    mb.setRealPath(course.getString(0));
                                    mb.setId(course.getLong(1));
                                    mb.setDescription(course.getString(2));
                                    mb.setSize(course.getLong(3));
                                    mb.setType(0);

                                    File file = new File(mb.getRealPath());
                                    if (file.exists()) {
                                        list.add(mb);
                                    }
                                } while (course.moveToNext());
                            }
                        }
                        if (course != null) {
                            course.close();
                        }

                        Cursor course2 = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, STORE_VIDEO,
                                MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?",
                                new String[]{folderName}, MediaStore.Images.Media.DATE_ADDED + " DESC");

                        if (null != course2) {
                            if (course2.moveToFirst()) {
                                do {
                                    if ((!GeneralTools.isEmpty(course2.getString(0)))
                                            && (course2.getString(0).toLowerCase(Locale.getDefault()).endsWith(".mp4"))) {
                                        SDCardChildBean mb2 = new SDCardChildBean();
                                        mb2.setRealPath(course2.getString(0));
                                        mb2.setId(course2.getLong(1));
                                        mb2.setDescription(course2.getString(2));
                                        mb2.setSize(course2.getLong(3));
                                        mb2.setType(1);

                                        File file1 = new File(mb2.getRealPath());
                                        if (file1.exists()) {
                                            list.add(mb2);
                                        }
                                    }
                                } while (course2.moveToNext());
                            }
                        }
                        if (course2 != null) {
                            course2.close();
                        }
                        // Stored under the snapshot index, not the current mSelectFolder.
                        putCachedList(selectFolder, list);
                    }

                    // Posted whether the list came from the cache or from the queries.
                    Message msg = handler.obtainMessage();
                    msg.obj = list;
                    msg.what = 15;
                    msg.arg1 = selectFolder;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }


    /**
     * 图片适配器
     *
     */
    private class MyImageAdapter extends BaseAdapter {
        /**
         * Holds the list passed to setImageList by reference; getItemId returns the position
         * itself.
         */
        private ArrayList<SDCardChildBean> imageList = new ArrayList<SDCardChildBean>();

        /**
         * Stores the reference only; callers must call notifyDataSetChanged to redraw.
         */
        public void setImageList(ArrayList<SDCardChildBean> imageList) {
            this.imageList = imageList;
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // One holder per cell, so a thumbnail that arrives later lands in its own cell.
            final Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.select_pictures_item, null);
                holder = new Holder();
                holder.imageView = (ImageViewCustom) convertView.findViewById(R.id.imageView1);
                holder.ll_select = (RelativeLayout) convertView.findViewById(R.id.linearLayout_select);
                holder.photo_video = (RelativeLayout) convertView.findViewById(R.id.photo_video);
                holder.photo_vidio_img = (ImageView) convertView.findViewById(R.id.photo_video_img);
                holder.photo_vidio_tv = (TextView) convertView.findViewById(R.id.photo_video_tv);
                holder.video_img = (ImageView) convertView.findViewById(R.id.video_img);// 视频播放图标
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Placeholder beans are fetched too, but the tile branches below never read them.
            final SDCardChildBean mb = imageList.get(position);

            // The three tile branches apply only on "All" in image mode, where getImageListData
            // put placeholder beans at positions 0 to 2.
            if ((mSelectFolder == 0) && (position == 0) && !mIsChoseVideo) {// 拍照
                holder.photo_video.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.ll_select.setVisibility(View.GONE);
                holder.video_img.setVisibility(View.GONE);

                holder.photo_vidio_img.setImageResource(R.drawable.ic_v4_mobile_photo);
                holder.photo_vidio_tv.setText(ralrano.core.R.string.image_camera);
            } else if ((mSelectFolder == 0) && (position == 1) && !mIsChoseVideo) {// 视频
                holder.photo_video.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.ll_select.setVisibility(View.GONE);
                holder.video_img.setVisibility(View.GONE);

                holder.photo_vidio_img.setImageResource(R.drawable.ic_v4_mobile_video);
                holder.photo_vidio_tv.setText(ralrano.core.R.string.image_video);
            } else if ((mSelectFolder == 0) && (position == 2) && !mIsChoseVideo) {// 空
                holder.photo_video.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.ll_select.setVisibility(View.GONE);
                holder.video_img.setVisibility(View.GONE);

                holder.photo_vidio_img.setImageResource(R.drawable.ic_v4_mobiletask_null);
                holder.photo_vidio_tv.setText(ralrano.core.R.string.mobile_task_photo_null);
            } else {
                // Media cells: type 0 images go through LocalImageLoader with their media id, type
                // 1 videos through GKThumbUtils.
                holder.photo_video.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (mb.getType() == 0) {
                    holder.video_img.setVisibility(View.GONE);
                    /**
                     * 加载图片
                     */
                    mImageLoader.displayImage(holder.imageView, mb.getRealPath(), R.drawable.image_default,
                            mb.getId(), (mLoadImageFlag) ? false : true);

                } else if (mb.getType() == 1) {
                    holder.video_img.setVisibility(View.VISIBLE);
                    // 获取视频缩略图
                    GKThumbUtils.ThumbEntity entity = GKThumbUtils.getInstance().getThumbnail(GKThumbUtils.ThumbType.Video,
                            mb.getRealPath(), 360, 360, new GKThumbUtils.OnThumbLoadListener() {

                                @Override
                                public void onThumbLoad(GKThumbUtils.ThumbEntity entity, String path) {
                                    if (entity != null) {
                                        // 获取到缩略图
                                        holder.imageView.setImageBitmap(entity.getBitmap());
                                        // 更新缩略图路径
                                        mb.setThumbPath(entity.getPath());
                                        // 刷新列表
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                    if (entity != null) {
                        holder.imageView.setImageBitmap(entity.getBitmap());
                        mb.setThumbPath(entity.getPath());
                    } else {
                        holder.imageView.setImageResource(R.drawable.display_image_onerror);
                    }
                }

                // The overlay follows the bean's chose flag; the tile branches above return before
                // reaching this.
                holder.ll_select.setVisibility((mb.getChose() == 1) ? View.VISIBLE : View.GONE);

            }
            return convertView;
        }
    }

    /**
     * 选择图片
     */
    class ImageObject {
        String localPath = "";
        Bitmap bitmap = null;
    }


    /**
     * 文件夹适配器
     *
     */
    private class ImageFolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Includes the "All" entry at position 0.
            return mFolderList.size();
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
            FolderItemHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.folder_select_item, null);
                holder = new FolderItemHolder();
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
                holder.imageView = (ImageViewCustom) convertView.findViewById(R.id.imageView1);
                convertView.setTag(holder);
            } else {
                holder = (FolderItemHolder) convertView.getTag();
            }
            ImageFolderBean bean = mFolderList.get(position);
            holder.tv_name.setText(bean.name);
            // The "All" row hides its count; INVISIBLE keeps the row layout the same as the
            // others.
            if (position == 0) {
                holder.tv_count.setVisibility(View.INVISIBLE);
            } else {
                holder.tv_count.setVisibility(View.VISIBLE);
                // Shows the bucket's media count from the grouped query through a formatted string
                // resource.
                holder.tv_count.setText(getString(ralrano.core.R.string.sdcard_picture_select_count, bean.count));
            }

            holder.imageView.setCustomBitmapWidth(mFolderImageWidth);

            // Loads the bucket's newest image by path, with its id narrowed to int.
            mImageLoader.displayImage(holder.imageView, bean.path, R.drawable.image_default,
                    (int) bean.id, false);
            return convertView;
        }
    }

}
