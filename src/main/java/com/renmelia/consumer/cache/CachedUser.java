/*
 * Holds a cached user's name and email as fixed fields. Equality and hashing compare both fields
 * and treat null as a value, so matching pairs count as duplicates in sets and maps. toString
 * shows only the name.
 */
package com.renmelia.consumer.cache;

public class CachedUser {
	public final String name;
	public final String email;

	public CachedUser(String name, String email) {
		this.name = name;
		this.email = email;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		CachedUser that = (CachedUser) o;

		if (name != null ? !name.equals(that.name) : that.name != null)
			return false;
		if (email != null ? !email.equals(that.email) : that.email != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (email != null ? email.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return name;
	}
}
