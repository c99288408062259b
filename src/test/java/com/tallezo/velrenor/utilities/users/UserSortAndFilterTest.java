/*
 * Unit tests of how UserDTO objects order and of the starts-with user filter. Three users are
 * fixed: two have surnames that differ only in case, and one has no middle initial. Each ordering
 * gives a different sequence of uids.
 */
package com.tallezo.velrenor.utilities.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.pm.dto.UserDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class UserSortAndFilterTest {

	private static UserDTO user(String uid, String given, String mi, String sn) {
		UserDTO u = new UserDTO();
		u.setUid(uid);
		u.setGivenName(given);
		u.setMi(mi);
		u.setSn(sn);
		return u;
	}

	/**
	 * ann and bob share a surname up to case, so the natural order must fall back to given name.
	 * cy has a null middle initial.
	 */
	private final UserDTO ann = user("a", "Ann", "B", "smith");
	private final UserDTO bob = user("b", "bob", "A", "Smith");
	private final UserDTO cy = user("c", "Cy", null, "Adams");

	private static List<String> uids(List<UserDTO> users) {
		List<String> uids = new ArrayList<String>();
		for (UserDTO u : users) {
			uids.add(u.getUid());
		}
		return uids;
	}

	@Test
	public void usersSortBySurnameThenGivenNameIgnoringCase() {
		List<UserDTO> users = new ArrayList<UserDTO>(Arrays.asList(bob, ann, cy));
		Collections.sort(users);
		// Adams comes first. smith and Smith tie when case is ignored, so Ann comes before bob: c,
		// a, b.
		assertEquals(Arrays.asList("c", "a", "b"), uids(users));
	}

	@Test
	public void givenNameAndMiddleInitialKeysSortByTheirOwnPartFirst() {
		List<UserDTO> users = new ArrayList<UserDTO>(Arrays.asList(cy, bob, ann));
		Collections.sort(users, new Comparator<UserDTO>() {
			public int compare(UserDTO x, UserDTO y) {
				return new GivenNameSortKey(x).compareTo(new GivenNameSortKey(y));
			}
		});
		// Given names Ann, bob and Cy, compared ignoring case, give a, b, c.
		assertEquals(Arrays.asList("a", "b", "c"), uids(users));
		Collections.sort(users, new Comparator<UserDTO>() {
			public int compare(UserDTO x, UserDTO y) {
				return x.getMiSortKey().compareTo(y.getMiSortKey());
			}
		});
		// By middle initial, cy's null comes first, then A for bob and B for ann: c, b, a.
		assertEquals(Arrays.asList("c", "b", "a"), uids(users));
	}

	@Test
	public void startsWithFilterEscapesLikeWildcards() {
		// Text of only spaces trims to nothing, so the filter counts as empty.
		assertTrue(new AnyAttributeStartsWithUserFilter("  ").isEmpty());
		UserFilter filter = new AnyAttributeStartsWithUserFilter(" 50%_a ");
		assertEquals("50%_a", ((AnyAttributeStartsWithUserFilter) filter).getFilterText());
		// The text is trimmed, and % and _ each get a backslash so they match literally. One % is
		// appended to make a prefix match, so 50%_a becomes 50\%\_a%.
		assertEquals("50\\%\\_a%", filter.getSqlLikeValue());
	}
}
