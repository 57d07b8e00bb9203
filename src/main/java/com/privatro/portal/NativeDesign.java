/*
 * Builds the app's native screens in code. It picks a light or dark palette from the night-mode
 * flag, converts dp to pixels, and offers factory methods that create styled views and append them
 * to activity.content. screen() must run first: it rebuilds root with a header, a scrolling
 * content column and, when allowed, a tab bar, and it reassigns root, header, scroll and
 * activity.content, which every later helper writes into. bottom() and navigation() replace their
 * bars inside root, keeping the action bar above the tab bar. record() and row() turn JSON items
 * into tappable cards, and Glyph draws the icons as strokes on a 24-unit grid.
 */
package com.privatro.portal;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.function.IntConsumer;

import org.json.JSONObject;

final class NativeDesign {
    /**
     * These are the light-mode starting values, and palette() reassigns all nine on each screen.
     * In dark mode WHITE holds a dark surface colour, so it names the card surface rather than
     * literal white.
     */
    int INK = 0xff152f46, MUTED = 0xff566b7d, BLUE = 0xff126a9b,
        PALE = 0xffeaf4fa, BG = 0xfff4f7fa, LINE = 0xffdce5ed,
        WHITE = 0xffffffff, GREEN = 0xff176347, RED = 0xffad343c;
    boolean dark;
    /**
     * screen() replaces these views on every call and resets navigation and bottom to null, so the
     * removeView calls in navigation() and bottom() never aim at a bar from an older root.
     */
    final MainActivity activity; LinearLayout root, navigation, bottom; ScrollView scroll; LinearLayout header;
    NativeDesign(MainActivity activity) { this.activity = activity; }
    /**
     * Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits, so only NIGHT_YES selects
     * the dark set and NIGHT_NO or UNDEFINED keep the light one. Each colour is assigned in both
     * branches, so a mode change between screens fully resets the palette.
     */
    void palette() { dark = (activity.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES; INK = dark ? 0xffe5edf5 : 0xff152f46; MUTED = dark ? 0xffb5c4d1 : 0xff566b7d; BLUE = dark ? 0xff89cfff : 0xff126a9b; PALE = dark ? 0xff203d51 : 0xffeaf4fa; BG = dark ? 0xff101b26 : 0xfff4f7fa; LINE = dark ? 0xff3c5162 : 0xffdce5ed; WHITE = dark ? 0xff192a38 : 0xffffffff; GREEN = dark ? 0xff8edbb3 : 0xff176347; RED = dark ? 0xffffb3b8 : 0xffad343c; }

    /**
     * Multiplies by the display density and rounds to the nearest pixel. For example, 16 dp at
     * density 2.75 gives 44 px, and 1 dp at density 1.5 gives 1.5, which rounds to 2.
     */
    int dp(float dp) { return Math.round(dp * activity.getResources().getDisplayMetrics().density); }

    /**
     * radius is in dp, and stroke is a colour in which 0 means no border. Any border is 1 dp wide,
     * and a fully transparent black border cannot be requested.
     */
    GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke); return d;
    }

    /**
     * StateListDrawable uses the first matching state, so the focused entry must come before the
     * catch-all default. The focused version draws a 2 dp ring and ignores the stroke argument.
     * The default is a ripple whose content keeps the 1 dp border and whose mask, a shape with the
     * same radius, keeps the ripple inside the rounded outline.
     */
    Drawable touch(int fill, int radius, int stroke) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focus = shape(fill, radius, 0);
        // A BLUE fill would hide a BLUE ring, so on BLUE the ring uses BG in dark mode or black in
        // light mode.
        focus.setStroke(dp(2), fill == BLUE ? (dark ? BG : 0xff000000) : BLUE); states.addState(new int[]{android.R.attr.state_focused}, focus);
        states.addState(new int[]{}, new RippleDrawable(ColorStateList.valueOf(0x22126a9b), shape(fill, radius, stroke),
            shape(WHITE, radius, 0)));
        return states;
    }

    /**
     * setTextSize(float) reads sp as scaled pixels. bold picks the medium sans-serif family
     * instead of applying Typeface.BOLD, and turning off font padding keeps the text box tight to
     * the glyphs.
     */
    TextView textView(String text, int sp, int color, boolean bold) {
        TextView v = new TextView(activity); v.setText(text); v.setTextSize(sp); v.setTextColor(color);
        v.setFontFeatureSettings("kern"); v.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        v.setIncludeFontPadding(false); return v;
    }

    LinearLayout vertical() { LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.VERTICAL); return v; }

    /**
     * width and height are raw pixels or LayoutParams.MATCH_PARENT/WRAP_CONTENT; only the bottom margin is
     * converted from dp.
     */
    LinearLayout.LayoutParams space(int width, int height, int bottomDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height); p.bottomMargin = dp(bottomDp); return p;
    }

    /**
     * Makes any view, including a plain layout, act as a button. The description replaces the
     * child text for screen readers, and the delegate reports the Button class name so
     * accessibility services announce the view as a button.
     */
    void accessibleAction(View view, String description, Runnable action) {
        view.setContentDescription(description); view.setFocusable(true); view.setClickable(true);
        view.setOnClickListener(v -> action.run());
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName());
            }
        });
    }

    /**
     * size is in dp and sets both width and height, overriding the glyph's intrinsic size. The
     * icon is hidden from accessibility because it is decorative, so the parent carries the spoken
     * label.
     */
    ImageView icon(String name, int color, int size) {
        ImageView icon = new ImageView(activity); icon.setImageDrawable(new Glyph(name, color));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size))); return icon;
    }

    /**
     * A dp(24) glyph with 12 dp padding on each side exactly fills the 48 × 48 dp button. The
     * description is set here because the image has no text.
     */
    ImageButton iconButton(String name, String description, Runnable action) {
        ImageButton button = new ImageButton(activity); button.setImageDrawable(new Glyph(name, INK, dp(24)));
        button.setBackground(touch(WHITE, 16, 0)); button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setContentDescription(description); button.setOnClickListener(v -> action.run());
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48))); return button;
    }

    /**
     * palette() runs first so every colour used below comes from the current mode. The window is
     * then drawn edge to edge, and root pads itself from the insets.
     */
    void screen(String title) {
        palette(); navigation = null; bottom=null;
        // With decor fitting turned off, content draws behind the status and navigation bars. The
        // inset listener on root is what keeps the header and bars clear of them.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(),
            activity.getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(!dark); controller.setAppearanceLightNavigationBars(!dark);
        // On API 26 and above the navigation bar takes the surface colour, which suits the
        // light-icon flag set above. Older versions get INK instead.
        activity.getWindow().setStatusBarColor(BG); activity.getWindow().setNavigationBarColor(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WHITE : INK);
        root = vertical(); root.setBackgroundColor(BG);
        // The listener pads by system bars plus cutout, and its bottom uses the larger of the bar
        // and the keyboard. For example, a 48 px bar with an 800 px keyboard gives 800. It reads
        // navigation when insets arrive, so a tab bar added later still hides while the keyboard
        // is up, and the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(system.left, system.top, system.right, Math.max(system.bottom, keyboard.bottom));
            if (navigation != null) navigation.setVisibility(keyboard.bottom > 0 ? View.GONE : View.VISIBLE);
            return insets;
        });

        header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(4), dp(12), dp(4));
        // A screenHeightDp below 500, such as a phone in landscape, counts as a short screen. It
        // shrinks the header to 52 dp, hides the kicker and makes bottom() lay its bar out
        // horizontally.
        header.setMinimumHeight(dp(activity.getResources().getConfiguration().screenHeightDp < 500 ? 52 : 64));
        // A non-empty activity.history puts a back button in the start slot; otherwise the
        // launcher icon sits there as a labelled mark.
        if (!activity.history.isEmpty()) header.addView(iconButton("back", "Back", activity::back));
        else {
            ImageView mark = new ImageView(activity); mark.setImageResource(R.mipmap.ic_launcher);
            mark.setContentDescription("Privatro");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(38), dp(38)); lp.setMarginEnd(dp(10));
            header.addView(mark, lp);
        }
        LinearLayout titles = vertical();
        TextView kicker = textView("PRIVATRO WORKSPACE", 10, MUTED, true); kicker.setLetterSpacing(0.12f);
        titles.addView(kicker); if(activity.getResources().getConfiguration().screenHeightDp<500) kicker.setVisibility(View.GONE);
        // The title "Privatro" is shown as "Today".
        TextView t = textView(title.equals("Privatro") ? "Today" : title, 24, INK, true);
        // The title wraps to two lines and then ends with an ellipsis.
        t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleLp = space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0); titleLp.topMargin = dp(3); titles.addView(t, titleLp);
        // The titles column has width 0 and weight 1, so it takes all the width between the start
        // slot and the optional profile button.
        ViewCompat.setAccessibilityHeading(t, true); header.addView(titles,
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The profile button appears only when the activity is unlocked and has a store. It passes
        // activity::profile to activity.go rather than calling it directly.
        if (activity.unlocked && activity.store != null)
            header.addView(iconButton("profile", "My profile & calendar", () -> activity.go(activity::profile)));
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // fillViewport stretches the content to at least the visible height. With clipToPadding
        // off, children can draw into the scroll view's padding.
        scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        // Each screen gets a fresh activity.content, so views from the previous screen are dropped
        // and every append helper must be called after screen().
        activity.content = vertical(); activity.content.setPadding(dp(16), dp(12), dp(16), dp(24));
        activity.content.setFocusableInTouchMode(true);
        scroll.addView(activity.content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll view fill the space between the header and any
        // bars appended below it later.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); activity.setContentView(root);
        // The tab bar is built only when the activity is unlocked, the store exists and it reports
        // available(). The selected tab comes from activity.nav.tab.
        if (activity.unlocked && activity.store != null && activity.store.available()) navigation(activity.nav.tab);
        // This forces an inset pass on the new root so the padding applies at once instead of
        // waiting for the next system change.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Empty text still adds the view, but hidden with GONE so it takes no space. The returned view
     * can be changed later in place.
     */
    TextView say(String text) { TextView v = textView(text, 16, MUTED, false);
        v.setLineSpacing(dp(3), 1); activity.content.addView(v, space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 14));
        if (text.isEmpty()) v.setVisibility(View.GONE); return v; }

    TextView section(String text) {
        TextView v = textView(text, 18, INK, true); ViewCompat.setAccessibilityHeading(v, true);
        // The 16 dp top margin separates a heading from the content above it more than from the
        // content below, which gets 12 dp.
        LinearLayout.LayoutParams p = space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 12); p.topMargin = dp(16);
        activity.content.addView(v, p); return v;
    }

    Button button(String text, Runnable action) { return button(text, Action.SECONDARY, action); }

    /**
     * Fill is BLUE for PRIMARY, BG for QUIET and WHITE otherwise. Text is BG or WHITE on PRIMARY,
     * RED for DESTRUCTIVE and INK otherwise. Only SECONDARY and DESTRUCTIVE get the LINE border.
     */
    Button button(String text, Action style, Runnable action) {
        Button b = new Button(activity); b.setText(text); b.setAllCaps(false); b.setTextSize(15);
        b.setGravity(Gravity.CENTER); b.setMinHeight(dp(52));
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setPadding(dp(16), dp(12), dp(16), dp(12))
            ; b.setStateListAnimator(null);
        boolean primary = style == Action.PRIMARY, danger = style == Action.DESTRUCTIVE, quiet = style == Action.QUIET;
        int fill = primary ? BLUE : quiet ? BG : WHITE, textColor = primary ? (dark?BG:WHITE) : danger ? RED : INK;
        // Clearing the tint keeps the theme's button tint from recolouring the custom background.
        b.setBackgroundTintList(null); b.setBackground(touch(fill, 12, primary || quiet ? 0 : LINE));
        // The negative attribute matches disabled buttons and gives them MUTED text. The empty set
        // matches every other state, so it must come second.
        b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{MUTED, textColor}));
        // The button always lands in activity.content with a 10 dp bottom margin. bottomButton()
        // depends on that when it moves the button out again.
        b.setOnClickListener(v -> action.run()); activity.content.addView(b, space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10)); return b;
    }

    /**
     * Adds the caption and then the field, in that order, and links them with setLabelFor on a
     * generated id. search() relies on the caption sitting directly before the field.
     */
    EditText input(String label, String value, boolean password) {
        TextView caption = textView(label, 13, INK, true);
        LinearLayout.LayoutParams p = space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 7); p.topMargin = dp(6);
        activity.content.addView(caption, p);
        EditText field = new EditText(activity); field.setHint(label); field.setContentDescription(label);
        field.setText(value); field.setTextSize(16); field.setTextColor(INK);
        field.setHintTextColor(MUTED); field.setMinHeight(dp(54)); field.setPadding(dp(14), dp(14), dp(14), dp(14));
        // Top-start gravity keeps the first line at the top when the field grows to several lines.
        field.setGravity(Gravity.TOP | Gravity.START);
        // Only password fields change input type, to masked text. Other fields keep EditText's
        // default type.
        if (password) field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The focused border is BLUE and the normal border LINE; both are 1 dp because shape()
        // always strokes at 1 dp.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, shape(WHITE, 12, BLUE));
        background.addState(new int[]{}, shape(WHITE, 12, LINE));
        field.setBackgroundTintList(null); field.setBackground(background);
        field.setId(View.generateViewId()); caption.setLabelFor(field.getId());
        activity.content.addView(field, space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 16)); return field;
    }

    /**
     * Reuses input() and then hides the child just before the field, which is its caption. The
     * label stays on as hint and content description. Setting the glyph as a relative start
     * drawable puts it on the right in right-to-left layouts.
     */
    EditText search(String label, String value) {
        EditText field = input(label, value, false);
        activity.content.getChildAt(activity.content.indexOfChild(field) - 1).setVisibility(View.GONE);
        field.setCompoundDrawablesRelativeWithIntrinsicBounds(new Glyph("search", MUTED, dp(20)), null, null, null);
        field.setCompoundDrawablePadding(dp(8)); return field;
    }

    /**
     * Shows a pale callout: a 25 dp icon, then a bold title over a muted detail in a column that
     * takes the remaining width.
     */
    void info(String title, String detail, String glyph) {
        LinearLayout box = new LinearLayout(activity); box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(16), dp(16), dp(16), dp(16)); box.setBackground(shape(PALE, 12, 0));
        box.addView(icon(glyph, BLUE, 25));
        LinearLayout copy = vertical();
        copy.addView(textView(title, 15, INK, true));
        TextView body = textView(detail, 14, MUTED, false); body.setLineSpacing(dp(2), 1);
        LinearLayout.LayoutParams p = space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0); p.topMargin = dp(5); copy.addView(body, p);
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        contentLp.setMarginStart(dp(12)); box.addView(copy, contentLp);
        activity.content.addView(box, space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 14));
    }

    /**
     * The icon tile is 42 dp with 10 dp padding, leaving a 22 dp glyph. Detail and status appear
     * only when non-empty, and the chip replaces underscores, so "in_progress" shows as "in
     * progress". The spoken description keeps the raw status and always includes the ". " before
     * the detail, so an empty detail gives "Title. ".
     */
    void row(LinearLayout parent, String title, String detail, String status, String kind, Runnable action) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(72)); row.setPadding(dp(14), dp(14), dp(14), dp(14));
        row.setBackground(touch(WHITE, 12, LINE));
        ImageView iconView = icon(kind, BLUE, 42); iconView.setPadding(dp(10), dp(10), dp(10), dp(10));
        iconView.setBackground(shape(PALE, 13, 0)); row.addView(iconView);
        LinearLayout copy = vertical();
        TextView titleView = textView(title, 16, INK, true);
        titleView.setMaxLines(2); titleView.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(titleView);
        if (!detail.isEmpty()) {
            TextView detailView = textView(detail, 14, MUTED, false);
            detailView.setMaxLines(4); detailView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams p = space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0); p.topMargin = dp(5); copy.addView(detailView, p);
        }
        if (!status.isEmpty()) {
            TextView chip = textView(status.replace('_', ' '), 14, BLUE, true); chip.setPadding(dp(8), dp(4), dp(8), dp(4));
            chip.setBackground(shape(PALE, 6, 0));
            LinearLayout.LayoutParams p = space(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0); p.topMargin = dp(9); copy.addView(chip, p);
        }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMargins(dp(12), 0, dp(8), 0); row.addView(copy, textParams);
        row.addView(icon("next", MUTED, 18));
        accessibleAction(row, title + ". " + detail + (status.isEmpty() ? "" : ". " + status), action);
        parent.addView(row, space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
    }

    /**
     * Looks up the job's customer by customer_id and uses its title. If the lookup gives null, it
     * falls back to the job's customer_name, and if that is empty, to the job's own title.
     */
    String jobCustomer(JSONObject job) {
        JSONObject customer = NativeJobStart.find(activity.store, "customer", NativeData.text(job, "customer_id"));
        String name = customer == null ? NativeData.text(job, "customer_name") : NativeData.title(customer);
        return name.isEmpty() ? NativeData.title(job) : name;
    }

    /**
     * Starts from the item's title and address, then overrides them by kind. A job shows its
     * customer name, with the job title plus any property address as detail. A customer shows
     * email and phone. An estimate or work order shows its job's customer and title, or its scope
     * if no job is found. Any other kind without an address uses its description.
     */
    void record(LinearLayout parent, String kind, JSONObject item, Runnable action) {
        String title = NativeData.title(item), detail = NativeData.text(item, "address");
        if (kind.equals("job")) {
            title = jobCustomer(item);
            detail = NativeData.title(item);
            JSONObject property = NativeJobStart.find(activity.store, "property",
                NativeData.text(item, "property_id"));
            if (property != null && !NativeData.text(property, "address").isEmpty())
                detail += " · " + NativeData.text(property, "address");
        }
        else if (kind.equals("customer")) detail = join(NativeData.text(item, "email"), NativeData.text(item, "phone"));
        else if (kind.equals("estimate") || kind.equals("work_order")) {
            JSONObject job = NativeJobStart.find(activity.store, "job", NativeData.text(item, "job_id"));
            detail = job == null ? NativeData.text(item, "scope")
                : jobCustomer(job) + " · " + NativeData.title(job);
        }
        else if (detail.isEmpty()) detail = NativeData.text(item, "description");
        // A true "pending" flag replaces the stored status with "Saved on phone" in both the chip
        // and the spoken description.
        row(parent, title, detail,
            item.optBoolean("pending") ? "Saved on phone" : NativeData.text(item, "status"), kind, action);
    }

    /**
     * Joins with " · " only when both parts are non-empty. ("a", "") gives "a", ("", "") gives "",
     * and ("a", "b") gives "a · b".
     */
    static String join(String a, String b) { return a.isEmpty() ? b : b.isEmpty() ? a : a + " · " + b; }

    /**
     * Any kind not listed, including "job", gets the generic "Add record".
     */
    String addLabel(String kind) {
        switch (kind) {
            case "property": return "Add property";
            case "estimate": return "Create estimate";
            case "appointment": return "Schedule visit";
            case "customer": return "Add customer";
            case "message": return "New message";
            case "invoice": return "Create invoice";
            case "catalog": return "Add product or service";
            case "room": return "Add floor plan";
            default: return "Add record";
        }
    }

    /**
     * Draws a centred, bordered card with a search glyph, title and muted detail, added to the
     * given parent rather than to activity.content.
     */
    void empty(LinearLayout parent, String title, String detail) {
        LinearLayout box = vertical(); box.setPadding(dp(24), dp(28), dp(24), dp(28));
        box.setGravity(Gravity.CENTER); box.setBackground(shape(WHITE, 12, LINE));
        box.addView(icon("search", BLUE, 32));
        TextView t = textView(title, 17, INK, true); t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p = space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8); p.topMargin = dp(14); box.addView(t, p);
        TextView body = textView(detail, 14, MUTED, false); body.setGravity(Gravity.CENTER);
        body.setLineSpacing(dp(3), 1); box.addView(body);
        parent.addView(box, space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 12));
    }

    /**
     * Removes the previous bar, then rebuilds it at the end of root. Today and More always appear.
     * Jobs, Calendar and Estimates depend on store.allows, and the Calendar tab is gated by
     * "work_orders.view". activity.store must be non-null here.
     */
    void navigation(String selected) {
        if (navigation != null) root.removeView(navigation);
        navigation = new LinearLayout(activity); navigation.setGravity(Gravity.CENTER_VERTICAL);
        navigation.setPadding(dp(4), dp(4), dp(4), dp(4)); navigation.setBackgroundColor(WHITE); navigation.setTag("workspace_navigation");
        addTab("today", "Today", selected);
        if (activity.store.allows("jobs.view")) addTab("job", "Jobs", selected);
        if (activity.store.allows("work_orders.view")) addTab("appointment", "Calendar", selected);
        if (activity.store.allows("estimates.view")) addTab("estimate", "Estimates", selected);
        addTab("more", "More", selected); root.addView(navigation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The key doubles as the glyph name, except "today", which draws "home". A tab is highlighted
     * when its key equals selected, and tapping it passes the key to activity.nav.select. Equal
     * weights split the bar evenly.
     */
    void addTab(String key, String label, String selected) {
        LinearLayout tab = vertical(); tab.setGravity(Gravity.CENTER); tab.setPadding(dp(2), dp(8), dp(2), dp(8));
        tab.setMinimumHeight(dp(56)); tab.setSelected(key.equals(selected)); tab.setBackground(touch(key.equals(selected) ? PALE : WHITE, 12, 0));
        tab.addView(icon(key.equals("today") ? "home" : key, key.equals(selected) ? BLUE : MUTED, 22));
        TextView text = textView(label, 11, key.equals(selected) ? BLUE : MUTED, true); text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p = space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0); p.topMargin = dp(4); tab.addView(text, p);
        accessibleAction(tab, label, () -> activity.nav.select(key));
        navigation.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * The index is copied into pick because the lambda needs an effectively final value. A
     * selected value outside the array, such as -1, highlights no segment. The row scrolls
     * sideways when the labels are wider than the screen.
     */
    void segments(String[] labels, int selected, IntConsumer action) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        for (int n = 0; n < labels.length; n++) {
            Button segment = new Button(activity); segment.setText(labels[n]); segment.setAllCaps(false);
            segment.setTextSize(14); segment.setMinHeight(dp(48)); segment.setPadding(dp(12), dp(8), dp(12), dp(8));
            segment.setSelected(n == selected); segment.setTextColor(n == selected ? BLUE : MUTED);
            segment.setBackgroundTintList(null); segment.setBackground(touch(n == selected ? PALE : BG, 12, 0));
            int pick = n; segment.setOnClickListener(v -> action.accept(pick));
            row.addView(segment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        scroller.addView(row); activity.content.addView(scroller, space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 12));
    }

    /**
     * Replaces any earlier bar. On short screens the bar is horizontal and a non-empty status
     * takes weight 1 beside the buttons; otherwise it stacks. The polite live region announces
     * status changes.
     */
    LinearLayout bottom(String status) {
        if (bottom != null) root.removeView(bottom);
        bottom = vertical(); boolean short_screen = activity.getResources().getConfiguration().screenHeightDp < 500;
        if (short_screen) { bottom.setOrientation(LinearLayout.HORIZONTAL); bottom.setGravity(Gravity.CENTER_VERTICAL); }
        bottom.setPadding(dp(16), dp(8), dp(16), dp(8));
        bottom.setBackgroundColor(WHITE); if (!status.isEmpty()) {
            TextView state = textView(status, 14, INK, true); state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            bottom.addView(state, short_screen ? new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1) : space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8)); }
        // Inserting at the navigation bar's index keeps the action bar above the tabs. With
        // children header, scroll and navigation, the index is 2, so the bar lands between scroll
        // and tabs; with no tab bar, it is appended.
        root.addView(bottom, navigation == null ? root.getChildCount() : root.indexOfChild(navigation),
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return bottom;
    }

    /**
     * button() appends to activity.content, so the button is removed there first and then added to
     * the bar. bottom() must already have run on this screen, because screen() sets bottom to
     * null. In a horizontal bar, buttons share the width by weight.
     */
    Button bottomButton(String text, Action style, Runnable action) {
        Button b = button(text, style, action); activity.content.removeView(b);
        bottom.addView(b, bottom.getOrientation() == LinearLayout.HORIZONTAL
            ? new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1) : space(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0)); return b;
    }

    /**
     * Adds a say() paragraph in RED with an assertive live region, so screen readers announce the
     * error at once.
     */
    TextView inlineError(String text) { TextView v = say(text); v.setTextColor(RED);
        v.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE); return v; }
    /**
     * button() checks only PRIMARY, QUIET and DESTRUCTIVE by name, so SECONDARY gets the default
     * styling.
     */
    enum Action { PRIMARY, SECONDARY, QUIET, DESTRUCTIVE }

    void home() { NativeWorkspace.today(activity); }
    void more() { NativeWorkspace.more(activity); }
    /**
     * Paths are drawn on a 24 × 24 grid and scaled to the bounds, so the 1.8-unit stroke scales
     * too. At 66 px bounds the scale is 2.75, making the stroke about 4.95 px. Any name not listed
     * draws four small squares.
     */
    static final class Glyph extends Drawable {
        final String name; final int size; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Glyph(String name, int color, int size) { this.name = name; this.size = size; p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); }
        Glyph(String name, int color) { this(name, color, 24); }
        /**
         * points holds x,y pairs: the first pair starts the path and each later pair adds a
         * segment. A shape closes only if it repeats its start point, as "room" does.
         */
        void lines(Canvas canvas, float... points) {
            Path path = new Path(); path.moveTo(points[0], points[1]);
            for (int n = 2; n < points.length; n += 2) path.lineTo(points[n], points[n + 1]);
            canvas.drawPath(path, p);
        }
        @Override public void draw(Canvas canvas) {
            // save and restore bracket the translate and scale so later drawing on the shared
            // canvas is unaffected. Width and height scale separately, so bounds that are not
            // square stretch the glyph.
            canvas.save(); canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            switch (name) {
                case "home": case "property":
                    lines(canvas, 3, 11, 12, 3, 21, 11); lines(canvas, 5, 10, 5, 21, 10, 21, 10, 15,
                        14, 15, 14, 21, 19, 21, 19, 10); break;
                case "job": canvas.drawRoundRect(3, 7, 21, 21, 2, 2, p); lines(canvas, 8, 7, 8, 3, 16, 3, 16, 7);
                    lines(canvas, 3, 12, 21, 12); lines(canvas, 10, 11, 10, 14, 14, 14, 14, 11); break;
                case "estimate": case "invoice": case "receipt": case "catalog": canvas.drawRoundRect(5, 2, 19, 22, 2, 2, p);
                    lines(canvas, 9, 7, 15, 7); lines(canvas, 9, 11, 15, 11); lines(canvas, 9, 15, 15, 15);
                    canvas.drawCircle(12, 19, .3f, p); break;
                case "work_order": canvas.drawRoundRect(4, 4, 20, 22, 2, 2, p); canvas.drawRoundRect(8, 2, 16, 6, 1, 1, p);
                    lines(canvas, 8, 14, 11, 17, 17, 10); break;
                // The oval spans y 13 to 28, but only its upper half is drawn, from 180° through
                // 360°. The shoulders therefore end at its centre, y 20.5, inside the grid.
                case "customer": case "profile": canvas.drawCircle(12, 7, 4, p); canvas.drawArc(4, 13, 20, 28, 180, 180, false, p); break;
                case "appointment": canvas.drawRoundRect(3, 5, 21, 22, 2, 2, p); lines(canvas, 7, 2, 7, 8);
                    lines(canvas, 17, 2, 17, 8); lines(canvas, 3, 11, 21, 11); lines(canvas, 7, 15, 9, 15);
                    lines(canvas, 15, 15, 17, 15); lines(canvas, 7, 19, 9, 19); break;
                case "message": canvas.drawRoundRect(3, 3, 21, 18, 3, 3, p); lines(canvas, 7, 18, 5, 22, 13, 18);
                    lines(canvas, 7, 8, 17, 8); lines(canvas, 7, 12, 14, 12); break;
                case "room": lines(canvas, 3, 3, 21, 3, 21, 21, 3, 21, 3, 3); lines(canvas, 12, 3, 12, 10);
                    lines(canvas, 3, 13, 8, 13); lines(canvas, 15, 13, 21, 13); lines(canvas, 12, 16, 12, 21); break;
                case "attachment": canvas.drawRoundRect(2, 6, 22, 21, 3, 3, p); lines(canvas, 7, 6, 9, 3, 15, 3, 17, 6);
                    canvas.drawCircle(12, 13, 4, p); break;
                case "spark": lines(canvas, 12, 2, 15, 9, 22, 12, 15, 15, 12, 22, 9, 15, 2, 12, 9, 9, 12, 2); break;
                case "search": canvas.drawCircle(10, 10, 6, p); lines(canvas, 15, 15, 21, 21); break;
                case "plus": lines(canvas, 12, 5, 12, 19); lines(canvas, 5, 12, 19, 12); break;
                case "back": lines(canvas, 15, 5, 8, 12, 15, 19); break;
                case "next": lines(canvas, 9, 6, 15, 12, 9, 18); break;
                case "sync": canvas.drawArc(4, 4, 20, 20, 205, 145, false, p); lines(canvas, 16, 3, 21, 8, 21, 3);
                    canvas.drawArc(4, 4, 20, 20, 25, 145, false, p); lines(canvas, 8, 21, 3, 16, 3, 21); break;
                // Draws 6-unit squares at x and y positions 4 and 14, giving a two-by-two grid.
                default: for (int x : new int[]{4, 14}) for (int y : new int[]{4, 14}) canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, p);
            }
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { p.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { p.setColorFilter(filter); }
        /**
         * Only strokes are painted and the rest stays transparent, so the drawable reports itself
         * as translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * The intrinsic size is raw pixels, and the two-argument constructor uses 24 px, not 24
         * dp. It matters where no layout size overrides it, such as compound drawables.
         */
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
    }
}
