/*
 * Keeps one process-wide contact search index and fills it. createIndex builds the index file in
 * the app's private "index" directory, with a fixed ranking order and highlight markup, and stores
 * it on the singleton. Phone contacts are then indexed on a single background thread. Group
 * members are indexed on the caller's thread, each entry stamped with its group id so that a later
 * pass can find and replace it. Without an index, most methods return early. killLogic drops the
 * singleton and stops the executor.
 */
package com.milavio.logic;

import android.content.Context;
import android.os.AsyncTask;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.RankingCriteria;
import com.orhanobut.logger.Logger;
import com.milavio.data.contact.AlgoContact;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactAddress;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.generators.LocalContactsIndexer;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.T9Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IndexLogic extends BaseLogic
{
	public static final String SEARCH_TAG_LOCAL_CONTACTS = "search_tag_local_contacts";
	public static final String SEARCH_TAG_ALL_CONTACTS = "search_tag_all_contacts";
	public static final String SEARCH_TAG_GROUP_PREFIX = "search_tag_group_prefix";


	private static IndexLogic instance;

	private Index<AlgoContact> index;
	private ExecutorService executor;

	private IndexLogic()
	{
	}

	/**
	 * Created on the first call, and again after killLogic clears it.
	 */
	public static IndexLogic getInstance()
	{
		if (instance == null)
		{
			instance = new IndexLogic();
		}

		return instance;
	}

	@Override
	public void killLogic()
	{
		// Queued indexing tasks still finish, then the executor's thread ends. The next
		// getInstance has no index and no executor.
		if (executor != null)
		{
			executor.shutdown();
		}
		instance = null;
	}

	/**
	 * Returns null on any failure; the held index is then left as it was, since setIndex is
	 * reached only after setup succeeds.
	 */
	public Index<AlgoContact> createIndex(Context context, IndexListener<AlgoContact> listener)
	{
		Index<AlgoContact> index = null;
		try
		{
			File indexDir = context.getDir("index", Context.MODE_PRIVATE);
			indexDir.mkdirs();
			String indexPath = indexDir.getAbsolutePath() + "/IndexObjects_5.bin";

			index = new Index<>(listener, indexPath, AlgoContact.class);
			index.setRankingOrder(getRankingOrder());
			index.setHighlightPrefixSuffix("<font color='#37b1ff'><b>", "</b></font>");

			setIndex(index);
		}
		catch (Exception e)
		{
			Logger.e("Could not create index: " + e.getMessage());
		}

		return index;
	}

	public void indexContactsAsync(final Context context)
	{
		// Without contacts permission nothing is queued.
		if (!PermissionUtils.hasContactsPermissions(context))
		{
			return;
		}

		if (index != null)
		{
			// Runs on the one-thread executor rather than the default AsyncTask pool, so repeated
			// calls index one after another, never at the same time.
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... voids)
				{
					new LocalContactsIndexer().index(context, index);
					return null;
				}
			}.executeOnExecutor(getExecutor());
		}
	}

	/**
	 * Each id is turned into its string form to serve as the entry UID. Changes are published
	 * once, after the loop. Any exception, including the one from a missing index, ends the loop
	 * before publishChanges and is only printed.
	 */
	public void removeContacts(ArrayList<Long> ids)
	{
		try
		{
			for (long id : ids)
			{
				index.removeEntryByUID(String.valueOf(id));
			}

			index.publishChanges();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public ExecutorService getExecutor()
	{
		if (executor == null)
		{
			executor = Executors.newSingleThreadExecutor();
		}
		return executor;
	}

	public void setIndex(Index<AlgoContact> index)
	{
		this.index = index;
	}

	public Index<AlgoContact> getIndex()
	{
		return index;
	}

	/**
	 * The order matters: entries are compared on typos first, and each later criterion only breaks
	 * ties left by the ones before it.
	 */
	public List<RankingCriteria> getRankingOrder()
	{
		List<RankingCriteria> rankings = new ArrayList<>();
		rankings.add(RankingCriteria.NUMBER_OF_TYPOS);
		rankings.add(RankingCriteria.SCORE_GEO_DISTANCE);
		rankings.add(RankingCriteria.SCORE_INDEXING_TIME);
		rankings.add(RankingCriteria.PROXIMITY);
		rankings.add(RankingCriteria.POSITION_OF_FIRST_MATCHED_WORD);
		rankings.add(RankingCriteria.POSITION_OF_FIRST_TYPO);
		return rankings;
	}

	public void indexGroupContacts(GroupMetaData group)
	{
		if (index == null)
		{
			return;
		}
		// Clearing first means that members who have left the group do not stay searchable.
		removeAllGroupEntries(group);
		String groupId = group.getGroupId();
		// For group id "42" the tag is "search_tag_group_prefix_42".
		String groupTag = String.format("%s_%s", SEARCH_TAG_GROUP_PREFIX, groupId);

		for (Contact contact : group.getContacts())
		{
			if (contact == null)
			{
				continue;
			}

			// create AlgoContact
			AlgoContact algoContact = toAlgoContact(contact);
			if (algoContact == null)
			{
				continue;
			}

			// define ID and TAG
			String simplerId = contact.getSimplerId();
			// The entry's own id doubles as a tag so the single entry can be found by tag.
			algoContact.setId(simplerId);
			algoContact.addTag(simplerId); // tag by entry itself
			algoContact.addTag(groupTag);
			algoContact.setGroupId(groupId); // used by removeAllGroupEntries to find the group's entries

			// only tag contacts we are not admin of, or that are not on our phone contacts
			if (!contact.isContactAdmin() || contact.getId() == 0)
			{
				algoContact.addTag(SEARCH_TAG_ALL_CONTACTS);
			}

			copyContactDetails(contact, algoContact);

			// index the contact
			index.setEntry(algoContact);

			Logger.d(String.format("[index] finish index contact: %s -> %s", algoContact.getDisplayName(), algoContact.getTags()));
		}

		// One publish for the whole group, after every entry has been set.
		index.publishChanges();

		Logger.i(String.format("[index] finish index group: %s", group.getGroupName()));
	}

	/**
	 * Returns null only for a null contact. The display name is also stored in T9 form, so
	 * dial-pad digit input can match it.
	 */
	private AlgoContact toAlgoContact(Contact contact)
	{
		AlgoContact algoContact = null;

		if (contact != null)
		{
			algoContact = new AlgoContact();

			String displayName = contact.getDisplayName();
			algoContact.setDisplayName(displayName);
			algoContact.setTimesContacted(contact.getTimesContacted());
			algoContact.setHasPhoto(contact.hasPhoto());
			algoContact.setJobTitle(contact.getOrganizationString());
			algoContact.setT9Name(T9Utils.getT9Name(displayName));
		}

		return algoContact;
	}

	/**
	 * A null list is skipped; otherwise every item is copied in list order.
	 */
	private void copyContactDetails(Contact src, AlgoContact dest)
	{
		// copy notes
		if (src.getNotes() != null)
		{
			dest.setNotes(src.getNotes());
		}

		// copy phones
		if (src.getPhones() != null)
		{
			for (ContactPhone phone : src.getPhones())
			{
				dest.addPhone(phone.getNumber());
			}
		}

		// copy emails
		if (src.getEmails() != null)
		{
			for (ContactEmail email : src.getEmails())
			{
				dest.addEmail(email.getEmailAddress());
			}
		}

		// copy addresses
		if (src.getAddresses() != null)
		{
			for (ContactAddress address : src.getAddresses())
			{
				dest.addAddresses(address.getAddress());
			}
		}
	}

	public void removeAllGroupEntries(GroupMetaData group)
	{
		if (index == null)
		{
			return;
		}

		Logger.e(String.format("[index] remove group: %s", group.getGroupName()));

		// Only published entries are scanned, so entries that have been set but not yet published
		// are not removed here.
		Map<String, AlgoContact> contacts = index.getAllPublishedEntriesByUID();
		if (contacts == null || contacts.isEmpty())
		{
			return;
		}

		String groupId = group.getGroupId();
		for (Map.Entry<String, AlgoContact> entry : contacts.entrySet())
		{
			AlgoContact contact = entry.getValue();
			// Entries whose group id is null never match, so entries that indexGroupContacts did
			// not write with a group id are kept.
			if (groupId.equals(contact.getGroupId()))
			{
				index.removeEntryByUID(entry.getKey());

				Logger.d(String.format("[index] remove index contact: %s", contact.getDisplayName()));
			}
		}

		// Publishes even when no entry matched.
		index.publishChanges();
	}
}
