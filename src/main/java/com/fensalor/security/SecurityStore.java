/*
 * Stores users and groups as Java-serialized objects in two DBM files under store/, keyed by
 * userid and by group name. loadAll must run first: it opens both files, creating them if absent,
 * and records the user file's modification time. User reads reopen the user file when that time
 * has changed, so outside edits become visible, while user writes record the new time so the
 * store's own changes trigger no reopen. Enumerations walk a DBM from firstkey through nextkey,
 * deserializing each record.
 */
package com.fensalor.security;

import com.fensalor.server.Config;
import com.fensalor.util.DBM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * 用于存储用户和用户组信息的数据库.
 */
public class SecurityStore {
  private DBM users;
  private DBM groups;
  /**
   * Last seen modification time of users.db; a difference from the file's current time makes a
   * user read reopen the file.
   */
  private long lastModifyTime = 0;
  private File userDB;

  public SecurityStore () throws Exception {
  }

  public void loadAll () throws Exception {
    userDB = Config.getFile("store/users.db");
    File groupDB = Config.getFile("store/groups.db");
    lastModifyTime = userDB.lastModified();
    users = new DBM(userDB, DBM.CREATE);
    groups = new DBM(groupDB, DBM.CREATE);
  }

  public Enumeration<User> getUsers () {
    // The new handle is opened before the old one is closed; if opening fails, the old handle
    // stays in use and the error is only printed.
    if (lastModifyTime != userDB.lastModified()){
    	try {
			DBM old = users;
			users = new DBM(userDB, DBM.CREATE);
			old.close();
			lastModifyTime = userDB.lastModified();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
      
    return new ObjectEnumerator<User>(users);
  }

  public User getUser (String userid) {
    try {
    	if( lastModifyTime != userDB.lastModified()) {
        	DBM old = users;
        	users = new DBM (userDB, DBM.CREATE);
        	old.close();
        	lastModifyTime = userDB.lastModified();
    	}
		
    	// Any IO or class error yields null, as does a null record from fetch, so null means the
    	// user is either absent or unreadable.
    	return (User)deserialize(users.fetch(userid));
    } catch (IOException ex) {
      return null;
    } catch (ClassNotFoundException ex) {
      return null;
    }
  }

  public boolean addUser (User user) throws Exception {
    boolean sucess = users.store(user.getUserid(),
        serialize(user), DBM.INSERT);
    lastModifyTime = userDB.lastModified();
    return sucess;
  }

  public boolean deleteUser (String userid) throws Exception {
    if (! users.delete(userid))
      return false;
    // 将该用户从所有的组中删除
    PrincipalImpl up = new PrincipalImpl(userid);
    // Visits every group and rewrites, under REPLACE, each one that contains the user, except
    // EVERYONE.
    for (byte[] gn = groups.firstkey(); gn != null;
                gn = groups.nextkey(gn)) {
      Group group = (Group)deserialize(groups.fetch(gn));
      if (!group.equals(Security.EVERYONE) && group.isMember(up)) {
        group.removeMember(up);
        groups.store(group.getName(), serialize(group), DBM.REPLACE);
      }
    }
    // Only the user file's time is recorded; the group file is never checked for staleness.
    lastModifyTime = userDB.lastModified();
    return true;
  }

  public void updateUser(User user) throws Exception {
    users.store(user.getUserid(), serialize(user), DBM.REPLACE);
    lastModifyTime = userDB.lastModified();
  }

  public Enumeration<Group> getGroups() {
    // Unlike getUsers, no staleness check or reopen happens for groups.
    return new ObjectEnumerator<Group>(groups);
  }

  public Group getGroup (String group) {
    try {
      return (Group)deserialize(groups.fetch(group));
    } catch (IOException ex) {
      return null;
    } catch (ClassNotFoundException ex) {
      return null;
    }
  }

  public boolean addGroup(Group group) throws Exception {
    return groups.store(group.getName(), serialize(group), DBM.INSERT);
  }

  public boolean deleteGroup(String group) throws Exception {
    if (! groups.delete(group))
      return false;
    return true;
  }

  public void updateGroup (Group group) throws Exception {
    groups.store(group.getName(), serialize(group), DBM.REPLACE);
  }

  private static byte[] serialize(Object obj) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bytes);
    oos.writeObject(obj);
    oos.flush();
    return bytes.toByteArray();
  }
  
  private static Object deserialize(byte[] bytes)
    throws IOException, ClassNotFoundException {
    // A null record gives null instead of an exception.
    if( bytes == null ) return null;
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    ObjectInputStream oin = new ObjectInputStream(bais);
    return oin.readObject();
  }

  /**
   * Holds the key of the next record and fetches lazily; checked DBM and deserialization errors
   * become RuntimeExceptions because Enumeration methods cannot throw checked exceptions.
   */
  private static class ObjectEnumerator<T> implements Enumeration<T> {
    private DBM db;
    private byte[] next = null;

    ObjectEnumerator (DBM db) {
      this.db = db;
      try {
        next = db.firstkey();
      } catch (IOException ex) {
        throw new RuntimeException("DBM enumeration failure.");
      }
    }

    public boolean hasMoreElements() {
      return next != null;
    }

    @SuppressWarnings("unchecked")
	public T nextElement() {
      if (next == null)
        throw new NoSuchElementException();
      try {
        byte[] data = db.fetch(next);
        // The key advances before deserializing, so if a record fails to deserialize, the
        // enumeration has already moved past it.
        next = db.nextkey(next);
        return (T) deserialize(data);
      } catch (IOException ex) {
        throw new RuntimeException("Data format error.");
      } catch (ClassNotFoundException ex) {
        throw new RuntimeException("Data format error.");
      }
    }
  }
}
