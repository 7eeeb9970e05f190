/*
 * Serializable mirror of ACStoreDataItem: the constructor copies mode, value and state in, and
 * convertToACStoreDataItem copies them back out, so an AC state can be saved and restored.
 */
package com.pridaza.irapi;

import com.pridaza.IRKit.ACStoreDataItem;

import java.io.Serializable;

/**
 * Serializable copy of an AC state data item.
 * 
 */
@SuppressWarnings("nls")
public class ACStateData implements Serializable {

	private static final long	serialVersionUID	= -1630340786508420994L;

	public int					mode;
	public int					value;
	public String				state;

	public ACStateData(ACStoreDataItem data) {
		this.mode = data.mode;
		this.state = data.state;
		this.value = data.value;
	}

	/**
	 * Builds a new item on each call; the ints are copied and the state String reference is
	 * shared.
	 */
	public ACStoreDataItem convertToACStoreDataItem() {
		ACStoreDataItem data = new ACStoreDataItem();
		data.mode = mode;
		data.state = state;
		data.value = value;
		return data;
	}

}
