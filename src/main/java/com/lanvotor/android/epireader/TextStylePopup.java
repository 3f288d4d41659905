/*
 * Shows a bottom popup panel for changing font size, font family, margins, line spacing and screen
 * brightness, and applies each change at once. createControlPanel inflates the panel, sets the
 * controls from the current options and makes this object their listener. onClick,
 * onCheckedChanged and the font list then send style changes through doAction, which runs the
 * change and, on the ink case, queues a confirmation that can run a matching undo.
 * requestRepaintView makes text changes visible by reloading ePub books or repainting other
 * formats. stopTextStylePopup closes the panel and font dialog, so the next run builds them
 * afresh.
 */
package com.lanvotor.android.epireader;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.welvanex.epireader.R;
import com.welvanex.epireader.view.QustomDialogBuilder;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.text.hyphenation.ZLTextHyphenator;
import com.lanvotor.epilibrary.text.view.style.ZLTextBaseStyle;
import com.lanvotor.epilibrary.text.view.style.ZLTextStyleCollection;
import com.lanvotor.epilibrary.ui.android.view.AndroidFontUtil;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.bookmodel.BookModel;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

import java.util.ArrayList;

final class TextStylePopup implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private EpiReaderApp mEpiReaderApp;
    private Activity mActivity;
    /**
     * Set when the ink case option is on and the ink case read-device option is off; doAction
     * reads it to decide whether to queue a confirmation.
     */
    private boolean isReadingOnInkCase;
    Button btnIncreaseFont, btnDecreaseFont, btnSelectFont;
    RadioGroup rGMargin, rGLineSpace;
    private PopupWindow myWindow;
    private ZLTextStyleCollection mZLTextStyleCollection;
    QustomDialogBuilder fontDialog;

    /**
     * Written just before the apply runnable runs, and read inside it, so the runnable always
     * applies the latest choice.
     */
    private int selectedMargin;
    private int selectedLineSpace;

    private int prevMargin;
    private int prevLineSpace;
    private int myStartBrightness;
    /**
     * Lowest brightness, in percent, that the slider can reach; raised to 33 on one device.
     */
    private int MIN_BRIGHTNESS_PERCENT = 10;

    private String initialFontName;
    /**
     * Row shown as selected in the font list; a tap on this row changes nothing.
     */
    private int initIndex = 0;

    private final int MARGIN_SMALL = 10;
    private final int MARGIN_MEDIUM = 50;
    private final int MARGIN_MEDIUM_TOP = 20;
    private final int MARGIN_BIG = 100;
    private final int MARGIN_BIG_TOP = 30;

    private final int LINE_SMALL = 8;
    private final int LINE_MEDIUM = 12;
    private final int LINE_BIG = 20;

    TextStylePopup(EpiReaderApp epiReader) {
        mEpiReaderApp = epiReader;
    }

    /**
     * Brightness is read before the panel is built so the slider starts at the current level;
     * mActivity is set only after the panel exists.
     */
    public void runTextStylePopup(Activity activity, RelativeLayout root) {
        myStartBrightness = ZLibrary.Instance().getScreenBrightness();
        createControlPanel(activity, root);

        mActivity = activity;
        myWindow.show();
    }

    /**
     * Also drops the style collection, so callbacks that run after this point ask
     * ZLTextStyleCollection for its instance again.
     */
    public void stopTextStylePopup() {
        if (fontDialog != null) {
            fontDialog.dismiss();
            fontDialog = null;
        }
        if (myWindow != null) {
            myWindow.hide();
            myWindow = null;
            mZLTextStyleCollection = null;
        }
    }

    /**
     * A panel built earlier is reused unless there is none or it belongs to another activity; only
     * in those two cases are the views inflated and wired up.
     */
    public void createControlPanel(final Activity activity, RelativeLayout root) {
        if (myWindow == null || activity != myWindow.getActivity()) {
            isReadingOnInkCase = mEpiReaderApp.InkCaseOption.getValue() && !mEpiReaderApp.InkCaseReadDeviceOption.getValue();

            myWindow = new PopupWindow(activity, root, PopupWindow.Type.BottomFlat);
            View layout = activity.getLayoutInflater().inflate(R.layout.epi_text_styling, myWindow, false);

            btnIncreaseFont = (Button) layout.findViewById(R.id.btnIncreaseFont);
            btnDecreaseFont = (Button) layout.findViewById(R.id.btnDecreaseFont);

            rGMargin = (RadioGroup) layout.findViewById(R.id.rGMargin);
            rGLineSpace = (RadioGroup) layout.findViewById(R.id.rGLineSpacing);
            btnSelectFont = (Button) layout.findViewById(R.id.btnSelectFont);

            if (Build.DEVICE.equalsIgnoreCase("MD7009")) {
                LogUtil.d("DEVICE", Build.DEVICE);
                MIN_BRIGHTNESS_PERCENT = 33;
            }
            final SeekBar slider = (SeekBar) layout.findViewById(R.id.brightness_slider);
            // The slider works as an offset above the floor: with a floor of 10 its range is 0 to
            // 90, a start brightness of 60 gives progress 50, and progress 0 maps back to
            // brightness 10.
            slider.setMax(100 - MIN_BRIGHTNESS_PERCENT);
            slider.setProgress(myStartBrightness - MIN_BRIGHTNESS_PERCENT);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        int brightness = progress + MIN_BRIGHTNESS_PERCENT;
                        ZLibrary.Instance().setScreenBrightness(brightness);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });

            // Maps the stored left margin onto the three buttons: above 50 checks the big one, 11
            // to 50 the medium one, and 10 or less the small one, so a margin of 30 checks medium.
            int current_margin = mEpiReaderApp.LeftMarginOption.getValue();
            if (current_margin > MARGIN_MEDIUM) {
                ((RadioButton) rGMargin.getChildAt(2)).setChecked(true);
            } else if (current_margin > MARGIN_SMALL) {
                ((RadioButton) rGMargin.getChildAt(1)).setChecked(true);
            } else {
                ((RadioButton) rGMargin.getChildAt(0)).setChecked(true);
            }

            mZLTextStyleCollection = ZLTextStyleCollection.Instance();
            ZLTextBaseStyle baseStyle = mZLTextStyleCollection.getBaseStyle();

            // Same three-way mapping for line spacing: above 12 is big, 9 to 12 medium, 8 or less
            // small, so a spacing of 10 checks medium.
            int current_spacing = baseStyle.LineSpaceOption.getValue();
            if (current_spacing > LINE_MEDIUM) {
                ((RadioButton) rGLineSpace.getChildAt(2)).setChecked(true);
            } else if (current_spacing > LINE_SMALL) {
                ((RadioButton) rGLineSpace.getChildAt(1)).setChecked(true);
            } else {
                ((RadioButton) rGLineSpace.getChildAt(0)).setChecked(true);
            }

            initialFontName = baseStyle.getFontFamily();
            btnSelectFont.setText(AndroidFontUtil.displayFontFamilyName(initialFontName, true));

            // Listeners are attached only after the initial buttons are checked, so setting the
            // current state does not fire onCheckedChanged and reapply it.
            rGMargin.setOnCheckedChangeListener(this);
            rGLineSpace.setOnCheckedChangeListener(this);


            btnIncreaseFont.setOnClickListener(this);
            btnDecreaseFont.setOnClickListener(this);
            btnSelectFont.setOnClickListener(this);

            // Reflowed PDFs hide the spacing row and font picker. Other formats that are neither
            // ePub nor styleable hide the font and spacing rows.
            if (isReflowedPDF()) {
                layout.findViewById(R.id.llSpacing).setVisibility(View.GONE);
                layout.findViewById(R.id.btnSelectFont).setVisibility(View.GONE);
            } else if (!isEpub() && !isTextStyleable()) {
                layout.findViewById(R.id.llFontsStyle).setVisibility(View.GONE);
                layout.findViewById(R.id.llSpacing).setVisibility(View.GONE);
            }

            myWindow.addView(layout);
        }
    }

    /**
     * Each font size button passes the opposite action as its undo. In reflowed PDF mode the
     * action also gets an extra argument of true.
     */
    @Override
    public void onClick(final View v) {
        if (v == btnIncreaseFont) {
            doAction(new Runnable() {
                @Override
                public void run() {
                    if (isReflowedPDF()) {
                        mEpiReaderApp.runAction("increaseFont", true);
                    } else {
                        mEpiReaderApp.runAction("increaseFont");
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (isReflowedPDF()) {
                        mEpiReaderApp.runAction("decreaseFont", true);
                    } else {
                        mEpiReaderApp.runAction("decreaseFont");
                    }
                }
            });
        } else if (v == btnDecreaseFont) {
            doAction(new Runnable() {
                @Override
                public void run() {
                    if (isReflowedPDF()) {
                        mEpiReaderApp.runAction("decreaseFont", true);
                    } else {
                        mEpiReaderApp.runAction("decreaseFont");
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (isReflowedPDF()) {
                        mEpiReaderApp.runAction("increaseFont", true);
                    } else {
                        mEpiReaderApp.runAction("increaseFont");
                    }
                }
            });
        } else if (v == btnSelectFont) {
            showFontPopUp();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup v, final int id) {

        final Runnable runnable;
        final ZLTextBaseStyle baseStyle;

        if (v == rGMargin) {

            // The previous value comes from the left margin alone, and undo writes it back to all
            // four sides.
            prevMargin = mEpiReaderApp.LeftMarginOption.getValue();

            switch (id) {
                case R.id.rMarginSmall:
                    selectedMargin = MARGIN_SMALL;
                    break;
                case R.id.rMarginMedium:
                    selectedMargin = MARGIN_MEDIUM;
                    break;
                case R.id.rMarginBig:
                    selectedMargin = MARGIN_BIG;
                    break;
            }

            // All four margins get the same value. If the checked id matches no case,
            // selectedMargin keeps its earlier value.
            doAction(new Runnable() {
                @Override
                public void run() {
                    mEpiReaderApp.LeftMarginOption.setValue(selectedMargin);
                    mEpiReaderApp.RightMarginOption.setValue(selectedMargin);
                    mEpiReaderApp.TopMarginOption.setValue(selectedMargin);
                    mEpiReaderApp.BottomMarginOption.setValue(selectedMargin);

                    requestRepaintView();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    mEpiReaderApp.LeftMarginOption.setValue(prevMargin);
                    mEpiReaderApp.RightMarginOption.setValue(prevMargin);
                    mEpiReaderApp.TopMarginOption.setValue(prevMargin);
                    mEpiReaderApp.BottomMarginOption.setValue(prevMargin);

                    requestRepaintView();
                }
            });

        } else if (v == rGLineSpace) {

            // ePub books only get a message here; their line spacing is not changed.
            if (isEpub()) {
                UIUtil.showMessageText(mActivity, mActivity.getString(R.string.not_ready_message));
            } else {

                ZLTextStyleCollection collection = ZLTextStyleCollection.Instance();
                baseStyle = collection.getBaseStyle();

                prevLineSpace = baseStyle.LineSpaceOption.getValue();

                // Built before the switch but reads selectedLineSpace only when it runs, so it
                // applies the value the switch chose.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        baseStyle.LineSpaceOption.setValue(selectedLineSpace);
                        requestRepaintView();
                    }
                };

                switch (id) {
                    case R.id.rLineSmall:
                        selectedLineSpace = LINE_SMALL;
                        baseStyle.LineSpaceOption.setValue(LINE_SMALL);
                        break;
                    case R.id.rLineMedium:
                        selectedLineSpace = LINE_MEDIUM;
                        baseStyle.LineSpaceOption.setValue(LINE_MEDIUM);
                        break;
                    case R.id.rLineBig:
                        selectedLineSpace = LINE_BIG;
                        break;
                }

                doAction(runnable, new Runnable() {
                    @Override
                    public void run() {
                        baseStyle.LineSpaceOption.setValue(prevLineSpace);
                        requestRepaintView();
                    }
                });
            }
        }
    }

    /**
     * Any dialog that is already open is closed first, so only one font dialog exists at a time.
     */
    private void showFontPopUp() {
        if (fontDialog != null) {
            fontDialog.dismiss();
            fontDialog = null;
        }

        final ArrayList<String> fonts = new ArrayList<String>();
        AndroidFontUtil.fillFamiliesList(fonts, true);

        // First looks for an exact name match to find the row to mark as selected.
        for (int i = 0; i < fonts.size(); i++) {
            String fontName = fonts.get(i);
            if (initialFontName.equals(fontName)) {
                initIndex = i;
                break;
            }
        }

        // Then matches on the real family name of each entry; a match here replaces any index the
        // first loop found. If neither loop matches, initIndex keeps its previous value.
        for (int i = 0; i < fonts.size(); i++) {
            String fontName = fonts.get(i);
            if (initialFontName.equals(AndroidFontUtil.realFontFamilyName(fontName))) {
                initIndex = i;
                break;
            }
        }

        // The download entry is added last, after the search, so its index is always fonts.size()
        // - 1 and never becomes initIndex.
        fonts.add(mActivity.getString(R.string.download_fonts));

        ListView list = new ListView(mActivity);
        ListAdapter listAdapter = new TextStyleFontPopupAdapter(mActivity, R.layout.epi_pref_listitem,
                fonts.toArray(new String[fonts.size()]), null, initIndex);
        list.setAdapter(listAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int index, long id) {
                if (index != initIndex) {
                    LogUtil.E(fonts.get(index));

                    // The last row opens the font download page and leaves the style unchanged.
                    if (index == fonts.size() - 1) {
                        mEpiReaderApp.runAction("showDownloadFontPage");
                    } else {
                        doAction(new Runnable() {
                            @Override
                            public void run() {
                                mZLTextStyleCollection.getBaseStyle().FontFamilyOption
                                        .setValue(fonts.get(index));

                                requestRepaintView();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // Cancel restores the entry at initIndex, not initialFontName
                                // itself. It can come after the popup is stopped, so the
                                // collection is asked for anew.
                                ZLTextStyleCollection.Instance().getBaseStyle().FontFamilyOption
                                        .setValue(fonts.get(initIndex));

                                requestRepaintView();
                            }
                        });
                    }
                }

                // Runs for every tap, including one on the selected row; the dismiss listener then
                // updates the button label.
                fontDialog.dismiss();
                fontDialog = null;
            }
        });

        fontDialog = new QustomDialogBuilder(mActivity);
        fontDialog.setTitle(R.string.fonts).setCustomView(list)
                .setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .setDialogOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Read back from the style so the label shows the applied font, whether a
                        // new one was picked, reverted or left unchanged. The collection is asked
                        // for anew, as a stopped popup has let go of its own.
                        initialFontName = ZLTextStyleCollection.Instance().getBaseStyle()
                                .getFontFamily();

                        btnSelectFont.setText(AndroidFontUtil.displayFontFamilyName(initialFontName, true));
                    }
                });
        fontDialog.show();
    }

    /**
     * The font cache is cleared first, so the next layout measures text with the new settings.
     */
    private void requestRepaintView() {
        AndroidFontUtil.clearFontCache();

        BookModel model = mEpiReaderApp.Model;

        if (model != null) {
            final Book book = model.Book;
            if (book != null) {
                // Hyphenation is reloaded for the book's language only when a model and a book are
                // both present.
                ZLTextHyphenator.Instance().load(book.getLanguage());
            }
        }

        // ePub books are reloaded in full and then run sharePage; other formats only clear text
        // caches and repaint the view widget.
        if (isEpub()) {
            mEpiReaderApp.reloadBook(new Runnable() {

                @Override
                public void run() {
                    mEpiReaderApp.runAction("sharePage");
                }
            });
        } else {
            mEpiReaderApp.clearTextCaches();
            mEpiReaderApp.getViewWidget().repaint();
        }
    }

    /**
     * For pdf and cbr plugins the result follows reflow mode. Any other type, or any exception
     * while reading the plugin, counts as styleable.
     */
    private boolean isTextStyleable() {
        try {
            if (mEpiReaderApp.Model.Book.getPlugin().supportedFileType().equals("pdf")
                    || mEpiReaderApp.Model.Book.getPlugin().supportedFileType().equals("cbr")) {
                return mEpiReaderApp.inReflowedPDFMode();
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Compares the plugin type with "ePub" by exact case; any exception gives false.
     */
    private boolean isEpub() {
        try {
            if (mEpiReaderApp.Model.Book.getPlugin().supportedFileType().equals("ePub")) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * True only for a pdf or cbr book in reflow mode; any exception gives false.
     */
    private boolean isReflowedPDF() {
        try {
            if (mEpiReaderApp.Model.Book.getPlugin().supportedFileType().equals("pdf")
                    || mEpiReaderApp.Model.Book.getPlugin().supportedFileType().equals("cbr")) {
                return mEpiReaderApp.inReflowedPDFMode();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * On the ink case, a post-paint action is queued that runs inkcaseConfirm with the undo job
     * after the next paint.
     */
    private void doAction(final Runnable okJob, final Runnable cancelJob) {
        if (isReadingOnInkCase) {
            mEpiReaderApp.getCurrentView().setPostPaintAction(new Runnable() {

                @Override
                public void run() {
                    mEpiReaderApp.runAction("inkcaseConfirm", cancelJob);
                }
            });
        }
        // The change is applied at once in every case; the confirmation can only undo it later.
        okJob.run();
    }
}
