/*
 * Builds the detail screen of one database row as a vertical list of text rows. onCreate parses
 * the alias and uuid from the meglink argument, loads the row by uuid and fetches the detail
 * screens configuration. onCreateView then walks the section names for the alias in order, and
 * each section appends its own header and rows to one LinearLayout. A section with nothing to show
 * adds no views. Related rows and locations are loaded through the same query helper. Each
 * favourite or note change goes through favoritesAndNotesChanged, which saves the state, notifies
 * other screens and rebuilds this menu.
 */
package com.meldavo.detailview;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DetailScreensConfiguration;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.map.MapUtils;
import com.meldavo.ngn.services.SyncMyplanService;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Detail screen of one row (meglink://ALIAS/uuid): the sections the detail screens configuration
 * lists for the row's type, in that order, each only where the row has data; its menu favourites
 * the row and adds, edits or removes its note.
 */
public class DetailViewWithSectionsFragment extends BaseFragment {

	/** Sections of rows without a configured type, such as MORE_TAB rows. */
	private static final String[] DEFAULT_SECTIONS = { "image", "title", "description", "contact_details", "link" };

	/**
	 * Parsed from the meglink; it picks the sections, the tables that are queried, and the
	 * favourites and notes entries.
	 */
	private DatabaseEntityAliases alias;
	private String uuid;
	/**
	 * Set through setTitle; when it is non-null, onResume uses it instead of the row's title
	 * column.
	 */
	private String title;
	/**
	 * Starts empty, so if no row matches the uuid every getAsString returns null and the sections
	 * that need data add nothing.
	 */
	private ContentValues row = new ContentValues();
	private DetailScreensConfiguration configuration;
	/**
	 * Every header, row and image is appended here in the order the calls are made, so the order
	 * of the section names is the screen order.
	 */
	private LinearLayout sections;

	public static DetailViewWithSectionsFragment getInstance(String meglink) {
		DetailViewWithSectionsFragment fragment = new DetailViewWithSectionsFragment();
		Bundle arguments = new Bundle();
		arguments.putString("meglink", meglink);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Only has an effect if it is called before onResume.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String meglink = getArguments().getString("meglink");
		alias = Utils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
		uuid = Utils.getUuidFromDetailViewMeglink(meglink);
		// Runs before onCreateView, so every section reads the same row; if the uuid is not
		// unique, only the first row in sort order is used.
		List<ContentValues> rows = query(alias, EntityColumns.UUID + "=?", uuid);
		if (!rows.isEmpty()) {
			row = rows.get(0);
		}
		// The configuration is looked up by key and cast; it supplies the section names and
		// whether headers are shaded.
		configuration = (DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.detail_view_fragment, container, false);
		sections = (LinearLayout) view.findViewById(R.id.detailSections);
		for (String section : getSectionNames()) {
			addSection(section);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle(title != null ? title : row.getAsString(EntityColumns.TITLE));
		}
	}

	/**
	 * LOCATION and MAP share the location sections; aliases without a case, such as MORE_TAB or
	 * DOCUMENT, get DEFAULT_SECTIONS.
	 */
	private String[] getSectionNames() {
		switch (alias) {
		case BOOTH:
			return configuration.getExhibitorTabs();
		case SESSION:
			return configuration.getSessionTabs();
		case PRODUCT:
			return configuration.getProductTabs();
		case PERSON:
			return configuration.getPersonTabs();
		case LOCATION:
		case MAP:
			return configuration.getLocationTabs();
		default:
			return DEFAULT_SECTIONS;
		}
	}

	private void addSection(String section) {
		// Unknown section names fall to the default branch and add nothing, so a configuration may
		// list names this screen does not handle.
		switch (section) {
		case "image":
			addImage();
			break;
		// Adds the image, then the title in bold, then the position column as plain text; each
		// part is skipped when its value is empty.
		case "image_title":
			addImage();
			addText(null, row.getAsString(EntityColumns.TITLE), true);
			addText(null, row.getAsString(EntityColumns.POSITION), false);
			break;
		case "title":
			addText(null, row.getAsString(EntityColumns.TITLE), true);
			break;
		case "description":
			String description = row.getAsString(EntityColumns.DESCRIPTION);
			// The description is HTML; an empty one becomes null, so addText skips the header as
			// well.
			addText(getString(R.string.detail_description), TextUtils.isEmpty(description) ? null : Html.fromHtml(description), false);
			break;
		case "brands":
			addText(getString(R.string.detail_brands), row.getAsString(EntityColumns.BRANDS), false);
			break;
		case "contact_details":
			addContactDetails();
			break;
		case "session_info":
			addSessionInfo();
			break;
		case "locations":
			addLocations();
			break;
		case "link":
			String link = row.getAsString(EntityColumns.VALUE);
			// The value serves as both the shown text and the link, so tapping it hands the same
			// string to handleMeglink; a null value is dropped by addLinks.
			addLinks(getString(R.string.detail_link), Collections.singletonList(new String[] { link, link }));
			break;
		case "related_products":
			addRelated("menu_section_your_event_products", EntityColumns.PRODUCTS, DatabaseEntityAliases.PRODUCT);
			break;
		case "related_people":
			addRelated("menu_section_meg_persons", EntityColumns.PERSONS, DatabaseEntityAliases.PERSON);
			break;
		case "related_companies":
			// For a product the booth column is read, for any other alias the booths column; both
			// are split into uuids by addRelated.
			addRelated("menu_section_your_event_exhibitors", alias == DatabaseEntityAliases.PRODUCT ? EntityColumns.PRODUCT.BOOTH : EntityColumns.BOOTHS,
					DatabaseEntityAliases.BOOTH);
			break;
		case "related_documents":
			addRelated("menu_section_your_event_documents", EntityColumns.DOCUMENTS, DatabaseEntityAliases.DOCUMENT);
			break;
		case "related_categories":
			addRelated("menu_section_your_event_categories", EntityColumns.CATEGORIES, DatabaseEntityAliases.PRODUCT_CATEGORY);
			break;
		case "related_sessions":
			// Only booths, persons and products carry a sessions uuid list; every other alias
			// finds its sessions with a query instead.
			if (alias == DatabaseEntityAliases.BOOTH || alias == DatabaseEntityAliases.PERSON || alias == DatabaseEntityAliases.PRODUCT) {
				addRelated("menu_section_your_event_sessions", EntityColumns.SESSIONS, DatabaseEntityAliases.SESSION);
			} else {
				// A session's parts (the lists show only sessions without a parent); a location's sessions.
				addItems("menu_section_your_event_sessions", DatabaseEntityAliases.SESSION, query(DatabaseEntityAliases.SESSION,
						(alias == DatabaseEntityAliases.SESSION ? EntityColumns.SESSION.PARENT : EntityColumns.SESSION.LOCATION) + "=?", uuid));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The ImageView is added before loading starts, so it keeps its place in the section order
	 * even when the bitmap arrives later through the handler.
	 */
	private void addImage() {
		String url = row.getAsString(EntityColumns.IMAGE_FULL_URL);
		if (!TextUtils.isEmpty(url)) {
			final ImageView image = new ImageView(getActivity());
			image.setAdjustViewBounds(true);
			sections.addView(image);
			// The callback captures this ImageView directly and returns true to mark the message
			// handled; a cached bitmap comes back at once and is set below.
			Bitmap bitmap = LoadImageManager.loadImage(getActivity(), url, new Handler(Looper.getMainLooper(), message -> {
				if (message.what == LoadImageManager.LOADING_IMAGE_SUCCESS) {
					image.setImageBitmap((Bitmap) message.obj);
				}
				return true;
			}), 0, true);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			}
		}
	}

	/** Date, time and track of a session. */
	private void addSessionInfo() {
		// The section is built only when a start time exists. The text has the date on the first
		// line, then the start time with " - end" when an end exists, then one line per matching
		// track title.
		Long start = row.getAsLong(EntityColumns.SESSION.START_TIME_EPOCH);
		Long end = row.getAsLong(EntityColumns.SESSION.END_TIME_EPOCH);
		if (start != null) {
			java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(getActivity());
			StringBuilder info = new StringBuilder(Utils.getFormattedDate(getActivity(), start)).append('\n').append(time.format(start));
			if (end != null) {
				info.append(" - ").append(time.format(end));
			}
			String track = row.getAsString(EntityColumns.SESSION.TRACK_UUID);
			// String.valueOf turns a null track uuid into the text "null", so the query always
			// receives a non-null argument.
			for (ContentValues cv : query(DatabaseEntityAliases.TRACK, EntityColumns.TRACK.UUID + "=?", String.valueOf(track))) {
				info.append('\n').append(cv.getAsString(EntityColumns.TRACK.TITLE));
			}
			addText(getString(R.string.detail_session_info), info, false);
		}
	}

	/** Address, phones, e-mails and web sites of a booth or person (a product's booth, a MORE_TAB row's own). */
	private void addContactDetails() {
		List<String[]> items = new ArrayList<String[]>();
		// A product's contact is its booth's; every other alias looks up contacts by its own uuid.
		ContactDetail contact = ContactDetail.getContactDetails(getActivity(), alias == DatabaseEntityAliases.PRODUCT ? row.getAsString(EntityColumns.PRODUCT.BOOTH) : uuid);
		if (contact != null) {
			// Empty parts are skipped at both levels: with address "A", zip "B", city "C" and an
			// empty country, the result is "A, B C".
			String address = join(", ", contact.getAddress(), join(" ", contact.getZip(), contact.getCity()), contact.getCountry());
			if (!TextUtils.isEmpty(address)) {
				// A null link makes the address row plain text that cannot be tapped.
				items.add(new String[] { address, null });
			}
			for (Phone phone : contact.getPhones()) {
				items.add(new String[] { phone.getNumber(), "tel:" + phone.getNumber() });
			}
			for (Email email : contact.getEmail()) {
				items.add(new String[] { email.getAddress(), "mailto:" + email.getAddress() });
			}
			for (String webSite : contact.getWebSites()) {
				items.add(new String[] { webSite, webSite });
			}
		} else if (alias == DatabaseEntityAliases.MORE_TAB) {
			String phone = row.getAsString(EntityColumns.MORE_TAB.PHONE);
			String email = row.getAsString(EntityColumns.MORE_TAB.EMAIL);
			items.add(new String[] { phone, "tel:" + phone });
			items.add(new String[] { email, "mailto:" + email });
			items.add(new String[] { row.getAsString(EntityColumns.MORE_TAB.WEBSITE), row.getAsString(EntityColumns.MORE_TAB.WEBSITE) });
		}
		addLinks(getString(R.string.detail_contact_details), items);
	}

	/**
	 * A session's rooms (SESSION_LOCATION rows) or the booth locations of a booth or a product's booth, shown in the map;
	 * a room without an annotation opens its detail.
	 */
	private void addLocations() {
		boolean session = alias == DatabaseEntityAliases.SESSION;
		String boothUuid = alias == DatabaseEntityAliases.PRODUCT ? row.getAsString(EntityColumns.PRODUCT.BOOTH) : uuid;
		// A session reads its SESSION_LOCATION rows; a booth, or a product through its booth uuid,
		// reads BOOTH_LOCATION rows.
		List<ContentValues> locations = session ? query(DatabaseEntityAliases.SESSION_LOCATION, EntityColumns.LOCATION.SESSION + "=?", uuid)
				: query(DatabaseEntityAliases.BOOTH_LOCATION, EntityColumns.BOOTH_LOCATION.BOOTH + "=?", String.valueOf(boothUuid));
		// Fallback for a session without room rows: the LOCATION row named in the session's
		// location column is listed as a link instead.
		if (session && locations.isEmpty()) {
			addItems(getString(R.string.detail_locations), DatabaseEntityAliases.LOCATION,
					query(DatabaseEntityAliases.LOCATION, EntityColumns.UUID + "=?", String.valueOf(row.getAsString(EntityColumns.SESSION.LOCATION))));
		}
		if (!locations.isEmpty()) {
			addHeader(getString(R.string.detail_locations));
			for (final ContentValues location : locations) {
				final String text = location.getAsString(EntityColumns.TITLE);
				// A session room without an annotation opens its SESSION_LOCATION detail; any
				// other room, and every booth location, is shown in the map.
				addRow(text, session && TextUtils.isEmpty(location.getAsString(EntityColumns.LOCATION.ANNOTATION))
						? v -> FragmentLauncher.handleMeglink(getActivity(), text,
								"meglink://" + DatabaseEntityAliases.SESSION_LOCATION + "/" + location.getAsString(EntityColumns.UUID), 0, null)
						: v -> MapUtils.showInMap(getActivity(), location, null));
			}
		}
	}

	/** The rows whose uuids the column lists (space-separated), each opening its own detail. */
	private void addRelated(String headerKey, String column, DatabaseEntityAliases target) {
		String uuids = row.getAsString(column);
		// The second check catches whitespace-only values, which would otherwise split into one
		// empty uuid.
		if (!TextUtils.isEmpty(uuids) && !TextUtils.isEmpty(uuids.trim())) {
			// For example, " a b  c " becomes ["a","b","c"], the placeholders become "?,?,?" and
			// the selection becomes "uuid in (?,?,?)". The rows come back in the target's default
			// sort order, not in the column's order.
			String[] selectionArgs = uuids.trim().split("\\s+");
			String placeholders = TextUtils.join(",", Collections.nCopies(selectionArgs.length, "?"));
			addItems(headerKey, target, query(target, EntityColumns.UUID + " in (" + placeholders + ")", selectionArgs));
		}
	}

	private void addItems(String headerKey, DatabaseEntityAliases target, List<ContentValues> rows) {
		List<String[]> items = new ArrayList<String[]>();
		for (ContentValues cv : rows) {
			items.add(new String[] { cv.getAsString(EntityColumns.TITLE), "meglink://" + target + "/" + cv.getAsString(EntityColumns.UUID) });
		}
		// The header argument is a key that LocalizationManager turns into the displayed text.
		addLinks(LocalizationManager.getString(headerKey), items);
	}

	/** A section of rows {text, link}; a row with a link opens it when tapped. Rows without text are left out. */
	private void addLinks(String header, List<String[]> items) {
		// The header is added lazily, just before the first row that has text, so a section whose
		// rows are all empty shows no header.
		boolean headerAdded = false;
		for (final String[] item : items) {
			if (!TextUtils.isEmpty(item[0])) {
				if (!headerAdded) {
					addHeader(header);
					headerAdded = true;
				}
				// item[0] and item[1] are the shown text and the link target; with no link the row
				// gets a null listener and cannot be tapped.
				addRow(item[0], item[1] == null ? null : v -> FragmentLauncher.handleMeglink(getActivity(), item[0], item[1], 0, null));
			}
		}
	}

	private void addText(String header, CharSequence text, boolean bold) {
		// Empty text adds nothing, not even the header; a null header, as for titles, adds only
		// the row.
		if (!TextUtils.isEmpty(text)) {
			if (header != null) {
				addHeader(header);
			}
			addRow(text, null).setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	/**
	 * Headers are ordinary rows set in bold, and get a grey background only when the configuration
	 * enables section header shading.
	 */
	private void addHeader(String header) {
		TextView headerView = addRow(header, null);
		headerView.setTypeface(null, Typeface.BOLD);
		if (configuration.isSectionHeaderShadingEnabled()) {
			headerView.setBackgroundColor(0xFFE0E0E0);
		}
	}

	private TextView addRow(CharSequence text, View.OnClickListener listener) {
		// Inflated without attaching so the row can be set up first; the addView call below
		// appends it at the end of the sections.
		TextView rowView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.detail_view_row, sections, false);
		rowView.setText(text);
		rowView.setOnClickListener(listener);
		sections.addView(rowView);
		return rowView;
	}

	/**
	 * Joins only the non-empty parts, so missing parts leave no doubled or trailing separators;
	 * with no parts present the result is empty.
	 */
	private static String join(String separator, String... parts) {
		List<String> present = new ArrayList<String>();
		for (String part : parts) {
			if (!TextUtils.isEmpty(part)) {
				present.add(part);
			}
		}
		return TextUtils.join(separator, present);
	}

	private List<ContentValues> query(DatabaseEntityAliases entity, String selection, String... selectionArgs) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// A null projection returns all columns, and the rows are sorted by the entity's default
		// sort order from DatabaseEntityHelper.
		Cursor c = getActivity().getContentResolver().query(DatabaseUtils.getContentUri(entity), null, selection, selectionArgs,
				DatabaseEntityHelper.getSortOrder(entity));
		// A null cursor gives an empty list. Each row is copied into its own ContentValues so the
		// cursor can be closed before returning.
		if (c != null) {
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(c, cv);
				rows.add(cv);
			}
			c.close();
		}
		return rows;
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		FavoritesAndNotesManager manager = FavoritesAndNotesManager.getInstance(getActivity());
		// The favourite item appears only for entities the manager accepts, and its title shows
		// the action that a tap would perform.
		if (manager.entityCanBeAddedToFavorites(alias)) {
			menu.add(1, R.id.detail_favorite, 1, getString(manager.itemIsInFavorites(alias, uuid) ? R.string.detail_remove_favorite : R.string.detail_add_favorite))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		if (manager.entityCanHaveNotes(alias)) {
			// Edit or add depending on whether a note exists; a remove item is added only when
			// there is a note to remove.
			boolean hasNote = manager.objectHasNote(alias, uuid);
			menu.add(1, R.id.detail_note, 2, getString(hasNote ? R.string.detail_edit_note : R.string.detail_add_note)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			if (hasNote) {
				menu.add(1, R.id.detail_remove_note, 3, getString(R.string.detail_remove_note)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		addHomeMenuItem(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final FavoritesAndNotesManager manager = FavoritesAndNotesManager.getInstance(getActivity());
		if (item.getItemId() == R.id.detail_favorite) {
			// Toggles the state: the new value is the opposite of what the manager holds now.
			boolean favorite = !manager.itemIsInFavorites(alias, uuid);
			if (favorite) {
				manager.addItemToFavorites(alias, uuid);
			} else {
				manager.removeItemFromFavorites(alias, uuid);
			}
			// Session favourites also keep reminders in step: adding one schedules a reminder,
			// removing one cancels it.
			if (alias == DatabaseEntityAliases.SESSION) {
				if (favorite) {
					SessionReminderManager.getInstance(getActivity()).addSessionReminder(uuid);
				} else {
					SessionReminderManager.getInstance(getActivity()).removeSessionReminder(uuid);
				}
			}
			SyncMyplanService.executePostMyPlanIfLoggedIn(getActivity());
			favoritesAndNotesChanged();
		} else if (item.getItemId() == R.id.detail_note) {
			final EditText noteText = new EditText(getActivity());
			noteText.setText(manager.getNoteForItem(alias, uuid));
			new AlertDialog.Builder(getActivity()).setTitle(row.getAsString(EntityColumns.TITLE)).setView(noteText)
					.setPositiveButton(getString(R.string.detail_save), (dialog, which) -> {
						// Saving an empty note removes the note instead of storing empty text.
						if (TextUtils.isEmpty(noteText.getText())) {
							manager.removeNoteForItem(alias, uuid);
						} else {
							manager.addNoteForItem(alias, uuid, noteText.getText().toString());
						}
						favoritesAndNotesChanged();
					}).setNegativeButton(LocalizationManager.getString("cancel"), null).show();
		} else if (item.getItemId() == R.id.detail_remove_note) {
			manager.removeNoteForItem(alias, uuid);
			favoritesAndNotesChanged();
		} else {
			// Items this fragment does not own go to the base class; the ones handled here return
			// true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** Stores favourites and notes, tells the favourites screens, and redraws the shortcuts bar and the menu. */
	private void favoritesAndNotesChanged() {
		// State is written to disk before the broadcast is sent and the bars are refreshed.
		FavoritesAndNotesManager.getInstance(getActivity()).storeFavoritesAndNotesToDisk();
		// setPackage limits the broadcast to this app's own receivers.
		getActivity().sendBroadcast(new Intent("BROADCAST_ENTITY_ITEM_FAVORITED").setPackage(getActivity().getPackageName()));
		MainActivity.refreshShortcutsBarFavoritesOnly(getActivity());
		MainActivity.refreshShortcutsBarFavoritesAndNotes(getActivity());
		MainActivity.refreshShortcutsBarFavorites(getActivity());
		MainActivity.refreshShortcutsBarNotesOnly(getActivity());
		// Rebuilds the menu through onCreateOptionsMenu, so the favourite and note titles show the
		// new state.
		getActivity().supportInvalidateOptionsMenu();
	}
}
