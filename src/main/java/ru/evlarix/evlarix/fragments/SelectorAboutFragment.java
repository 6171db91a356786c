/*
 * Builds the About screen: the app version, an HTML about text, link and share buttons, and four
 * buttons that switch the media mode. Each mode button stops playback, clears
 * RadioService.theStation and updates the static mode fields on RadioApp. It then has the host
 * MainActivity rebuild its main view. onCreateView stores the host in RadioApp.mainActivity, and
 * the click handlers and onResume reach the activity only through that field. The fragment must
 * therefore be hosted by MainActivity, and onCreateView must run before them.
 */
package ru.evlarix.evlarix.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.evlarix.evlarix.MainActivity;
import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.data.Constants;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SelectorAboutFragment extends Fragment {

    View fragmentView;
    TextView appVersionLabel;
    /**
     * Parent ViewGroup handed to onCreateView, kept as given; it can be null when the fragment is
     * added without a container.
     */
    View container;

    public SelectorAboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself; attaching here too would add it to the parent twice.
        fragmentView = inflater.inflate(R.layout.frg_about, container, false);

        appVersionLabel = (TextView) fragmentView.findViewById(R.id.versionLabel);
        TextView aboutText = (TextView) fragmentView.findViewById(R.id.about_text);

        final PackageInfo packageInfo;
        try {
            // Looks up this app's own package; versionName fills the format placeholder in
            // R.string.version. If the lookup fails, the label keeps the text set in the layout
            // and the click handler below is still attached.
            packageInfo = getContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersionLabel.setText(String.format(getString(R.string.version), packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Tapping the version label opens a developer-info dialog; the OK button's listener is
        // null, so pressing it just dismisses the dialog.
        appVersionLabel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String title = "О разработчике";
                        String message = "Приложение разработано в компании EXAMPLE DEV.\nсайт: https://dev.example\nemail: support@dev.example\nтел.: +7 000 000 0000";
                        String button1String = "ОК";

                        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                        ad.setTitle(title);  // заголовок
                        ad.setMessage(message); // сообщение
                        ad.setCancelable(false);// нельзя закрыть без нажатия кнопки
                        ad.setPositiveButton(button1String, null);
                        AlertDialog alert = ad.create();
                        alert.show();

                    }
                }
        );

        ImageView linkButton = (ImageView) fragmentView.findViewById(R.id.link_btn);
        ImageView shareButton = (ImageView) fragmentView.findViewById(R.id.share_btn);

        View.OnClickListener linkListener = new View.OnClickListener(){
            public void onClick(View view){
                // Hands the URI to whatever app handles ACTION_VIEW; if no app can, startActivity
                // throws ActivityNotFoundException.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://stations.example/"));
                startActivity(browserIntent);
            }
        };

        View.OnClickListener shareListener = new View.OnClickListener(){
            public void onClick(View view){
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text;
                // the body is R.string.share_text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        };

        linkButton.setOnClickListener(linkListener);
        shareButton.setOnClickListener(shareListener);

        // about_text_t holds HTML markup, which is rendered as styled text rather than shown
        // literally.
        aboutText.setText(Html.fromHtml(getString(R.string.about_text_t)));

        RelativeLayout fmButton = (RelativeLayout) fragmentView.findViewById(R.id.fm_button);
        RelativeLayout inetButton = (RelativeLayout)fragmentView.findViewById(R.id.inet_button);
        RelativeLayout abroadButton = (RelativeLayout)fragmentView.findViewById(R.id.abroad_button);
        RelativeLayout favorButton = (RelativeLayout)fragmentView.findViewById(R.id.favor_button);

        // The cast throws ClassCastException if the host is any other activity.
        RadioApp.mainActivity = (MainActivity)getActivity();

        fmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View v) {
                // FM mode always reopens in the grid layout. The station is dropped and playback
                // stopped before the main view is refreshed.
                RadioApp.currentMediaType = Constants.MEDIA_FM;
                RadioApp.currentFMType = Constants.FM_TYPE_GRID;
                RadioApp.getInstance().stopRadio();
                RadioService.theStation = null;
                RadioApp.mainActivity.refreshMainView();
            }
        });

        inetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Internet mode has no layout sub-type, so only the media type is written.
                RadioApp.getInstance().stopRadio();
                RadioService.theStation = null;
                RadioApp.currentMediaType = Constants.MEDIA_INET;
                RadioApp.mainActivity.refreshMainView();
            }
        });

        abroadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioApp.getInstance().stopRadio();
                RadioService.theStation = null;
                RadioApp.currentMediaType = Constants.MEDIA_ABROAD;
                // Abroad mode, like FM, resets its layout to grid on every switch.
                RadioApp.currentAbroadType = Constants.ABROAD_TYPE_GRID;
                RadioApp.mainActivity.refreshMainView();
            }
        });

        favorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioApp.getInstance().stopRadio();
                RadioService.theStation = null;
                // Favourites go through selectMediaType rather than writing currentMediaType and
                // calling refreshMainView here.
                RadioApp.mainActivity.selectMediaType(Constants.MEDIA_FAV);
            }
        });

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, for example on returning from the browser or the share chooser.
        // The settings button is hidden both by id lookup and through the activity's field, and
        // the toolbar gets the About title.
        RadioApp.mainActivity.findViewById(R.id.settingsButton).setVisibility(View.GONE);
        RadioApp.mainActivity.setToolbarTitle(R.string.title_about);
        RadioApp.mainActivity.settingsButton.setVisibility(View.GONE);
    }
}
