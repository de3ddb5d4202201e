/*
 * Keeps an ordered list of names plus two flags that mark an "other" placeholder at the head or
 * the foot; isOtherExist is true if either flag is set.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.List;

public class OrderedList {
	/**
	 * getNames returns this live list, so changes made through it are seen here.
	 */
	private List<String> names = Utils.newList();
	private boolean isOtherInHead = false;
	private boolean isOtherInFoot = false;

	public boolean isOtherExist() {
		return isOtherInHead || isOtherInFoot;
	}

	public List<String> getNames() {
		return names;
	}

	public void addName(String name) {
		names.add(name);
	}

	public boolean isOtherInHead() {
		return isOtherInHead;
	}

	public void setOtherInHead(boolean isOtherInHead) {
		this.isOtherInHead = isOtherInHead;
	}
	public boolean isOtherInFoot() {
		return isOtherInFoot;
	}

	public void setOtherInFoot(boolean isOtherInFoot) {
		this.isOtherInFoot = isOtherInFoot;
	}
}
