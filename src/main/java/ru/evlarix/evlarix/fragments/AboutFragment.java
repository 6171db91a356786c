/*
 * Builds the about screen. It inflates the layout, shows the app's version name, and wires taps to
 * a developer-info dialog, an external web page, a plain-text share and four media-type buttons.
 * Each media button stops playback through RadioApp, clears RadioService.theStation, changes the
 * shared static media state and asks the hosting MainActivity to redraw or switch. onCreateView
 * stores that activity in RadioApp.mainActivity before returning, and the button handlers and
 * onResume both go through that static reference.
 */
package ru.evlarix.evlarix.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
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

// о программе
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AboutFragment extends Fragment {

	// содержит фрагмент с которым работаем
	View fragmentView;
	/**
	 * Holds the formatted version name and also opens the developer dialog when tapped.
	 */
	TextView appVersionLabel;
	// контейнер в котором создаются фрагменты
	View container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.container = container;
		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		fragmentView = inflater.inflate(R.layout.frg_about, container, false);

		appVersionLabel = (TextView)fragmentView.findViewById(R.id.versionLabel);
		TextView about_text = (TextView)fragmentView.findViewById(R.id.about_text);

        PackageInfo pInfo = null;
        try {
            // Flags 0 reads only the basic package info for the app's own package; on
            // NameNotFoundException the label keeps whatever text the layout gives it.
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // R.string.version is a format string, and versionName fills its placeholder.
            appVersionLabel.setText(String.format(getString(R.string.version), pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appVersionLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
				String title = "О разработчике";
				String message = "Приложение разработано в компании Example Dev.\nсайт: https://dev.example\nemail: support@dev.example\nтел.: +7 000 000 0000";
				String button = "ОК";
				// With setCancelable(false), back or an outside tap won't close the dialog; the
				// positive button with a null listener is the way out.
				ad.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(button, null);
				AlertDialog alert = ad.create();
				alert.show();
			}
		});

		ImageView link_btn = (ImageView) fragmentView.findViewById(R.id.link_btn);
		ImageView share_btn = (ImageView) fragmentView.findViewById(R.id.share_btn);
		View.OnClickListener oclBtnOpenLink = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String url = "https://station.example/";
				// ACTION_VIEW with an http(s) URI lets the system choose an app that can open the
				// page.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		};
		View.OnClickListener oclBtnShare = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
				// The text/plain type lets any app that accepts shared text receive EXTRA_TEXT.
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		};
		link_btn.setOnClickListener(oclBtnOpenLink);
		share_btn.setOnClickListener(oclBtnShare);


		// about_text_t holds HTML markup, which Html.fromHtml turns into styled text.
		about_text.setText(Html.fromHtml(getString(R.string.about_text_t)));

		RelativeLayout fm_button = (RelativeLayout)fragmentView.findViewById(R.id.fm_button);
		RelativeLayout inet_button = (RelativeLayout)fragmentView.findViewById(R.id.inet_button);
		RelativeLayout abroad_button = (RelativeLayout)fragmentView.findViewById(R.id.abroad_button);
		RelativeLayout favor_button = (RelativeLayout)fragmentView.findViewById(R.id.favor_button);

		// The cast assumes the fragment is hosted by MainActivity, and the static reference is
		// what the handlers below and onResume use.
		RadioApp.mainActivity = (MainActivity) getActivity();

		fm_button.setOnClickListener(new View.OnClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
			public void onClick(View v) {
				// The FM handler sets the type and grid view before stopping playback, while the
				// internet and abroad handlers stop first; in all of them the redraw comes last.
				RadioApp.currentMediaType = Constants.MEDIA_FM;
				RadioApp.currentFMType = Constants.FM_TYPE_GRID;
				// останавливаем уже играющий медиа
				RadioApp.getInstance().stopRadio();
				// очистим текущую станцию
				RadioService.theStation = null;
				RadioApp.mainActivity.refreshMainView();
			}
		});

		inet_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RadioApp.getInstance().stopRadio();
				// очистим текущую станцию
				RadioService.theStation = null;
				RadioApp.currentMediaType = Constants.MEDIA_INET;
				RadioApp.mainActivity.refreshMainView();
			}
		});

		abroad_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RadioApp.getInstance().stopRadio();
				// очистим текущую станцию
				RadioService.theStation = null;
				RadioApp.currentMediaType = Constants.MEDIA_ABROAD;
				RadioApp.currentAbroadType = Constants.ABROAD_TYPE_GRID;
				RadioApp.mainActivity.refreshMainView();
			}
		});
		favor_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RadioApp.getInstance().stopRadio();
				// очистим текущую станцию
				RadioService.theStation = null;
				// Favourites switches through selectMediaType instead of setting currentMediaType
				// here.
				RadioApp.mainActivity.selectMediaType(Constants.MEDIA_FAV);
			}
		});

		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The settings button is hidden twice, once by an id lookup and once below through the
		// activity's settingsButton field.
		RadioApp.mainActivity.findViewById(R.id.settingsButton).setVisibility(View.GONE);
		RadioApp.mainActivity.setToolbarTitle(R.string.title_about);
		RadioApp.mainActivity.settingsButton.setVisibility(View.GONE);
	}
}
