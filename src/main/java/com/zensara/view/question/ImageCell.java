/*
 * Shows one image from a file path in a centered horizontal row, with a progress spinner as the
 * placeholder. setImg keeps the spinner visible while the file is missing, and otherwise decodes
 * it either on the calling thread or in an AsyncTask. Each background load remembers the path it
 * was started for, and its bitmap is shown only if that path is still the latest one requested.
 * This stops a slow earlier load from replacing a newer image.
 */
package com.zensara.view.question;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zensara.util.device.UnitConverter;
import com.zensara.util.fileutil.FileUtil;

public class ImageCell extends LinearLayout {
    private ProgressBar mProgressBar;
    private ImageView mImgPanel;
    private String mCurImagePath;

    /**
     * smallProgressBar picks the small spinner style; a backgroundDrawableId above 0 sets the cell
     * background, and otherwise the spinner gets a light gray background.
     */
    public ImageCell(Context context, boolean smallProgressBar, int backgroundDrawableId) {
        super(context);

        init(smallProgressBar, backgroundDrawableId);
    }

    private void init(boolean smallProgressBar, int backgroundDrawableId) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int leftRightPadding = UnitConverter.dip2px(getContext(), 4);
        setPadding(leftRightPadding, 0, leftRightPadding, 0);
        mImgPanel = new ImageView(getContext());
        mImgPanel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if(backgroundDrawableId > 0) {
            setBackgroundResource(backgroundDrawableId);
        }
        // Both children sit in the same row, and setImg switches their visibility so that only one
        // of them shows at a time.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mImgPanel.setLayoutParams(layoutParams);

        addView(mImgPanel);

        mProgressBar = new ProgressBar(getContext(), null, smallProgressBar ? android.R.attr.progressBarStyleSmallInverse : android.R.attr.progressBarStyleInverse);
        if(backgroundDrawableId <= 0) {
            mProgressBar.setBackgroundColor(Color.LTGRAY);
        }
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mProgressBar.setLayoutParams(layoutParams);

        addView(mProgressBar);
    }

    public void setImgScaleType(ImageView.ScaleType type) {
        mImgPanel.setScaleType(type);
    }

    /**
     * The background first follows the selection state, gray when selected and transparent
     * otherwise, and this replaces any drawable set in init.
     */
    public void setImg(String path, boolean bAsyncLoad) {
        if(isSelected()) {
            setBackgroundColor(Color.GRAY);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
        if(FileUtil.fileExist(path)) {
            if(bAsyncLoad) {
                // A repeated path is matched ignoring case and is not reloaded; "A.png" requested
                // after "a.png" does nothing.
                if(mCurImagePath == null || !path.equalsIgnoreCase(mCurImagePath)) {
                    if(this.mImgPanel.getVisibility() == View.VISIBLE) {
                        mImgPanel.setVisibility(View.GONE);
                    }

                    if(this.mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    mCurImagePath = path;

                    AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
                        private String curPath;
                        @Override
                        protected Bitmap doInBackground(String... params) {
                            // The path is kept in the task so that onPostExecute can compare it
                            // with mCurImagePath, which newer calls may have changed.
                            curPath = params[0];
                            Bitmap bmp = BitmapFactory.decodeFile(curPath);

                            return bmp;
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            // Only show the result if it still matches the most recently requested image
                            if(result != null && mCurImagePath.compareTo(curPath) == 0) {
                                if(mProgressBar.getVisibility() == View.VISIBLE) {
                                    mProgressBar.setVisibility(View.GONE);
                                }
                                if(mImgPanel.getVisibility() != View.VISIBLE) {
                                    mImgPanel.setVisibility(View.VISIBLE);
                                }
                                mImgPanel.setImageBitmap(result);
                            }
                            // A null bitmap, or one for an outdated path, leaves the spinner in
                            // place.
                            super.onPostExecute(result);
                        }
                    };

                    task.execute(mCurImagePath);
                }
            } else {
                // The synchronous path decodes on the calling thread and swaps the spinner for the
                // image right away.
                if(mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(View.GONE);
                }
                if(mImgPanel.getVisibility() != View.VISIBLE) {
                    mImgPanel.setVisibility(View.VISIBLE);
                }

                Bitmap bmp = BitmapFactory.decodeFile(path);
                mImgPanel.setImageBitmap(bmp);
            }
        } else {
            // A missing file leaves the spinner showing as a placeholder.
            if(mImgPanel.getVisibility() == View.VISIBLE) {
                mImgPanel.setVisibility(View.GONE);
            }
            if(mProgressBar.getVisibility() != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
