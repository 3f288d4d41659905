package com.adobe.TextView;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.readerinterface.AdobeLocation;
import com.adobe.readerinterface.AdobeRangeInfo;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.application.ZLApplication;

import java.util.ArrayList;

/**
 * Holds a range as two bookmark strings plus an optional colour. Both locations are checked once
 * at construction and cannot change afterwards, because their setters are private.
 */
public class AdobeTextRange {
    private static final String TAG = "[AdobeTextRange] ";
    /**
     * With a margin of 0, two boxes merge only when they touch or overlap. A gap of 0 or less
     * counts as adjacent, and any positive gap keeps them apart.
     */
    private static final int TEXT_BOX_CLUMPING_MARGIN = 0; // Margin used to determine whether adjacent text boxes should be "jumbled" together

    // this is an enumeration that describes all possible relationships between two AdobeTextRange objects
    public enum SetComparison {
        Disjoint, // ranges share no elements in common and are not adjacent
        Equivalent, // ranges contain all of the same elements
        Superset, // rangeA contains all of the elements within rangeB, but rangeA contains more elements
        Subset, // rangeB contains all of the elements within rangeA, but rangeB contains more elements
        Intersection, // rangeA and rangeB each contain elements that the other doesn't.
        Adjoined, // ranges do not share any element in common, but the end element of the first range abuts the start element of the second range (or vice versa)
    }

    private String startLocation;
    private String endLocation;
    private Color color;

    /**
     * Throws IllegalArgumentException if either location is null or empty. The colour may be null.
     */
    public AdobeTextRange(String startLoc, String endLoc, Color color) throws IllegalArgumentException {
        this.setStartLocation(startLoc);
        this.setEndLocation(endLoc);
        this.setColor(color);
    }

    public AdobeTextRange(String startLoc, String endLoc) throws IllegalArgumentException {
        this(startLoc,endLoc,null);
    }

    // Getters and Setters
    public String getStartLocation() {
        return this.startLocation;
    }

    private void setStartLocation(String startLoc) {
        if (TextUtils.isEmpty(startLoc)) throw new IllegalArgumentException("startLocation was null or empty");
        this.startLocation = startLoc;
    }

    public String getEndLocation() {
        return this.endLocation;
    }

    private void setEndLocation(String endLoc) {
        if (TextUtils.isEmpty(endLoc)) throw new IllegalArgumentException("endLocation was null or empty");
        this.endLocation = endLoc;
    }

    public Color getColor() {
        return this.color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Builds an ArrayList<RectF> which contains the bounding boxes of the text within this range.
     *
     * @param book the book the range belongs to
     * @param includeZoom passed on to the range info when fetching each box, selecting whether the transformation is applied
     * @return the boxes, with adjacent boxes combined
     */
    public ArrayList<RectF> getTextBoxes(ZLApplication book, boolean includeZoom) throws IllegalArgumentException {
        ArrayList<RectF> boxes = new ArrayList<RectF>();
        AdobeLocation startLoc = null;
        AdobeLocation endLoc = null;
        AdobeRangeInfo info = null;

        try {
            startLoc = book.getLocationFromBookmark(this.startLocation);
            endLoc = book.getLocationFromBookmark(this.endLocation);
            info = book.getRangeInfo(startLoc, endLoc);

            for (int i = 0; i < info.getBoxCount(); i++) { // loop over all of the boxes
                RectF box = info.getBox(i, includeZoom);

                /*
                 * The following code combines adjacent text boxes.  If a text box is adjacent to
                 * the previous text box we consider them to be one.  This is orientation independent;
                 * but, only looks at the previous box.
                 */
                boolean doesBoxCoalesceWithPrevious = false;
                if (!boxes.isEmpty()) {

                    // This is a reference to the element stored in the list, so set() below
                    // changes the stored box in place. Only the last stored box is checked, so a
                    // box that touches an earlier one stays separate.
                    RectF previousBox = boxes.get(boxes.size() - 1);

                    // create a tentative box that has the total outline of both boxes; we use this to determine if we have a wide or tall box and also as our starting point if we decide to combine the two boxes.
                    RectF tentativeBox = new RectF(box);
                    tentativeBox.union(previousBox);

                    // Exact float equality holds only when the previous box lies within this box's
                    // horizontal span. Example: box top 20, bottom 30 and previous top 5, bottom
                    // 20 give a gap of 0, so they merge. A previous bottom of 18 gives a gap of 2,
                    // so they stay apart.
                    if (tentativeBox.width() == box.width()) {
                        // we probably have two stacked boxes, see if they are adjacent
                        if (previousBox.top < box.top) {
                            // Since the previousBox is above the box; then, compare the bottom of the previousBox to the box.top
                            if (box.top - previousBox.bottom <= TEXT_BOX_CLUMPING_MARGIN) {
                                doesBoxCoalesceWithPrevious = true;
                            }
                        } else if (box.top < previousBox.top) {
                            // Since the box is above the previousBox; then, compare the bottom of the box to the previousBox.top
                            if (previousBox.top - box.bottom <= TEXT_BOX_CLUMPING_MARGIN) {
                                doesBoxCoalesceWithPrevious = true;
                            }
                        } else {
                            // Since we know (by process of elimination) that the tops of both boxes aren't offset; then, the difference is 0 and therefore there is no gap.
                            doesBoxCoalesceWithPrevious = true;
                        }

                    } else if (tentativeBox.height() == box.height()) {
                        // we probably have two boxes side-by-side, see if they are adjacent
                        if (previousBox.left < box.left) {
                            // Since the previousBox is on the left; then, compare the right of the previousBox to the left of box
                            if (box.left - previousBox.right <= TEXT_BOX_CLUMPING_MARGIN) {
                                doesBoxCoalesceWithPrevious = true;
                            }
                        } else if (box.left < previousBox.left) {
                            // Since the box is on the left; then, compare the right of the box to the left of the previousBox
                            if (previousBox.left - box.right <= TEXT_BOX_CLUMPING_MARGIN) {
                                doesBoxCoalesceWithPrevious = true;
                            }
                        } else {
                            doesBoxCoalesceWithPrevious = true;
                        }
                    }

                    if (doesBoxCoalesceWithPrevious) {
                        // since the boxes are adjacent, 'jumble' them and coalesce their edges.
                        previousBox.set(tentativeBox);
                    }
                }

                // A merged box is already in the list through previousBox, so adding it here would
                // count it twice.
                if (!doesBoxCoalesceWithPrevious) {
                    // since the box isn't adjacent to the previous one; then, add it by itself.
                    boxes.add(box);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception thrown constructing RMLocation!", e);
            // When LogUtil.isOutput is set the error is thrown. Otherwise the partial, possibly
            // empty, list is returned.
            if (LogUtil.isOutput) {
                throw new IllegalArgumentException("Error getting text boxes for specified ");
            }
        } finally {
            // release the native objects
            if (endLoc != null) {
                endLoc.release();
            }

            if (startLoc != null) {
                startLoc.release();
            }

            if (info != null) {
                info.release();
            }
        }

        return boxes;
    }

    // determines how rangeA relates to rangeB
    public static SetComparison compareSets(ZLApplication book, AdobeTextRange rangeA, AdobeTextRange rangeB) {
        SetComparison result = SetComparison.Disjoint; // default

        String aStartLoc = rangeA.getStartLocation();
        String bStartLoc = rangeB.getStartLocation();
        String aEndLoc = rangeA.getEndLocation();
        String bEndLoc = rangeB.getEndLocation();
        // compareLocations is read like a comparator: a negative result means the first location
        // comes before the second.
        int startCompare = book.compareLocations(aStartLoc, bStartLoc);
        int endCompare = book.compareLocations(aEndLoc, bEndLoc);

        if (startCompare == 0) {
            if (endCompare == 0) {
                result = SetComparison.Equivalent;
            } else if (endCompare < 0) {
                result = SetComparison.Subset; // rangeA is a subset of rangeB
            } else if (endCompare > 0) {
                result = SetComparison.Superset; // rangeA is a superset of rangeB
            }
        } else if (startCompare < 0) {
            // aStartLoc < bStartLoc
            if (endCompare >= 0) {
                result = SetComparison.Superset; // since rangeA starts before rangeB and does not end before it, rangeB is contained within rangeA; hence, rangeA is a superset of rangeB
            } else if (endCompare < 0) {
                // A starts and ends before B, so the only question is whether A's end reaches B's
                // start. With B at [5,9], A [1,6] is an Intersection, A [1,5] is Adjoined and A
                // [1,4] is Disjoint.
                int endToStartCompare = book.compareLocations(aEndLoc, bStartLoc);

                if (endToStartCompare > 0) {
                    result = SetComparison.Intersection;
                } else if (endToStartCompare == 0) {
                    result = SetComparison.Adjoined;
                } else if (endToStartCompare < 0) {
                    result = SetComparison.Disjoint;
                }

            }
        } else if (startCompare > 0) {
            // aStartLoc > bStartLoc
            if (endCompare <= 0) {
                result = SetComparison.Subset; // since rangeA starts after rangeB and does not end after it, rangeA is contained within rangeB; hence, rangeA is a subset of rangeB
            } else if (endCompare > 0) {
                // This mirrors the branch above with the roles swapped. B starts and ends before
                // A, so A's start is compared with B's end.
                int startToEndCompare = book.compareLocations(aStartLoc, bEndLoc);

                if (startToEndCompare < 0) {
                    result = SetComparison.Intersection;
                } else if (startToEndCompare == 0) {
                    result = SetComparison.Adjoined;
                } else if (startToEndCompare > 0) {
                    result = SetComparison.Disjoint;
                }

            }
        }

        return result;
    }

    // used to roughly determine if two ranges contain any elements in common
    public static boolean intersects(ZLApplication book, AdobeTextRange rangeA, AdobeTextRange rangeB) {
        boolean result = false; // default

        // Adjoined ranges share only a boundary location, and they count as not intersecting.
        SetComparison comp = compareSets(book, rangeA, rangeB);
        switch (comp) {
            case Disjoint:
            case Adjoined:
                result = false;
                break;
            case Equivalent:
            case Superset:
            case Subset:
            case Intersection:
                result = true;
                break;
            // Every current constant is handled above. If this line is reached, the method returns
            // false, and the assert fires only when assertions are enabled.
            default:
                Log.w(TAG, "Unexpected value of TextRange.SetComparison: " + comp);
                assert false;
        }

        return result;
    }

    // compares the start and end locations for each range and returns a SINGLE range that spans both of them; this will usually include some whitespace.
    public static AdobeTextRange union(ZLApplication book, AdobeTextRange rangeA, AdobeTextRange rangeB) {
        // Create a composite range that spans the two
        String aStartLoc = rangeA.getStartLocation();
        String bStartLoc = rangeB.getStartLocation();
        String startLoc;
        // On a tie B's start is taken, which is the same location.
        if (book.compareLocations(aStartLoc, bStartLoc) < 0) {
            startLoc = aStartLoc;
        } else {
            startLoc = bStartLoc;
        }
        String aEndLoc = rangeA.getEndLocation();
        String bEndLoc = rangeB.getEndLocation();
        String endLoc;
        if (book.compareLocations(aEndLoc, bEndLoc) > 0) {
            endLoc = aEndLoc;
        } else {
            endLoc = bEndLoc;
        }
        // The result has no colour, and it also covers any gap between two disjoint ranges.
        return new AdobeTextRange(startLoc, endLoc);
    }
}
