/*
 * Builds a full-screen share prompt for a finished-series count and title, with a close button and
 * four share buttons. Each share button assembles body text plus a link made of the URL, a
 * tracking query built from resource-bundle keys and the target id, and an introducer parameter.
 * shareVia then sends this to the ACTION_SEND activities whose class name contains the target
 * name. A static flag reports whether the prompt is open: onCreateDialog sets it, and the close
 * button and onDestroyView clear it. The fields subject, text, url and intro are filled in
 * onCreateDialog and read later by the click handlers.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util.StringUtils;

import jp.telbevo.reader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class ShareDialogFragment extends DialogFragment {
    /**
     * Loaded once when the class initializes; any missing key makes getString throw
     * MissingResourceException.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    private static String countKey = "count";
    private static String titleKey = "title";
    private static String urlKey = "url";
    private static String userKey = "user";
    /**
     * Indexed by ShareTarget ordinal, so the order here, in targetIds and in the enum must match.
     */
    private static String[] targetNames = new String[]{"facebook", "twitter", "line", "mail"};
    /**
     * Appended as the final value of the tracking query, after the campaign key.
     */
    private static String[] targetIds = new String[]{"sns-fb", "sns-tw", "sns-ln", "sns-ml"};
    private static String hashtag = "#telbevo";
    /**
     * Static, so it is shared by every instance and only says whether some share prompt is open.
     */
    private static Boolean sharing = false;
    protected String subject = null;
    protected String text = null;
    protected String url = null;
    protected String intro = null;
    protected String extraNote = null;

    static String getHashtag() {
        return hashtag;
    }

    static String[] getTargetIds() {
        return targetIds;
    }

    static void setSharing(Boolean sharing) {
        ShareDialogFragment.sharing = sharing;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the flag however the view goes away, not only through the close button.
        resetSharing();
    }

    private boolean hasTargetPackage(List<Intent> intentList, String packageName) {
        // Keeps one intent per package, since several activities of one app may match the same
        // name.
        for (Intent i : intentList) {
            if (i.getPackage().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void resetSharing() {
        sharing = false;
    }

    private String buildTrackingSuffix(String target) {
        // For target sns-tw the result is a question mark, then the source value plus social, the
        // medium value plus social, the content value plus starting_stand and the campaign value
        // plus sns-tw, each bundle value trimmed and joined with ampersands.
        return "?" + resourceBundle.getString("analyticsUtmSource").trim() + "social" +
                "&" + resourceBundle.getString("analyticsUtmMedium").trim() + "social" +
                "&" + resourceBundle.getString("analyticsUtmContent").trim() + "starting_stand" +
                "&" + resourceBundle.getString("analyticsUtmCampaign").trim() +
                target;
    }

    public static Boolean isSharing() {
        return sharing;
    }

    private void onTwitterClick(View v) {
        // The link is the URL, then the tracking query, then intro, which starts with an ampersand
        // so it joins the query.
        String message = url + buildTrackingSuffix(targetIds[ShareTarget.TWITTER.ordinal()]) + intro;
        // Newlines are removed from the text, then the hashtag and a line break come before the
        // link.
        shareVia(targetNames[ShareTarget.TWITTER.ordinal()],
                subject,
                (text.replace("\n", "") + hashtag + "\n" + message));
    }

    /**
     * Values go into the argument Bundle so onCreateDialog can read them after the fragment is
     * re-created.
     */
    public static ShareDialogFragment newInstance(int finishedSeries, String title, String url, String user) {
        ShareDialogFragment shareDialog = new ShareDialogFragment();

        // Supply finishedSeries input as an argument.
        Bundle args = new Bundle();
        args.putInt(countKey, finishedSeries);
        args.putString(titleKey, title);
        args.putString(urlKey, url);
        args.putString(userKey, user);
        shareDialog.setArguments(args);

        return shareDialog;
    }

    /**
     * Static bridge that lets the anonymous click listeners reach the private buildTrackingSuffix.
     */
    static String trackingSuffixOf(ShareDialogFragment shareDialog, String target) {
        return shareDialog.buildTrackingSuffix(target);
    }

    static String[] getTargetNames() {
        return targetNames;
    }

    public void shareVia(String type, String subject, String text) {
        String textType = resourceBundle.getString("textType").trim();

        List<Intent> targetIntentList = new ArrayList<Intent>();
        PackageManager pkManager = getActivity().getPackageManager();

        List<ResolveInfo> resInfo = pkManager.queryIntentActivities(
                new Intent(Intent.ACTION_SEND).setType(textType), 0);

        for (ResolveInfo ri : resInfo) {
            // Matching is a substring test on the lower-cased activity class name, so type must be
            // lower case, as every entry of targetNames is.
            if (ri.activityInfo.name.toLowerCase().contains(type)) {
                String targetPackage = ri.activityInfo.packageName;
                if (!hasTargetPackage(targetIntentList, targetPackage)) {
                    Intent targetShareIntent = new Intent(Intent.ACTION_SEND).setType(textType);
                    targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    targetShareIntent.
                            setType(resourceBundle.getString("textType").trim());
                    targetShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    targetShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    targetShareIntent.setPackage(targetPackage);
                    targetIntentList.add(targetShareIntent);
                }
            }
        }

        // When no installed activity matches, nothing is launched and the click has no visible
        // effect.
        if (!targetIntentList.isEmpty()) {
            // The first matching intent becomes the chooser's main target and the rest are offered
            // through EXTRA_INITIAL_INTENTS; removing it from the list first keeps it from
            // appearing twice.
            Intent chooserIntent = Intent.createChooser(targetIntentList.remove(0), null);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntentList.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Marks a share prompt as open as soon as the dialog is built.
        ShareDialogFragment.setSharing(true);
        int finishedSeries = this.getArguments().getInt(countKey);
        String title = this.getArguments().getString(titleKey);
        url = this.getArguments().getString(urlKey);
        // Begins with an ampersand so it can follow the tracking query as another parameter; the
        // user argument comes right after the bundle value.
        intro = "&" + resourceBundle.getString("shareIntroduce").trim() + this.getArguments().getString(userKey);
        // The prompt shows the count and a title shortened by StringUtils.ellipsize with limit 20,
        // while the shared text uses the full title.
        String message = String.format(getActivity().getString(R.string.text_confirm_share_message), finishedSeries, StringUtils.ellipsize(title, 20));
        subject = String.format(getActivity().getString(R.string.text_share_subject), finishedSeries);
        text = String.format(getActivity().getString(R.string.text_share_text), finishedSeries, title);
        Dialog share_dialog = new Dialog(this.getActivity());

        // Must come before setContentView, because requestFeature throws once content has been
        // set.
        share_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        share_dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        share_dialog.setContentView(R.layout.share_dialog);
        share_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) share_dialog.findViewById(R.id.share_main_message)).setText(message);
        ImageButton close_icon = (ImageButton) share_dialog.findViewById(R.id.close_view);
        MarginLayoutParams marginParams = (MarginLayoutParams) close_icon.getLayoutParams();
        // setMargins takes pixels, so these fixed margins are not scaled by screen density.
        marginParams.setMargins(marginParams.leftMargin, 30, 30, 10);
        close_icon.setLayoutParams(marginParams);

        close_icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the flag before dismissing; onDestroyView then clears it again.
                ShareDialogFragment.setSharing(false);
                ShareDialogFragment.this.dismiss();
            }
        });

        LinearLayout boxView = (LinearLayout) share_dialog.findViewById(R.id.share_icons);
        MarginLayoutParams boxMarginParams = (MarginLayoutParams) boxView.getLayoutParams();
        boxMarginParams.setMargins(boxMarginParams.leftMargin, 70, boxMarginParams.rightMargin, 60);
        boxView.setLayoutParams(boxMarginParams);

        ImageButton fbShare = (ImageButton) share_dialog.findViewById(R.id.fb_button);
        MarginLayoutParams fbMarginParams = (MarginLayoutParams) fbShare.getLayoutParams();
        fbMarginParams.setMargins(fbMarginParams.leftMargin, fbMarginParams.topMargin, 27, fbMarginParams.bottomMargin);
        fbShare.setLayoutParams(fbMarginParams);

        fbShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = url +
                        ShareDialogFragment.trackingSuffixOf(ShareDialogFragment.this, targetIds[ShareTarget.FACEBOOK.ordinal()])
                        + intro;
                // Only this target leaves the hashtag out; the other three add it before the line
                // break.
                shareVia(targetNames[ShareTarget.FACEBOOK.ordinal()],
                        subject,
                        text.replace("\n", "") + "\n" + message
                );
            }
        });

        ImageButton twShare = (ImageButton) share_dialog.findViewById(R.id.tw_button);
        MarginLayoutParams twMarginParams = (MarginLayoutParams) twShare.getLayoutParams();
        twMarginParams.setMargins(27, twMarginParams.topMargin, 27, twMarginParams.bottomMargin);
        twShare.setLayoutParams(twMarginParams);
        // Uses a method reference instead of an anonymous class but builds its text the same way
        // as the LINE and mail buttons.
        twShare.setOnClickListener(this::onTwitterClick);

        ImageButton lineShare = (ImageButton) share_dialog.findViewById(R.id.ln_button);
        MarginLayoutParams lnMarginParams = (MarginLayoutParams) lineShare.getLayoutParams();
        lnMarginParams.setMargins(27, lnMarginParams.topMargin, 27, lnMarginParams.bottomMargin);
        lineShare.setLayoutParams(lnMarginParams);

        lineShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = url +
                        ShareDialogFragment.trackingSuffixOf(ShareDialogFragment.this, targetIds[ShareTarget.LINE.ordinal()])
                        + intro;
                shareVia(
                        targetNames[ShareTarget.LINE.ordinal()],
                        subject,
                        (text.replace("\n", "") + ShareDialogFragment.getHashtag() + "\n" + message)
                );
            }
        });

        ImageButton mlShare = (ImageButton) share_dialog.findViewById(R.id.ml_button);
        MarginLayoutParams mlMarginParams = (MarginLayoutParams) mlShare.getLayoutParams();
        mlMarginParams.setMargins(27, mlMarginParams.topMargin, mlMarginParams.rightMargin, mlMarginParams.bottomMargin);
        mlShare.setLayoutParams(mlMarginParams);

        mlShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = url +
                        ShareDialogFragment.trackingSuffixOf(ShareDialogFragment.this, targetIds[ShareTarget.MAIL.ordinal()])
                        + intro;
                shareVia(
                        targetNames[ShareTarget.MAIL.ordinal()],
                        subject,
                        (text.replace("\n", "") + ShareDialogFragment.getHashtag() + "\n" + message)
                );
            }
        });
        // Touching outside the prompt does not close it.
        share_dialog.setCanceledOnTouchOutside(false);
        return share_dialog;
    }

    /**
     * The order of the constants gives the indexes into targetNames and targetIds.
     */
    private enum ShareTarget {
        FACEBOOK,
        TWITTER,
        LINE,
        MAIL,
    }
}
