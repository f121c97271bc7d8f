/*
 * Shows one record's images as a large swipeable ErGallery above a ThumbnailList strip, optionally
 * followed by a name TextView and an HTML notes WebView. The gallery and the strip keep each other
 * in step through position listeners, so moving either one selects the same index in the other.
 * setImgList loads a Krecord into every panel and queues its image downloads. As an Observer of
 * the shared ImageFileDownloader and ImageTrimmer singletons, the frame then hands each finished
 * image to the gallery, asks the trimmer for a missing thumbnail and refreshes the strip when
 * trimming reports back. The constructor registers with both singletons and release unregisters,
 * so the two calls must be paired.
 */
package com.zensara.view.question;

import android.content.Context;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.controller.downloader.AudoiImgFileDownLoadNotify;
import com.zensara.controller.downloader.ImageFileDownloader;
import com.zensara.controller.iamgetrimmer.ImageTrimmer;
import com.zensara.controller.iamgetrimmer.ImageTrimmerNotifyData;
import com.zensara.database.krecord.Krecord;
import com.zensara.easyrote.R;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.fileutil.FileUtil;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ImageFrame extends LinearLayout implements Observer {
  private ErGallery mNormalImagePanel;
  /**
   * The record currently shown, set by setImgList; update compares notification record ids against
   * it, so setImgList must run before any notification arrives.
   */
  private Krecord mCurKrecord;
  private ThumbnailList mThumbnailList;
  private TextView mNamePanel;
  private WebView mNotesPanel;
  
  /**
   * Callback for taps on the large image, forwarded from the gallery's listener when one is set.
   */
  public interface ImageFrameListener {
    void onImgTapUp();
  }
  private ImageFrameListener mListener;
  
  public ImageFrame(Context context, boolean hasNamePanel, boolean hasNotesPanel) {
    super(context);

    initUI(hasNamePanel, hasNotesPanel);

    // Both singletons keep a reference to this view until release removes it, so a discarded frame
    // that skips release still receives notifications.
    ImageFileDownloader.instance().addObserver(this);
    ImageTrimmer.instance().addObserver(this);
  }
  
  public void release() {
    ImageFileDownloader.instance().deleteObserver(this);
    ImageTrimmer.instance().deleteObserver(this);
  }

  public void setImageFrameListener(ImageFrameListener listener) {
    mListener = listener;
  }
  
  protected ImageFrameListener getImageFrameListener() {
    return mListener;
  }
  
  /**
   * Tablets let the gallery size itself to its content; other devices get a fixed 360 passed
   * straight in as pixels, without dip conversion.
   */
  private int getNormalImageHeight() {
    return DeviceInfo.isTabletPC() ? LayoutParams.WRAP_CONTENT : 360;
  }
  
  private void initUI(boolean hasNamePanel, boolean hasNotesPanel) {
    setGravity(Gravity.CENTER_HORIZONTAL);
    final Context context = getContext();
    final int defaultNormalImgHeight = 300;
    final int defaultMargin = 0;
    final int defaultThumbnailHeight = 60;
    
    setOrientation(LinearLayout.VERTICAL);
    
    mNormalImagePanel = new ErGallery(context);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, getNormalImageHeight());
    // Weight 1 lets the gallery take the vertical space the other children leave, while the 300
    // dip minimum height stops it from collapsing.
    layout.weight = 1.0f;
    mNormalImagePanel.setMinimumHeight(UnitConverter.dip2px(context, defaultNormalImgHeight));
    int padding = UnitConverter.dip2px(context, 2F);
    mNormalImagePanel.setPadding(padding, padding, padding, padding);
    mNormalImagePanel.setSpacing(padding);
    mNormalImagePanel.setLayoutParams(layout);
    addView(mNormalImagePanel);
    mNormalImagePanel.setPositionChangedListener(new ErGallery.ErGalleryPositionChangedListener() {
      @Override
      public void onPositionChanged(int pos) {
        mThumbnailList.switchTo(pos);
      }
      @Override
      public void onImgTapUp() {
        if (mListener != null) mListener.onImgTapUp();
      }
    });
    
    mThumbnailList = new ThumbnailList(context); 
    layout = new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT,  UnitConverter.dip2px(context, defaultThumbnailHeight));
    layout.topMargin = UnitConverter.dip2px(context, defaultMargin);
    mThumbnailList.setLayoutParams(layout);
    addView(mThumbnailList);
    mThumbnailList.setPositionChangedListener(new ThumbnailList.ThumbnailListPositionChangedListener(){
      @Override
      public void onPositionChanged(int pos) {
        mNormalImagePanel.switchTo(pos);
      }
    });

    if (hasNamePanel) {
      // The name panel
      mNamePanel = new TextView(context);
      layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layout.topMargin = UnitConverter.dip2px(context, defaultMargin);
      mNamePanel.setLayoutParams(layout);
      mNamePanel.setTextAppearance(context, R.style.font_size_normal);
      addView(mNamePanel);
    }
    if (hasNotesPanel) {
      // The notes panel
      mNotesPanel = new WebView(context);
      mNotesPanel.setVerticalScrollBarEnabled(true);
      layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
      layout.topMargin = UnitConverter.dip2px(context, defaultMargin);
      layout.bottomMargin = UnitConverter.dip2px(context, defaultMargin);
      mNotesPanel.setLayoutParams(layout);
      addView(mNotesPanel);
    }
  }
  
  /**
   * firstImg is the index both image views jump to, and the index the downloader is told to start
   * from.
   */
  public void setImgList(Krecord krecord, List<Integer> subImgIds, int firstImg) {
    mCurKrecord = krecord;

    mNormalImagePanel.setImgList(krecord.book_mongoId, krecord.krecordId, subImgIds);
    mNormalImagePanel.switchTo(firstImg);
    
    // With zero or one sub-image there is nothing to pick between, so the thumbnail strip is
    // removed from the layout.
    if (subImgIds.size() < 2) {
      mThumbnailList.setVisibility(GONE);
    } else {
      mThumbnailList.setVisibility(VISIBLE);
    }
    
    mThumbnailList.setImgList(krecord.book_mongoId, krecord.krecordId, subImgIds);
    mThumbnailList.switchTo(firstImg);

    if (mNamePanel != null) {
      // Turns "<br>" and "<br/>" tags into newlines so the answer reads correctly in a plain
      // TextView; for example "a<br/>b" becomes two lines.
      String name = krecord.answer.trim().replaceAll("<br/?>", "\n");
      mNamePanel.setText(name); 
    }
    
    if (mNotesPanel != null) {
      // Cleared first so the previous record's notes are not left showing; the notes then go the
      // opposite way, newlines to "<br/>", because they are rendered as HTML, and empty notes hide
      // the panel.
      mNotesPanel.clearView();
      String notes = krecord.notes.replaceAll("\n", "<br/>");
      if (notes.length() > 0) {
        mNotesPanel.setVisibility(VISIBLE);
        mNotesPanel.loadDataWithBaseURL("about:blank", notes, "text/html", "utf-8", null);
      } else {
        mNotesPanel.setVisibility(GONE);
      }
    }    
    
    // Drops requests still queued for the previously shown record before queueing this record's
    // images.
    ImageFileDownloader.instance().clearWaiting();
    ImageFileDownloader.instance().downloadImageForKrecord(krecord, subImgIds, firstImg);
  }

  
  @Override
  public void update(Observable observable, Object data) {
    // The source is told apart by identity against each singleton, and data is cast to the payload
    // type that source sends.
    if (observable == ImageFileDownloader.instance()) {
      AudoiImgFileDownLoadNotify notifyObject = (AudoiImgFileDownLoadNotify)data;
      if (notifyObject.krecord.krecordId != mCurKrecord.krecordId) {
        // got notification for another krecord, ignore it.
        return;
      }
      
      if (notifyObject.downloadSuccess) {
        int subId = notifyObject.subId;
          
        // The boolean picks the thumbnail path (false) or the full-size path (true). A thumbnail
        // is trimmed from the downloaded image only when its file is missing, bounded to 60 by 48
        // dip.
        String smallImagePath = PictureInfoParser.imgPathFromId(
            mCurKrecord.book_mongoId,
            mCurKrecord.krecordId,
            subId, 
            false);
        if (!FileUtil.fileExist(smallImagePath)) {
          String normalImagePath = 
            PictureInfoParser.imgPathFromId(
                mCurKrecord.book_mongoId,
                mCurKrecord.krecordId,
                subId, 
                true);
          int outMaxWidth = UnitConverter.dip2px(getContext(), 60F);
          int outMaxHeight = UnitConverter.dip2px(getContext(), 48F);
          ImageTrimmer.instance().trimImage(normalImagePath, 
              smallImagePath, 
              outMaxWidth, 
              outMaxHeight, mCurKrecord.krecordId, subId);
        }
        // The gallery is told the image is ready whether or not a thumbnail had to be made.
        mNormalImagePanel.imageAvailable(subId);
      }
    } else if (observable == ImageTrimmer.instance()) {
      ImageTrimmerNotifyData notifyData = (ImageTrimmerNotifyData)data;
      // Only trims for the current record refresh the strip; results for earlier records are
      // ignored.
      if (notifyData.krecordId == mCurKrecord.krecordId) {
        mThumbnailList.refresh();
      }
    }
  }
}
