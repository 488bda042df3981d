/*
 * Turns a color state list XML resource into a ColorStateList, with or without a theme.
 * createFromXml moves the parser to the root start tag, and createFromXmlInner requires that tag
 * to be a selector. inflate then reads the selector's direct item children in document order. For
 * each item, obtainAttributes resolves the color and alpha, through the theme when one is given.
 * Every other attribute becomes one entry of the item's state spec, and the color, with its alpha
 * scaled, goes into a list kept parallel to the specs. ColorStateList picks the first spec that
 * matches a state, so item order matters.
 */
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class AppCompatColorStateListInflater {
    /**
     * Scales only the alpha channel and keeps RGB: for 0x80FF0000 (alpha 128) and alphaMod 0.5,
     * round(0.5 * 128) = 64 gives 0x40FF0000, while alphaMod 1 leaves the color unchanged.
     */
    private static int modulateColorAlpha(int color, float alphaMod) {
        return ColorUtils.setAlphaComponent(color, Math.round(alphaMod * Color.alpha(color)));
    }

    public static ColorStateList createFromXml(Resources r, XmlPullParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
        // This AttributeSet reads from the same parser, so it always describes the tag the parser
        // is on; inflate relies on this to read each item's attributes right after next() reaches
        // that item.
        AttributeSet attrs = Xml.asAttributeSet(parser);
        // Skip ahead to the first start tag or the end of the document
        while (true) {
            // Start-document, text and other events before the root element are passed over; a
            // document with no element at all throws.
            int type = parser.next();
            if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    return createFromXmlInner(r, parser, attrs, theme);
                }
                throw new XmlPullParserException("No start tag found");
            }
        }
    }

    private static ColorStateList createFromXmlInner(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        String name = parser.getName();
        // Only a selector root is accepted; any other tag name fails, with the parser's position
        // in the message.
        if (name.equals("selector")) {
            return inflate(r, parser, attrs, theme);
        }
        throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
    }

    private static TypedArray obtainAttributes(Resources res, Resources.Theme theme, AttributeSet set, int[] attrs) {
        // Without a theme, attributes are resolved against the resources alone, so theme
        // references in the XML resolve only on the themed path; the two zeros ask for no default
        // style attribute or resource.
        if (theme == null) {
            return res.obtainAttributes(set, attrs);
        }
        return theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    private static ColorStateList inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        int depth;
        int type;
        // Items count only one level below the selector: for a selector at depth 1 they sit at
        // depth 2, and deeper tags are ignored.
        int innerDepth = parser.getDepth() + 1;
        // Starts with room for 20 items; GrowingArrayUtils.append returns the array to keep using,
        // so both lists are reassigned on every append.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;
        while (true) {
            type = parser.next();
            if (type != XmlPullParser.END_DOCUMENT) {
                depth = parser.getDepth();
                // The loop ends at the end of the document or at the first end tag shallower than
                // the items, which is the selector's own closing tag.
                if (depth >= innerDepth || type != XmlPullParser.END_TAG) {
                    if (type == XmlPullParser.START_TAG && depth <= innerDepth && parser.getName().equals("item")) {
                        TypedArray a = obtainAttributes(r, theme, attrs, R.styleable.ColorStateListItem);
                        // An item without a color gets magenta.
                        int baseColor = a.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
                        // 1.0 keeps the color's own alpha when neither alpha attribute is set.
                        float alphaMod = 1.0f;
                        // Prefer the framework alpha attribute, fall back to the library one
                        if (a.hasValue(R.styleable.ColorStateListItem_android_alpha)) {
                            alphaMod = a.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0f);
                        } else if (a.hasValue(R.styleable.ColorStateListItem_alpha)) {
                            alphaMod = a.getFloat(R.styleable.ColorStateListItem_alpha, 1.0f);
                        }
                        a.recycle();
                        int numAttrs = attrs.getAttributeCount();
                        int[] stateSpec = new int[numAttrs];
                        int numStates = 0;
                        // Every attribute other than color and alpha is a state; false states are stored negated
                        for (int i = 0; i < numAttrs; i++) {
                            int stateResId = attrs.getAttributeNameResource(i);
                            if (!(stateResId == android.R.attr.color || stateResId == android.R.attr.alpha || stateResId == R.attr.alpha)) {
                                if (!attrs.getAttributeBooleanValue(i, false)) {
                                    // A state set to false is stored negated, so
                                    // state_pressed="false" becomes -state_pressed, which
                                    // ColorStateList matches only when that state is absent.
                                    stateResId = -stateResId;
                                }
                                stateSpec[numStates++] = stateResId;
                            }
                        }
                        // An item with only color and alpha ends up with an empty spec, which
                        // matches any state, so items after it are never chosen.
                        stateSpec = StateSet.trimStateSet(stateSpec, numStates);
                        baseColor = modulateColorAlpha(baseColor, alphaMod);
                        colorList = GrowingArrayUtils.append(colorList, listSize, baseColor);
                        stateSpecList = GrowingArrayUtils.append(stateSpecList, listSize, stateSpec);
                        // listSize is the index shared by both lists, keeping color i paired with
                        // spec i.
                        listSize++;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        // Copied into exact-length arrays because ColorStateList takes one color per spec; a
        // selector with no items gives empty arrays.
        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
        return new ColorStateList(stateSpecs, colors);
    }
}
