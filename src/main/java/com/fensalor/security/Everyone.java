/*
 * A group that contains every principal. isMember always answers true, addMember reports success
 * without storing anything, and removeMember throws an Error.
 */
package com.fensalor.security;

import java.security.Principal;

public class Everyone extends GroupImpl
{
    public Everyone(String name)
    {
        super(name);
    }

    public boolean addMember(Principal user)
    {
        return true;
    }

    public boolean removeMember(Principal user)
    {
        throw new java.lang.Error("Cannot remove members from this group");
    }

    public boolean isMember(Principal member)
    {
        return true;
    }

}
