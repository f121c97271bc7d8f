/*
 * Shows one picture record as a question in one of three display types: a list row with ordinal,
 * thumbnail, answer and picture count (1), a picture frame with a tap-to-reveal answer (2), or a
 * frame filling the view (3). render calls the base render, then initUI, which builds the views
 * for the type on first use only, then fills them from the record and finally applies the answer
 * visibility. Picture ids come from PictureInfoParser, and taps on a picture are forwarded to the
 * question listener. The static getImageForListType prepares the small thumbnail that the list row
 * loads.
 */
package com.zensara.view.question;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.controller.downloader.ImageFileDownloader;
import com.zensara.controller.iamgetrimmer.ImageTrimmer;
import com.zensara.database.krecord.Krecord;
import com.zensara.easyrote.R;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.fileutil.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PictureQuestion extends QuestionBase implements ImageFrame.ImageFrameListener {

    private TextView mIndexPanel;
    private ImageCell mIconPanel;
    private TextView mNamePanel;
    private TextView mDescPanel;
    private ImageFrame mImageFrame;
    /**
     * Static, so the picture-count label is read from resources once and then shared by every
     * instance.
     */
    private static String mCountResStr = null;

    private List<String> mSmallImgs;
    private List<String> mNormalImgs;

    public PictureQuestion(Context context, int type, int displayType) {
        super(context, type, displayType);
    }

    @Override
    public void release()
    {
        super.release();
        // The frame exists only after a type 2 or type 3 render, hence the null check.
        if(mImageFrame != null)
            mImageFrame.release();
    }
    
    @Override
    public void render()
    {
        super.render();
        initUI();
        
        switch (questionDisplayType()) {
            case 1: {
                // Clearing the cached paths makes setImgIcon rebuild them from the current record
                // on each render.
                mSmallImgs = null;
                mNormalImgs = null;
                
                mIndexPanel.setText(String.format("%d", getKrecordData().ordinal));
                // Turns <br> markup in the answer into line breaks before display.
                String answer = getKrecordData().answer.replaceAll("<br>", "\n").trim();
                mNamePanel.setText(answer);
                if (mCountResStr == null) {
                    mCountResStr = getResources().getString(R.string.picture_count);
                }
                // The count comes from getPictureCount, which counts comma pieces rather than
                // valid ids, so it can differ from the number of pictures getItems finds.
                mDescPanel.setText(String.format("%s: %d", mCountResStr, PictureInfoParser.getPictureCount(getKrecordData().notes1)));
                setImgIcon();
            }
                break;
            case 2: {
                Krecord krecord = getKrecordData();
                List<Integer> subIds = PictureInfoParser.getItems(krecord.notes1);
                // Picks a random starting picture; starts at 0 when notes1 yields no valid cells.
                int index = subIds.isEmpty() ? 0 : new Random().nextInt(subIds.size());
                mImageFrame.setImgList(krecord, subIds, index);
                String answer = getKrecordData().answer.replaceAll("<br>", "\n").trim();
                mNamePanel.setText(answer);
            }
                break;
            case 3: {
                Krecord krecord = getKrecordData();
                List<Integer> subIds = PictureInfoParser.getItems(krecord.notes1);
                // Unlike type 2, this always starts at the first picture; with an empty id list
                // the frame still receives index 0.
                mImageFrame.setImgList(krecord, subIds, 0);
            }
                break;
        }
        // Runs after the views are filled, so the type 2 answer panel starts in the state that
        // needShowAnswer returns.
        showAnswer(needShowAnswer(), false, false);
    }
    
    public static void getImageForListType(Context context, Krecord krecord) {
        // Only the first picture id is used. If its small image is missing, the full-size image is
        // trimmed into it, bounded to 60 by 48 dp. If the full-size image is missing too, a
        // download of that picture is requested instead, and no thumbnail is made in this call.
        List<Integer> subIds = PictureInfoParser.getItems(krecord.notes1);
        if (subIds.size() > 0) {
            int subId = subIds.get(0);
            String smallImage = PictureInfoParser.imgPathFromId(krecord.book_mongoId, krecord.krecordId, subId, false);
            if (!FileUtil.fileExist(smallImage)) {
                String normalImage = PictureInfoParser.imgPathFromId(krecord.book_mongoId, krecord.krecordId, subId, true);
                if (!FileUtil.fileExist(normalImage)) {
                    ImageFileDownloader.instance().downloadSingleForKrecord(krecord, subId);
                }
                else {
                    int outMaxWidth = UnitConverter.dip2px(context, 60);
                    int outMaxHeight = UnitConverter.dip2px(context, 48);
                    ImageTrimmer.instance().trimImage(normalImage, smallImage, outMaxWidth, outMaxHeight, krecord.krecordId, subId);
                }
            }
        }
    }

    @Override
    public void showAnswer(boolean yesno, boolean showSimple, boolean speak) {
        if (questionDisplayType() == 2) {
            // INVISIBLE rather than GONE keeps the answer's space, so toggling it does not resize
            // the picture frame above.
            mNamePanel.setVisibility(yesno ? View.VISIBLE : View.INVISIBLE);
        }
        // The base class always receives false for showSimple and speak, whatever the caller
        // passed.
        super.showAnswer(yesno, false, false);
    }

    // private methods
    private void initUI() {
        // Each branch builds its views only while its key field is null, so repeated renders reuse
        // the same views; types 1 and 2 both assign mNamePanel.
        switch (questionDisplayType()) {
            case 1: {
                if (mIndexPanel == null) {
                    Context context = getContext();
                    mIndexPanel = new TextView(context);
                    // A 36 dp column with right-aligned text holds the ordinal, followed by an 8
                    // dp gap.
                    mIndexPanel.setLayoutParams(new LinearLayout.LayoutParams(UnitConverter.dip2px(context, 36),
                            LinearLayout.LayoutParams.MATCH_PARENT));

                    ((LinearLayout.LayoutParams) mIndexPanel.getLayoutParams()).rightMargin = UnitConverter.dip2px(
                            context, 8);

                    mIndexPanel.setTextAppearance(context, R.style.list_krecord_index);
                    mIndexPanel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    addViewToContainer(mIndexPanel);
                    // add image

                    mIconPanel = new ImageCell(context, true, R.drawable.smallimg_bg);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UnitConverter.dip2px(
                            context, 60), UnitConverter.dip2px(context, 56));
                    layoutParams.rightMargin = UnitConverter.dip2px(context, 8);
                    mIconPanel.setLayoutParams(layoutParams);
                    addViewToContainer(mIconPanel);
                    // add layout
                    LinearLayout subLayout = new LinearLayout(context);
                    subLayout.setGravity(Gravity.CENTER_VERTICAL);
                    // Zero width with weight 1 lets the text column take whatever width the index
                    // and icon columns leave.
                    subLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    subLayout.setOrientation(LinearLayout.VERTICAL);

                    mNamePanel = new TextView(context);
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams1.bottomMargin = UnitConverter.dip2px(context, 8);
                    mNamePanel.setLayoutParams(layoutParams1);

                    mDescPanel = new TextView(context);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mDescPanel.setLayoutParams(layoutParams2);

                    subLayout.addView(mNamePanel);
                    mNamePanel.setTextAppearance(context, R.style.font_size_small);
                    subLayout.addView(mDescPanel);
                    mDescPanel.setTextAppearance(context, R.style.font_size_small_l);
                    addViewToContainer(subLayout);
                }

            }
                break;

            case 2: {
                if (mImageFrame == null) {
                    mImageFrame = new ImageFrame(getContext(), false, false);
                    mImageFrame.setImageFrameListener(this);
                    // Zero height with weight 1 makes the frame fill the height left after the
                    // answer container below it.
                    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    layoutParam.weight = 1.0f;
                    mImageFrame.setLayoutParams(layoutParam);
                    addViewToContainer(mImageFrame);
                    mNamePanel = new TextView(getContext());
                    LinearLayout.LayoutParams layoutParam1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mNamePanel.setLayoutParams(layoutParam1);
                    mNamePanel.setTextAppearance(getContext(), R.style.font_size_normal);

                    LinearLayout answerContainer = new LinearLayout(getContext());
                    answerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                    answerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    answerContainer.addView(mNamePanel);
                    addViewToContainer(answerContainer);

                    // Tapping anywhere along the answer row flips the answer between shown and
                    // hidden through showAnswer.
                    answerContainer.setClickable(true);
                    answerContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAnswer(!getAnswerShown(), false, false);
                        }
                    });
                }
            }
                break;

            case 3: {
                if (mImageFrame == null) {
                    mImageFrame = new ImageFrame(getContext(), true, true);
                    mImageFrame.setImageFrameListener(this);
                    // -1 is MATCH_PARENT, so the frame fills both dimensions and no answer row is
                    // added.
                    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(-1, -1);
                    mImageFrame.setLayoutParams(layoutParam);
                    addViewToContainer(mImageFrame);
                }
            }
                break;
        }
    }

    private void setImgIcon() {
        // Paths are computed only when the cache was cleared, from the first picture id alone; the
        // icon loads only the small path.
        if (mSmallImgs == null) {
            mSmallImgs = new ArrayList<String>();
            mNormalImgs = new ArrayList<String>();
            List<Integer> subIds = PictureInfoParser.getItems(getKrecordData().notes1);
            if (subIds.size() > 0) {
                int firstImgId = subIds.get(0);
                Krecord krecord = getKrecordData();

                String smallImgPath = PictureInfoParser.imgPathFromId(krecord.book_mongoId, krecord.krecordId,
                        firstImgId, false);
                mSmallImgs.add(smallImgPath);
                String normalImgPath = PictureInfoParser.imgPathFromId(krecord.book_mongoId, krecord.krecordId,
                        firstImgId, true);
                mNormalImgs.add(normalImgPath);
            }
        }
        if (mSmallImgs.size() > 0) {
            mIconPanel.setImg(mSmallImgs.get(0), false);
        } else {
            // With no picture ids, the icon gets an empty path with its second argument set to
            // true.
            mIconPanel.setImg("", true);
        }
    }

    @Override
    public void onImgTapUp() {
        QuestionBase.questonListener listener = getQuestonListener();
        listener.onPirctureClicked(this);
    }
}
