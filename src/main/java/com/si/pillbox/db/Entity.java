/*
 * Base for stored records: holds the row id, with -1 meaning not yet stored, and bases equality
 * and hashing on class and id.
 */
package com.si.pillbox.db;

import java.io.Serializable;

public class Entity implements Serializable, Cloneable {
	private long entityId = -1;

	public long getEntityId()
	{
		return entityId;
	}

	public void setEntityId(long id)
	{
		entityId = id;
	}

	public boolean hasId()
	{
		return entityId != -1;
	}

	public void clearId()
	{
		entityId = -1;
	}

	@Override
	protected Object clone()
	{
		return copy();
	}

	protected Entity copy()
	{
		Entity e;
		try
		{
			e = (Entity) super.clone();
			e.entityId = entityId;
		}
		catch (CloneNotSupportedException ex)
		{
			e = null;
		}
		return e;
	}

	@Override
	public boolean equals(Object o)
	{
		// Two unsaved entities of the same class both have id -1 and so count as equal.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Entity entity = (Entity) o;

		return entityId == entity.entityId;
	}

	@Override
	public int hashCode()
	{
		return (int) (entityId ^ (entityId >>> 32));
	}
}
