/*
 * Turns "meglink" strings into screens. handleMeglink saves favorites and notes and closes the
 * navigation drawer, then does one of three things: it finishes the activity, builds a fragment
 * and pushes it onto the back stack, or broadcasts the link to the events list.
 * getFragmentFromMeglink tests the link against an ordered chain of substring checks. Some
 * branches start an external intent or a document download and return null instead of a fragment.
 * Other links lose their scheme and event prefix and are split into a first and a last path
 * segment, which choose between list, collection, general and detail builders. Those builders
 * query the content provider for more-tab and list rows.
 */
package com.meldavo.main;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.amiando.AmiandoDetailViewFragment;
import com.meldavo.amiando.AmiandoFragment;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailImageViewFragment;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.detailview.TabsViewFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.fragments.ContactMEGFragment;
import com.meldavo.fragments.MoreTabFragment;
import com.meldavo.fragments.SerokiFragment;
import com.meldavo.fragments.SettingsFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.fragments.WelcomeVideoFragment;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.licenses.LicenseFragment;
import com.meldavo.listview.CategoriesListViewFragment;
import com.meldavo.listview.FavoritesListViewFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.menu.MenuFragment;
import com.meldavo.message.InboxFragment;
import com.meldavo.sensorberg.BeaconsManager;
import com.meldavo.sensorberg.BeaconsSettingsFragment;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

/**
 * Holds only static helpers and keeps no state of its own.
 */
public class FragmentLauncher
{
	/**
	 * Entry point for following a link. Favorites and notes are written to disk before any
	 * navigation, so edits made on the current screen are stored before that screen is replaced or
	 * the activity finishes.
	 */
	public static void handleMeglink(final FragmentActivity activity, final String title,
			final String meglink, final int position, final ListViewFragment.ListQueryProvider queryProvider)
	{
		// flush all favorites and notes
		FavoritesAndNotesManager.getInstance(activity).storeFavoritesAndNotesToDisk();

		// The drawer is closed only when it is open at the start edge, so a link tapped from the
		// menu does not leave the menu covering the new screen.
		if (((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START))
		{
			((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
		}

		// The bare events link, with or without a trailing slash, finishes the activity. The cast
		// means this branch requires the activity to be a MainActivity.
		if (meglink.equalsIgnoreCase("meglink://events") || meglink.equalsIgnoreCase("meglink://events/"))
		{
			((MainActivity) activity).finish();
		}
		else if (FragmentUtils.isMeglinkFromCurrentEvent(meglink) == true)
		{
			// A null result is normal here, for example for mailto, tel, PDF or document links,
			// and then nothing is pushed.
			final BaseFragment fragment = getFragmentFromMeglink(activity, title, meglink, position, queryProvider);
			if (fragment != null)
			{
				addFragmentToBackStack(activity, fragment, meglink);
			}
		}
		else
		{
			// Links that do not belong to the current event are broadcast rather than opened here.
			FragmentUtils.sendBroadcastToLaunchEventsList(activity, meglink);
		}
	}

	public static BaseFragment getFragmentFromMeglink(final FragmentActivity activity,
			final String title, final String meglink, final int position, final ListViewFragment.ListQueryProvider queryProvider)
	{
		BaseFragment fragment = null;
		if (TextUtils.isEmpty(meglink) == false)
		{
			// Analytics is logged for every non-empty link, including links that end in an intent
			// or download and produce no fragment.
			LoggingUtils.logInAnalytics(activity.getApplicationContext(), "switched_to_screen|" + meglink);

			// The link is handed to an external app. If no app can handle it, the exception is
			// caught and printed, and the method still returns null.
			if (meglink.startsWith("mailto:") || meglink.startsWith("tel:"))
			{
				try
				{
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(meglink));
					activity.startActivity(intent);
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (meglink.contains(".pdf") || meglink.endsWith(".pdf") || meglink.endsWith(".PDF"))
			{
				// The download runs in place of navigation, so fragment stays null.
				FragmentUtils.downloadDocument(activity, "", meglink, meglink, false);
			}
			else if (meglink.contains("home_screen"))
			{
				fragment = new HomeScreenFragment();
			}
			else if (meglink.contains("seroki"))
			{
				fragment = SerokiFragment.newInstance();
			}
			else if (meglink.startsWith("http") || meglink.startsWith("https"))
			{
				fragment = WebviewFragment.newInstance(title, meglink, null);
				fragment.setTitleUpdateAllowed(true);
			}
			else if (meglink.contains("ibeacons"))
			{
				// When the beacon SDK is unavailable the fragment stays null and the link does
				// nothing.
				if (BeaconsManager.getInstance(activity).isSDKAvailable() == true)
				{
					fragment = BeaconsSettingsFragment.newInstance();
				}
			}
			else if (meglink.contains("licenses"))
			{
				fragment = new LicenseFragment();
			}
			else if (meglink.contains("amiando"))
			{
				// A stored ticket decides the screen: without one the ticket entry screen opens;
				// with one its detail view is built without popping the back stack.
				final String ticketString = EventsManager.getEventSharedPreferences(activity)
						.getString(AmiandoFragment.AMIANDO_TICKET_IDENTIFIER, null);

				if (ticketString == null)
				{
					fragment = new AmiandoFragment();
				}
				else
				{
					fragment = getAmiandoDetailViewFragment(activity, ticketString, false);
				}
			}
			else if (meglink.contains("navigation?"))
			{
				// The origin is the text between the first '=' and the first '&', and the
				// destination is everything after the last '='. For "navigation?from=A&to=B" this
				// gives "A" and "B". The link must contain an '&' after the first '='.
				final String originUuid = meglink.substring(meglink.indexOf("=") + 1,
						meglink.indexOf("&"));
				final String destinationUuid = meglink.substring(meglink.lastIndexOf("=") + 1,
						meglink.length());
				fragment = MapParentViewFragment.navigation(originUuid, destinationUuid);
			}
			else if (meglink.contains("favorites") || meglink.contains("Only"))
			{
				fragment = getFavoritesFragment(meglink);
			}
			else
			{
				String workMeglink = meglink;
				if (meglink.contains("meglink") || meglink.contains("meg-"))
				{
					workMeglink = workMeglink.replace(
							workMeglink.substring(0, workMeglink.indexOf("/") + 2), "");
				}
				// Removes the current event's prefix, so "events/42/booth/collection" becomes
				// "booth/collection" when the current event id is 42. A current event must exist
				// here.
				if (workMeglink.contains("events"))
				{
					workMeglink = workMeglink.replace("events/"
							+ EventsManager.getInstance().getCurrentEvent().getIdentifier() + "/", "");
				}

				// firstSegment is the segment before the first '/' and lastSegment is the segment after
				// the last '/'. For "lists/abc" that gives "lists" and "abc". The work link must
				// contain at least one '/'.
				final String firstSegment = workMeglink.substring(0, workMeglink.indexOf("/"));
				final String lastSegment = workMeglink.substring(workMeglink.lastIndexOf("/") + 1);
				// The builders receive the original meglink, not the stripped work link. Only the
				// segments are taken from the stripped form.
				if (firstSegment.equals("lists"))
				{
					fragment = getFlexibleListFragment(activity, meglink, lastSegment);
				}
				else if (lastSegment.equals("collection")) // COLLECTION
				{
					final DatabaseEntityAliases entity = DatabaseEntityHelper
							.resolveToDatabaseEntity(firstSegment);
					fragment = getFragmentFromCollectionMeglink(activity, null, meglink, entity);
				}
				else if (firstSegment.equals("general")) // "meglink://general/uuid"
				{
					fragment = getFragmentFromGeneralMeglink(activity, lastSegment, title);
				}
				else
				// DETAIL VIEW
				{
					fragment = getFragmentFromDetailMeglink(activity, meglink, queryProvider, position);
				}
			}
		}

		return fragment;
	}

	/**
	 * Push a fragment to back stack
	 */
	public static void addFragmentToBackStack(final FragmentActivity activity, final BaseFragment fragment,
			final String meglink)
	{
		// Title updates are enabled before the push, for every fragment sent through this method.
		// The meglink travels with the fragment into the shared push helper.
		fragment.setTitleUpdateAllowed(true);
		BaseFragment.pushFragmentToBackStack(activity.getSupportFragmentManager(), fragment, meglink, activity);
	}

	private static BaseFragment getFragmentFromDetailMeglink(final FragmentActivity activity, final String meglink,
			final ListViewFragment.ListQueryProvider queryProvider, final int position)
	{
		final DatabaseEntityAliases entity = Utils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
		final String uuid = Utils.getUuidFromDetailViewMeglink(meglink);
		LoggingUtils.logInAnalytics(activity.getApplicationContext(), "switched_to_screen|meglink://" + entity.toString() + "/" + uuid);
		BaseFragment fragment = null;

		switch (entity)
		{
			case PRODUCT_CATEGORY:
				// Opens the category list under this uuid. Position and query come from the
				// caller's list state, and the query is null when no provider was passed.
				final CategoriesListViewFragment categoriesListViewFragment = CategoriesListViewFragment.newInstance(null);
				final String query = queryProvider != null ? queryProvider.query : null;
				categoriesListViewFragment.setCategoryUuid(position, query, uuid);
				fragment = categoriesListViewFragment;
				break;

			case DOCUMENT: // DOCUMENT
				LoggingUtils.logEventInGA(activity, "List view", "Show document", "(" + entity + "):" + uuid);
				LoggingUtils.logInAnalytics(activity.getApplicationContext(), "show_document|meglink://" + entity + "/" + uuid);
				// Documents are downloaded instead of shown, so this case returns null and nothing
				// is pushed.
				FragmentUtils.downloadDocument(activity, uuid);
				break;

			case MORE_TAB:
				fragment = getMoreTabItemFragment(activity, null, null, meglink);
				break;

			default:
				// The link is rebuilt in canonical form, so the detail view gets the same key
				// whatever prefix the incoming link had.
				fragment = DetailViewWithSectionsFragment.getInstance("meglink://" + entity.toString() + "/" + uuid);
				break;
		}
		return fragment;
	}

	/**
	 * moreTabItemIdentifier is the last path segment of a "general" link. Known identifiers map to
	 * fixed screens. Any other identifier is treated as a URL-encoded more-tab title.
	 */
	private static BaseFragment getFragmentFromGeneralMeglink(final FragmentActivity activity,
			final String moreTabItemIdentifier, final String title)
	{
		BaseFragment currentFragment = null;
		if (moreTabItemIdentifier.equals("messages_inbox"))
		{
			currentFragment = new InboxFragment();
		}
		else if (moreTabItemIdentifier.equals("meg"))
		{
			currentFragment = new ContactMEGFragment();
		}
		else if (moreTabItemIdentifier.equals("welcome_video"))
		{
			currentFragment = new WelcomeVideoFragment();
		}
		else if (moreTabItemIdentifier.equals("settings"))
		{
			currentFragment = new SettingsFragment();
		}
		else if (moreTabItemIdentifier.equals("update"))
		{
			// "update" starts an update check instead of opening a screen and returns null.
			Toast.makeText(activity, LocalizationManager.getString("looking_for_updates"), Toast.LENGTH_SHORT).show();
			// commit() writes synchronously, so the manual-update flag is stored before the check
			// starts.
			EventsManager.getEventSharedPreferences(activity).edit().putBoolean("update_manual_enabled", true).commit();
			EventsManager.getInstance().getCurrentEvent().checkForUpdates(activity);
		}
		else
		{
			currentFragment = getMoreTabItemFragment(activity, moreTabItemIdentifier, title, null);
		}
		return currentFragment;
	}

	// Fragment for More Tab item
	private static BaseFragment getMoreTabItemFragment(final FragmentActivity activity, final String encodedTitle, final String title,
			final String meglink)
	{
		// Finds one more-tab row by the uuid in meglink when a link is given, and otherwise by the
		// decoded title. It returns null when no row matches.
		BaseFragment currentFragment = null;
		final ContentResolver contentResolver = activity.getContentResolver();
		final Uri uri = DatabaseUtils.getContentUri(DatabaseEntityAliases.MORE_TAB);

		String query;
		String[] selectionArgs;
		if (TextUtils.isEmpty(meglink) == false)
		{
			final String uuid = Utils.getUuidFromDetailViewMeglink(meglink);
			query = EntityColumns.UUID + "=?";
			selectionArgs = new String[] { String.valueOf(uuid) };
		}
		else
		{
			query = EntityColumns.TITLE + "=?";
			// The title arrives URL-encoded, so "Floor%20Plan" is looked up as "Floor Plan".
			selectionArgs = new String[] { String.valueOf(Uri.decode(encodedTitle)) };
		}

		final Cursor cursor = contentResolver.query(uri, null, query, selectionArgs, null);

		// Only the first matching row is used.
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
		{
			final ContentValues cv = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(cursor, cv);
			// A MoreTabFragment filled with the row is the default result. The branches below may
			// replace it with another fragment or with null, or leave it in place after starting
			// an intent or download.
			currentFragment = new MoreTabFragment();

			String barTitle;
			// Blacklisted row titles are replaced in the bar by the localized string for the
			// caller's title key.
			if (MenuFragment.blackList.contains(cv.getAsString(EntityColumns.TITLE)) == false)
			{
				barTitle = cv.getAsString(EntityColumns.TITLE);
			}
			else
			{
				barTitle = LocalizationManager.getString(title);
			}

			currentFragment.setValues(barTitle, cv);
			final String link = cv.getAsString(EntityColumns.MORE_TAB.VALUE);
			final String type = cv.getAsString(EntityColumns.MORE_TAB.TYPE);
			final String description = cv.getAsString(EntityColumns.MORE_TAB.DESCRIPTION);
			final String phone = cv.getAsString(EntityColumns.MORE_TAB.PHONE);
			final String web = cv.getAsString(EntityColumns.MORE_TAB.WEBSITE);
			final String email = cv.getAsString(EntityColumns.MORE_TAB.EMAIL);

			if (!TextUtils.isEmpty(link))
			{
				// A PDF link with a description and type "detail" opens the row's detail view. A
				// PDF link without a description is downloaded. From here on, the row's type
				// column must be non-null.
				if (link.contains(".pdf") || link.endsWith(".pdf") || link.endsWith(".PDF"))
				{
					if (description != null && !TextUtils.isEmpty(description))
					{
						if (type.equalsIgnoreCase("detail"))
						{
							final String moreTabMeglink = "meglink://" + DatabaseEntityAliases.MORE_TAB + "/"
									+ cv.getAsString(EntityColumns.UUID);
							final DetailViewWithSectionsFragment fragment = DetailViewWithSectionsFragment.getInstance(moreTabMeglink);
							fragment.setTitle(barTitle);
							currentFragment = fragment;
						}
					}
					else
					{
						FragmentUtils.downloadDocument(activity, barTitle, link, link, false);
					}
				}
				else
				{

					if (type.equalsIgnoreCase("link"))
					{
						// Link rows recurse into getFragmentFromMeglink with position 0 and no
						// query provider, and a null result there also becomes this method's
						// result.
						currentFragment = getFragmentFromMeglink(activity, barTitle, link, 0, null);
					}
					else if (type.equalsIgnoreCase("image"))
					{
						currentFragment = DetailImageViewFragment.newInstance(activity, link, DatabaseEntityAliases.MORE_TAB,
								cv.getAsString(EntityColumns.MORE_TAB.UUID), true, barTitle);
					}
					else if (type.equalsIgnoreCase("market"))
					{
						// Opens the store page of this app's own package.
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id="
								+ MultiEventsApplication.getInstance().getApplicationPackage()
								+ "&feature=featured-apps"));
						activity.startActivity(intent);
					}
					else if (type.equalsIgnoreCase("phone"))
					{
						// ACTION_DIAL only fills in the number in the dialer; it does not place
						// the call.
						activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + link)));
					}
					else if (type.equalsIgnoreCase("detail"))
					{
						final DetailViewWithSectionsFragment fragment = DetailViewWithSectionsFragment
								.getInstance("meglink://" + DatabaseEntityAliases.MORE_TAB + "/"
										+ cv.getAsString(EntityColumns.UUID));
						fragment.setTitle(barTitle);
						currentFragment = fragment;
					}
				}
			}
			else if (type.equalsIgnoreCase("detail") && (!TextUtils.isEmpty(phone)
					|| !TextUtils.isEmpty(web) || !TextUtils.isEmpty(email)))
			{
				final DetailViewWithSectionsFragment fragment = DetailViewWithSectionsFragment
						.getInstance("meglink://" + DatabaseEntityAliases.MORE_TAB + "/"
								+ cv.getAsString(EntityColumns.UUID));
				fragment.setTitle(barTitle);
				currentFragment = fragment;
			}
		}
		// The cursor is closed on every path, after its row has been copied into the ContentValues
		// that the fragments keep.
		if (cursor != null)
		{
			cursor.close();
		}
		return currentFragment;
	}

	// Collection
	private static BaseFragment getFragmentFromCollectionMeglink(final FragmentActivity activity, final String query,
			final String meglink, final DatabaseEntityAliases entity)
	{
		// query is an extra where clause: null for plain collection links and the item filter for
		// flexible lists. Each entity case may extend it, replace it or keep it, and sets the text
		// shown for an empty list.
		BaseFragment currentFragment = null;
		String whereClause = query;
		String emptyListText = LocalizationManager.getString("empty_table_view_text");
		boolean enableFavoritesFilter = false;

		switch (entity)
		{
			case DOCUMENT: // DOCUMENTS
				// The base documents filter is added only for links without "lists", so flexible
				// lists keep their own item filter alone.
				if (!meglink.contains("lists"))
				{
					whereClause = getDocumentsCollectionQuery(whereClause, activity);
				}
				emptyListText = LocalizationManager.getString("empty_table_view_text_documents");
				break;

			case PRODUCT_CATEGORY: // CATEGORIES
				// Keeps only top-level categories, whose parent uuid is NULL or empty. This
				// replaces any incoming query, and the top-sponsor case does the same.
				whereClause = EntityColumns.PARENT_UUID + " is NULL or "
						+ EntityColumns.PARENT_UUID + " is ''";
				emptyListText = LocalizationManager.getString("empty_table_view_text_categories");
				break;

			case BOOTH: // COMPANIES
				emptyListText = LocalizationManager.getString("empty_table_view_text_companies");
				break;

			case TOP_SPONSOR: // TOP SPONSORS
				whereClause = EntityColumns.TOP_SPONSOR + " = 1";
				emptyListText = LocalizationManager.getString("empty_table_view_text_top_sponsors");
				break;

			case SESSION: // SESSIONS
				emptyListText = LocalizationManager.getString("empty_table_view_text_sessions");
				break;

			case MY_FAVORITES: // FAVORITES
			case MY_FAVORITES_ONLY:
			case MY_NOTES_FAVORITES:
			case MY_NOTES_ONLY:
				// The flag has effect only if the factory returns a TabsViewFragment.
				enableFavoritesFilter = true;
				break;

			case PEOPLE: // SPEAKERS
			case PERSON:
				if (!meglink.contains("lists"))
				{
					whereClause = getSpeakersCollectionQuery(whereClause, activity);
				}
				emptyListText = LocalizationManager.getString("empty_table_view_text_speakers");
				break;

			case LISTS: // LISTS
				emptyListText = LocalizationManager.getString("empty_table_view_text");
				break;

			case PRODUCT: // PRODUCTS
				emptyListText = LocalizationManager.getString("empty_table_view_text_products");
				break;

			case TRACK: // TRACKS
			case EVENT_NEWS:
				emptyListText = LocalizationManager.getString("empty_table_view_text_news");
				break;

			default:
				break;
		}

		// The factory may return null, so the empty text and filter are applied only to a real
		// fragment.
		currentFragment = ListViewFragmentFactory.list(activity, entity, whereClause, true, meglink);

		if (currentFragment != null)
		{
			currentFragment.setEmptyListText(emptyListText);
			if (currentFragment instanceof TabsViewFragment)
			{
				((TabsViewFragment) currentFragment).setFavoritesFilterEnabled(enableFavoritesFilter);
			}
		}

		return currentFragment;
	}

	/**
	 * return speakers query, combined with the given query if there is one
	 * 
	 * @return query for speakers collection
	 */
	private static String getSpeakersCollectionQuery(final String query, final FragmentActivity activity)
	{
		// With no query the speakers filter is used alone. Otherwise, given a speakers filter
		// "a=1" and a query "b=2", the result is "a=1 and b=2".
		String returnQuery = null;
		final String speakersQuery = DatabaseUtils.getSpeakersQuery(activity);

		if (TextUtils.isEmpty(query))
		{
			returnQuery = speakersQuery;
		}
		else
		{
			if (!TextUtils.isEmpty(speakersQuery))
			{
				returnQuery = speakersQuery.concat(" and ") + query;
			}
		}
		return returnQuery;
	}

	/**
	 * return Documents query, combined with the given query if there is one
	 */
	private static String getDocumentsCollectionQuery(final String query, final FragmentActivity activity)
	{
		// Built the same way as the speakers query, with the documents filter in front.
		String returnQuery = null;
		final String documentsQuery = DatabaseUtils.documentsQuery(activity);

		if (TextUtils.isEmpty(query))
		{
			returnQuery = documentsQuery;
		}
		else
		{
			if (!TextUtils.isEmpty(documentsQuery))
			{
				returnQuery = documentsQuery.concat(" and ") + query;
			}
		}
		return returnQuery;
	}

	private static BaseFragment getFlexibleListFragment(final FragmentActivity activity, final String meglink, final String uuid)
	{
		// Reads the list row by uuid and takes its entity type and item list. Those become the
		// entity and the where clause for a collection fragment. It returns null when no row
		// matches.
		BaseFragment fragment = null;
		final ContentResolver contentResolver = activity.getContentResolver();
		final Uri listUri = DatabaseUtils.getContentUri(DatabaseEntityAliases.LISTS);
		final String query = EntityColumns.LISTS.UUID + "=?";
		final String[] selectionArgs = { uuid };
		final String[] projection = { EntityColumns._ID, EntityColumns.LISTS.ENTITY_TYPE,
				EntityColumns.LISTS.ITEMS };
		final Cursor c = contentResolver.query(listUri, projection, query, selectionArgs, null);
		if (c != null && c.moveToFirst())
		{
			// entity type
			final String listItemEntityType = c.getString(c.getColumnIndex(EntityColumns.LISTS.ENTITY_TYPE));
			// The stored entity type is lower-cased before it is resolved to an alias.
			final DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(listItemEntityType.toLowerCase());

			// list items
			final String listItemEntityItems = c.getString(c.getColumnIndex(EntityColumns.LISTS.ITEMS));
			final String listQuery = DatabaseUtils.getFlexibleListsQuery(listItemEntityType, listItemEntityItems);

			// The cursor is closed before the fragment is built, because all needed values have
			// already been read.
			c.close();

			fragment = getFragmentFromCollectionMeglink(activity, listQuery, meglink, entity);
		}
		else if (c != null)
		{
			c.close();
		}

		return fragment;
	}

	private static BaseFragment getFavoritesFragment(final String meglink)
	{
		BaseFragment fragment = null;
		if (meglink.contains("favoritesOnly"))
		{
			fragment = FavoritesListViewFragment.newInstance(DatabaseEntityAliases.MY_FAVORITES_ONLY, meglink);
		}
		else if (meglink.contains("notesOnly"))
		{
			fragment = FavoritesListViewFragment.newInstance(DatabaseEntityAliases.MY_NOTES_ONLY, meglink);
		}
		else if (meglink.contains("favoritesAndNotes") || meglink.contains("favorites"))
		{
			fragment = FavoritesListViewFragment.newInstance(DatabaseEntityAliases.MY_NOTES_FAVORITES, meglink);
		}
		return fragment;
	}

	/**
	 * When deleteLastFragment is set, the top back-stack entry is popped at once and pending
	 * transactions are flushed, so the caller can push the detail view in its place. The returned
	 * fragment is not pushed here.
	 */
	public static BaseFragment getAmiandoDetailViewFragment(final FragmentActivity activity, final String ticketString, boolean deleteLastFragment)
	{

		if (deleteLastFragment)
		{
			// delete previous fragment 
			final FragmentManager manager = activity.getSupportFragmentManager();
			// if any fragments are in the stack, remove the most recent one
			if (manager.getBackStackEntryCount() > 0)
			{
				manager.popBackStackImmediate();
			}
			// operations executed immediately
			manager.executePendingTransactions();

		}
		final AmiandoDetailViewFragment amiandoDetailViewFragment = new AmiandoDetailViewFragment();
		amiandoDetailViewFragment.setTicketDetails(ticketString);

		return amiandoDetailViewFragment;
	}
}
