/*
 * Stand-in for Google+'s client (a sign-in service, not rebuilt here): the people it loads are
 * StandInService.people, set by a test or the run; a load fails, with no people, when
 * StandInService holds a failure for the next load.
 */
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.StandInService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.StandInClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class PlusClient extends StandInClient {
	PlusClient(ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
		super(connectionCallbacks, failedListener);
	}

	/**
	 * The stub ignores collection: a load always gives every person in StandInService.people, in
	 * one page with a null next-page token. The real client loads by collection and pages. A
	 * stored failure is taken and cleared at call time.
	 */
	public void loadPeople(final OnPeopleLoadedListener listener, int collection) {
		final ConnectionResult failure = StandInService.nextPeopleLoadFailure;
		StandInService.nextPeopleLoadFailure = null;
		final List<Person> people = failure == null ? new ArrayList<Person>(StandInService.people) : new ArrayList<Person>();
		StandInService.post(new Runnable() {
			public void run() {
				listener.onPeopleLoaded(failure == null ? new ConnectionResult(ConnectionResult.SUCCESS, null) : failure, new PersonBuffer(people), null);
			}
		});
	}

	public interface OnPeopleLoadedListener {
		void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
	}

	public static class Builder {
		private final ConnectionCallbacks connectionCallbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
			this.connectionCallbacks = connectionCallbacks;
			this.failedListener = failedListener;
		}

		/**
		 * The stub ignores the scopes, while the real builder asks for them at sign-in.
		 */
		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(connectionCallbacks, failedListener);
		}
	}
}
