/*
 * Binds a ListView of events in which some row positions are reserved for day headers, one reload
 * row and one bottom spacer, and every other position shows an event from the backing list.
 * getView picks the row kind by comparing the position with dayPositions, reloadItemPosition and
 * bottomSpacingPosition, which other code must fill in, then hands off to a builder that recycles
 * or inflates a layout tagged with its kind. Header and reload rows report back to
 * MainActivity.instance, so that activity must exist before the list binds. The date formats and
 * paging flags are static and shared by every adapter instance.
 */
package it.zalmelin.android.events001.home;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import it.zalmelin.android.events001.R;
import it.zalmelin.android.events001.api.EAPIEvent;
import it.zalmelin.android.events001.api.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"unused", "ConstantConditions"})
public class EAPIEventAdapter extends ArrayAdapter<EAPIEvent> {

	// Used for the header date formats when they are first built and for each event's start date
	// on every bind, so a later change affects event dates but not the already created header
	// formats.
	public static Locale locale = Locale.ITALY;
	// Created lazily on the first getView with the same pattern; after formatting, the title copy
	// is title-cased and the tagline copy is upper-cased.
	public static SimpleDateFormat taglineDateFormat, titleDateFormat;

	// Row-kind tags set on each inflated root view; a recycled view is reused only when its tag
	// matches the kind being built, otherwise a fresh layout is inflated.
	public static String TAG_SECTION = "TAG_SECTION";
	public static String TAG_RELOAD= "TAG_RELOAD";
	public static String TAG_EVENT = "TAG_EVENT";
	public static String TAG_SPACING = "TAG_SPACING";

	// Position of the reload row at its last bind, or null before any bind; static, so all adapter
	// instances share it.
	public static Integer lastIndexShownBeforePageReload = null;

	// Set to true on every reload-row bind while more events remain; nothing in this class sets it
	// back to false.
	public static boolean waitingForNewPage = true;

	public boolean isShowingAllEvents;

	// One entry per day index, 30 in all, holding the list position of that day's header. The list
	// is fixed-size, so callers may set entries but not add them. An entry left at 10000 only
	// matches a row at position 10000.
	public List<Integer> dayPositions = Arrays.asList(10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000,
			10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000,
			10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000);

	// Both default to 0; because getView checks headers first, a header at position 0 wins over
	// either of these.
	public int reloadItemPosition = 0;
	public int bottomSpacingPosition = 0;

	public EAPIEventAdapter(Context context, ArrayList<EAPIEvent> events) {
		super(context, 0, events);
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {

		if (taglineDateFormat == null) {
			taglineDateFormat = new SimpleDateFormat("EEEE dd MMMM", locale);
			titleDateFormat = new SimpleDateFormat("EEEE dd MMMM", locale);
		}

		View cell;

		// Order matters: a position that is both a header and the reload or spacer position shows
		// as a header, and any position matching none of them is treated as an event.
		if (dayPositions.contains(position)) {
			cell = getSectionView(position,convertView,parent);
		} else if (position == reloadItemPosition) {
			cell = getReloadItem(position,convertView,parent);
		} else if (position == bottomSpacingPosition) {
			cell = getBottomView(position,convertView,parent);
		} else {
			cell = getEventView(position,convertView,parent);
		}

		// Clears any animation left on a recycled row; a failure here is ignored so the row is
		// still returned.
		try { cell.clearAnimation(); } catch (Exception e) {}
		return cell;

	}

	public View getBottomView(int position, View convertView, ViewGroup parent) {

		if (convertView == null || !convertView.getTag().equals(TAG_SPACING)) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.row_spacing_bottom, parent, false);
			convertView.setTag(TAG_SPACING);
		}

		return convertView;

	}

	public View getSectionView(int position, View convertView, ViewGroup parent) {

		if (convertView == null || !convertView.getTag().equals(TAG_SECTION)) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.row_section_item, parent, false);
			convertView.setTag(TAG_SECTION);
		}

		TextView txvTitle = convertView.findViewById(R.id.txvTitle);
		TextView txvDates = convertView.findViewById(R.id.txvDates);

		String taglinePattern = "", titlePattern = "";

		Calendar taglineDate = new GregorianCalendar();

		// indexOf returns the first day whose header sits at this position; getView only calls
		// this after a match, so it is at least 0. Example: if index 3 holds 12, the row at
		// position 12 shows the date three days from today.
		int dayIndex = dayPositions.indexOf(position);

		// For day 0 the wording depends on MainActivity.sorting: BY_DATE is "today", BY_DISTANCE is
		// "by distance". Any other value leaves both patterns empty.
		if (dayIndex == 0) {
			if (MainActivity.sorting == MainActivity.BY_DATE) {
				titlePattern = getContext().getString(R.string.section_today);
				taglinePattern = getContext().getString(R.string.section_today_tagline);
			}
			if (MainActivity.sorting == MainActivity.BY_DISTANCE) {
				titlePattern = getContext().getString(R.string.section_by_distance);
				taglinePattern = getContext().getString(R.string.section_by_distance_tagline);
			}
			// didShowSection runs on every bind of a header, including rebinds while scrolling,
			// with the day index as its argument.
			MainActivity.instance.didShowSection(0);
		} else if (dayIndex == 1) {
			titlePattern = getContext().getString(R.string.section_tomorrow);
			taglinePattern = getContext().getString(R.string.section_tomorrow_tagline);
			taglineDate.add(Calendar.DATE, 1);
			MainActivity.instance.didShowSection(1);
		} else {
			titlePattern = getContext().getString(R.string.section_specific_day);
			taglinePattern = getContext().getString(R.string.section_specific_day_tagline);
			taglineDate.add(Calendar.DATE, dayIndex);
			MainActivity.instance.didShowSection(dayIndex);
		}

		// The same date feeds both texts: the tagline substitutes %DATE% and is then upper-cased
		// as a whole, while in the title only the substituted date is title-cased.
		String taglineDateText = taglineDateFormat.format(taglineDate.getTime());
		String titleDateText = TextUtils.toTitleCase(titleDateFormat.format(taglineDate.getTime()));

		String tagline = taglinePattern.replace("%DATE%", taglineDateText).toUpperCase();
		String title = titlePattern.replace("%DATE%", titleDateText);

		txvTitle.setText(title);
		txvDates.setText(tagline);

		return convertView;

	}

	public View getEventView(int position, View convertView, ViewGroup parent) {

		// The backing list is indexed by the same position as the rows, so header, reload and
		// spacer rows need entries too; a null entry gives an emptied, invisible row.
		final EAPIEvent event = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null || !convertView.getTag().equals(TAG_EVENT)) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.row_item, parent, false);
			convertView.setTag(TAG_EVENT);
		}

		// Lookup view for data population
		TextView txvTitle = convertView.findViewById(R.id.txvTitle);
		TextView txvDate = convertView.findViewById(R.id.txvDate);
		TextView txvLocation = convertView.findViewById(R.id.txvLocation);
		ImageView imageView = convertView.findViewById(R.id.imageView);

		// Populate the data into the template view using the data object
		if (event == null) {

			txvTitle.setText("");
			txvDate.setText("");
			txvLocation.setText("");
			convertView.setVisibility(View.INVISIBLE);

		} else {

			// A recycled row may have been hidden for a null item.
			convertView.setVisibility(View.VISIBLE);
			txvTitle.setText(event.getName());

			String city = event.getPlace().getLocation().getCity();

			String pin;

			// Below Android M the pin text is left out, so only the two spaces come before the
			// upper-cased city.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				pin = "";
			} else {
				pin = getContext().getString(R.string.location_pin);
			}

			txvLocation.setText(pin + "  " + city.toUpperCase());
			txvDate.setText(event.getFormattedStartDate(locale));

			// Center-crops the cover into the image view, caching both the source and the
			// transformed image on disk and keeping the memory cache enabled.
			MultiTransformation multi = new MultiTransformation<>(
					new CenterCrop());

			Glide.with(getContext())
					.load(event.getCoverPicture())
					.apply(RequestOptions.bitmapTransform(multi))
					.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
					.apply(RequestOptions.skipMemoryCacheOf(false))
					.into(imageView);

			Button btnFavoriteToggle = convertView.findViewById(R.id.btnFavoriteToggle);
			// The row position is stored on the button and read back at click time; the listener
			// is replaced on each bind, so a recycled button acts on its current row. Errors
			// inside the toggle are swallowed.
			btnFavoriteToggle.setTag(position);
			btnFavoriteToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						int position = (int)view.getTag();
						EAPIEvent event =  getItem(position);
						Favorites.toggle(event, getContext(), view);
					} catch (Exception e) {}
				}
			});

			// The heart reflects the saved favorite state on each bind; Favorites.toggle changes
			// the same button's background after a click.
			boolean isFavorite = Favorites.isFavorite(event, getContext());
			int heartIcon = isFavorite ? R.drawable.ic_heart_selected : R.drawable.ic_heart_selectable;
			btnFavoriteToggle.setBackground(getContext().getDrawable(heartIcon));

		}

		// Return the completed view to render on screen
		return convertView;
	}

	public View getReloadItem(int position, View convertView, ViewGroup parent) {

		if (convertView == null || !convertView.getTag().equals(TAG_RELOAD)) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.row_reload_item, parent, false);
			convertView.setTag(TAG_RELOAD);
		}

		ProgressBar progress = convertView.findViewById(R.id.progress);
		TextView noEventsToShow = convertView.findViewById(R.id.txvNoEventsToShow);

		// Every bind while not all events are shown sets waitingForNewPage, asks for another
		// page and remembers this row for the rebuild when the page arrives. The list may rebind
		// this row several times, so nextPageRequested sees repeated calls.
		if (isShowingAllEvents) {
			// With every event shown the row stays but shows nothing; the no-events text is hidden
			// in both branches.
			progress.setVisibility(View.INVISIBLE);
			noEventsToShow.setVisibility(View.INVISIBLE);
		} else {
			progress.setVisibility(View.VISIBLE);
			noEventsToShow.setVisibility(View.INVISIBLE);
			waitingForNewPage = true;
			MainActivity.instance.nextPageRequested();
			lastIndexShownBeforePageReload = position;
		}

		return convertView;

	}

}
