/*
 * Stand-in for Google+'s person buffer (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.plus.model.people;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class PersonBuffer extends DataBuffer<Person> {
	public PersonBuffer(List<Person> people) {
		super(people);
	}
}
