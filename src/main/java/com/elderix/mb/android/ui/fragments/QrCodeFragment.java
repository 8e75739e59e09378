/*
 * Shows a QR code for a JSON string passed in the arguments, with a caption taken from that JSON.
 * onCreateView stores the string and finds the views. onActivityCreated then reads the caption and
 * calls generateQrCode, which writes the code image to a file on external storage through
 * QrImageUtils and loads that file into the image view through ImageLoader2.
 */
package com.elderix.mb.android.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.utils.ImageLoader2;
import com.elderix.mb.android.utils.image.QimageView;
import com.elderix.mb.android.utils.image.QrImageUtils;

import org.json.JSONObject;

public class QrCodeFragment extends EldeRixBaseTabFragment {

    private QimageView qrImageView;
    private TextView descText;
    private String json = "";

    public static QrCodeFragment newInstance(String json) {
        QrCodeFragment fragment = new QrCodeFragment();
        Bundle args = new Bundle();
        args.putString(AppConfig.EXTRA_GENERAL, json);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opening this screen clears the app-wide playback flag.
        mainActivity.app.playbackActive = false;
        rootView = inflater.inflate(R.layout.qcode_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments() != null) {
            // The argument key may be absent, in which case json becomes null.
            json = getArguments().getString(AppConfig.EXTRA_GENERAL);
        }
        qrImageView = (QimageView) rootView.findViewById(R.id.img_qcode);
        descText = (TextView) rootView.findViewById(R.id.txt_qcode);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String txtDesc = "";
        // Invalid JSON or a missing description key leaves the caption empty; the QR code is still
        // generated from the raw string.
        try {
            JSONObject jsonObj = new JSONObject(json);
            txtDesc = jsonObj.getString(AppConfig.EXTRA_QCODE_DESC);
        } catch (Exception e) {
        }
        generateQrCode();
        descText.setText(txtDesc);
    }

    void generateQrCode() {
        String filePath = AppConfig.SD_ROOT_DIR + "qrcode.jpg";
        ImageLoader2 imageLoader = new ImageLoader2(mainActivity);
        // Encodes the whole JSON string at 800 by 800 into a fixed file path, replacing any
        // earlier file; the image is shown only when writing succeeds.
        boolean success = QrImageUtils.createQRImage(json, 800, 800, null, filePath);
        if (success == true) {
            imageLoader.DisplayImage(filePath, qrImageView);
        }
    }

    private Bitmap createQrBitmap(final String text2Qr) {
        Bitmap bmp = null;
        try {
            QRCodeWriter writer = new QRCodeWriter();
            // Encoding errors are printed and yield a null bitmap.
            BitMatrix matrix = writer.encode(text2Qr, BarcodeFormat.QR_CODE, 500,
                    500);
            bmp = toBitmap(matrix);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    private Bitmap toBitmap(BitMatrix matrix) {
        int h = matrix.getHeight();
        int w = matrix.getWidth();
        int[] rawData = new int[h * w];

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int color = Color.WHITE;
                if (matrix.get(i, j)) {
                    color = Color.BLACK;
                }
                // Pixels are row-major: column i, row j lands at i + j*w. With w = 500, pixel (3,
                // 2) is at 1003. Set bits become black and all others white.
                rawData[i + (j * w)] = color;
            }
        }

        // RGB_565 has no alpha channel, which a two-colour image does not need.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bmp.setPixels(rawData, 0, w, 0, 0, w, h);
        return bmp;
    }

    @Override
    public void setFTag() {
        this.pageName = "com.elderix.QCode_fragment";
    }

    @Override
    public void setTabOnFiling() {
    }

    public static String getFTag() {
        return "com.elderix.QCode_fragment";
    }

    @Override
    public String getCurrentTag() {
        return "com.elderix.QCode_fragment";
    }

    @Override
    public boolean isShowBottomTabs() {
        return false;
    }
}
