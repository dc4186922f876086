/*
 * Forum member details; equality and hashing use userId only.
 */
package com.belmedex.client.model;

import java.util.Date;

public class VForumUser
{
	public String userId;
	public String vid;
	public String nickname;
	public int menu_items;
	public boolean show_conference_in_menu;
	public boolean can_start_a_conference;
	public boolean is_moderator;
	public String  invited_by;
	public Date invitation_time;
	public int write_permission;
	public boolean is_forum_creator;
	public boolean is_joined;
	public Date forum_created_time;

	/**
	 * Because equality uses userId alone, VContactPage can remove a user with a different object
	 * carrying the same userId; userId must be non-null.
	 */
	@Override
	public boolean equals(Object o)
	{
		if ( o instanceof VForumUser )
		{
			VForumUser u = (VForumUser)o;
			return u.userId.equals(this.userId);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return userId.hashCode();
	}
	
}
