/*
 * Stand-in for a Google+ person (a sign-in service, not rebuilt here): a friend set by a test or
 * the run.
 */
package com.google.android.gms.plus.model.people;

public class Person {
	private final String id;
	private final String displayName;
	private final String nickname;
	private final Name name;
	private final boolean hasApp;

	public Person(String id, String displayName, String nickname, String formattedName, boolean hasApp) {
		this.id = id;
		this.displayName = displayName;
		this.nickname = nickname;
		this.name = formattedName == null ? null : new Name(formattedName);
		this.hasApp = hasApp;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getNickname() {
		return nickname;
	}

	public Name getName() {
		return name;
	}

	public boolean isHasApp() {
		return hasApp;
	}

	public static class Name {
		private final String formatted;

		Name(String formatted) {
			this.formatted = formatted;
		}

		public String getFormatted() {
			return formatted;
		}
	}
}
