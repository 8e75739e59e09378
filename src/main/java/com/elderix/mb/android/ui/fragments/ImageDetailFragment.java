package com.elderix.mb.android.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.elderix.mb.android.R;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.utils.CommonUtils;
import com.elderix.mb.android.utils.image.QimageView;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;
import unnamed.LogHolder;

public class ImageDetailFragment extends EldeRixBaseTabFragment {
    private String imageUrl;
    protected MainActivity activity;

    @Override
    public void setFTag() {
        pageName = "com.elderix.ImageDetailFragment";
    }

    public static String getFTag() {
        return "com.elderix.ImageDetailFragment";
    }

    @Override
    public String getCurrentTag() {
        return "com.elderix.ImageDetailFragment";
    }

    private QimageView imageView;
    private PhotoViewAttacher photoViewAttacher;
    private ProgressBar progressBar2;
    ImageDetailFragment self;

    /**
     * Create a new instance of ImagedetailFragment
     */
    public static ImageDetailFragment newInstance(String imageUrl) {
        ImageDetailFragment f = new ImageDetailFragment();

        // Create a bundle with image ul
        Bundle args = new Bundle();
        // The key "url" must match the one read back in onCreate.
        args.putString("url", imageUrl);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUrl = getArguments() != null ? getArguments().getString("url") : null;
        String protocall = "file://";
        String https = "http";
        if (!imageUrl.startsWith(protocall) && !imageUrl.startsWith(https)) {
            imageUrl = protocall + imageUrl;
        }
        self = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = (QimageView) v.findViewById(R.id.image);
        // The attacher adds pinch zoom to imageView and has to be refreshed through update() once
        // the loaded bitmap is set.
        photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View arg0, float arg1, float arg2) {
            }
        });
        progressBar2 = (ProgressBar) v.findViewById(R.id.loading);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The load starts here rather than in onCreateView, so imageView, progressBar2 and
        // photoViewAttacher are already assigned when the callbacks run.
        ImageLoader.getInstance().displayImage(imageUrl, imageView, new SimpleImageLoadingListener() {
            // Set again at the start of each load in onLoadingStarted.
            boolean cacheHit;

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                LogHolder.getLogger().d("com.elderix", pageName + " begin to load image of :" + imageUri);
                progressBar2.setVisibility(View.VISIBLE);
                // Memory cache keys are checked first. The disk cache file is only looked up when
                // there are no keys, and it counts as a hit only if the file exists.
                List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
                cacheHit = !memCache.isEmpty();
                if (!cacheHit) {
                    File discCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                    if (discCache != null) {
                        cacheHit = discCache.exists();
                    }
                }
                LogHolder.getLogger().d("com.elderix", "Cache exits?" + cacheHit);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar2.setVisibility(View.GONE);
                try {
                    LogHolder.getLogger().d("com.elderix", " loading complete");
                    // Makes the attacher recompute its zoom state for the new drawable. Any
                    // exception is logged, not rethrown, and the progress bar is already hidden by
                    // then.
                    photoViewAttacher.update();
                } catch (Exception e) {
                    CommonUtils.logStackTrace(e, "com.elderix");
                }
                if (cacheHit) {
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                String message = null;
                // Each failure type is mapped to its own message for the user.
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "下载错误" + "，图片不存在";
                        break;
                    case DECODING_ERROR:
                        message = "图片无法显示";
                        break;
                    case NETWORK_DENIED:
                        message = "网络有问题，无法下载";
                        break;
                    case OUT_OF_MEMORY:
                        message = "内存不足," + "图片太大无法显示";
                        // Clears both caches of the shared loader, so every cached image in the
                        // app is dropped, not only this one.
                        ImageLoader.getInstance().clearMemoryCache();
                        ImageLoader.getInstance().clearDiskCache();
                        photoViewAttacher.cleanup();
                        break;
                    case UNKNOWN:
                        message = "未知的错误";
                        break;
                }
                showNoticeAndToast(message);
                // The progress bar is hidden after the notice for every failure type.
                progressBar2.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isShowBottomTabs() {
        return false;
    }

    @Override
    public void setTabOnFiling() {
    }

    @Override
    public void onDestroy() {
        LogHolder.getLogger().d("com.elderix", pageName + "    Fragment onDestory....");
        // imageView is null if no view was ever created. The cast expects the loader to have set a
        // BitmapDrawable.
        BitmapDrawable drawable = imageView == null ? null : (BitmapDrawable) imageView.getDrawable();
        if (drawable != null) {
            Bitmap bmp = drawable.getBitmap();
            // The bitmap is recycled only once, and the attacher is cleaned up only in that case.
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
                photoViewAttacher.cleanup();
                LogHolder.getLogger().d("com.elderix", pageName + " Image recycled when fragment destory.");
            }
        }
        // super.onDestroy runs after the bitmap has been released.
        super.onDestroy();
    }

}
