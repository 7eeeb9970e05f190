/*
 * Helps the user find the right TV model of a brand by testing keys. setupMe builds a decision
 * tree of KeyMapNode objects from the candidate remotes, and begin or getNextKey names the key to
 * try. transmitIR sends that key from the current node, and keyResult moves right on a match or
 * along fail on a miss. When a match lands on a node with no right child, getPickerResult lists
 * the models grouped there. setupMe must run first; begin returns to the root.
 */
package com.pridaza.IRKit;

import com.pridaza.remote_nat.remote.IRTVRemote;

import java.util.ArrayList;
import java.util.HashMap;

public class TVSmartPicker implements BIRTVPicker, ConstValue, ConstValueInt {

	private static String[] tvKeyList = { "IR_KEY_VOLUME_UP", "IR_KEY_VOLUME_DOWN", "IR_KEY_TV_AV", "IR_KEY_MENU",
			"IR_KEY_BACK", "IR_KEY_CHANNEL_UP", "IR_KEY_CHANNEL_DOWN", "IR_KEY_POWER_TOGGLE" };
	private String[] beTestKey;
	private KeyMapNode currentWork;
	private KeyMapNode keyMapRoot;
	private String typeId;
	/**
	 * 3 before any answer, 1 after a move, 0 after a match on a leaf, 2 after a miss with no node
	 * left.
	 */
	int status;
	private String brandId;

	public TVSmartPicker(String typeid, String brandid) {

		super();
		this.typeId = typeid;
		this.brandId = brandid;
		this.status = 3;
	}

	/**
	 * Counts the remotes at the ends of the tree. A node with a right child counts that subtree in
	 * place of its own remotes, and its fail chain is always added.
	 */
	static int checkNode(KeyMapNode node) {

		int ret = 0;
		if (node.right != null || node.fail != null) {

			if (node.right != null)
				ret += checkNode(node.right);
			else
				ret += node.tvRemotes.size();
			if (node.fail != null)
				ret += checkNode(node.fail);
		} else
			ret += node.tvRemotes.size();

		return ret;
	}

	public String begin() {

		currentWork = this.keyMapRoot;
		return currentWork != null ? currentWork.keyId : null;
	}

	/**
	 * Groups the remotes in list by their TVKeyValue for test key i. Each group becomes a node,
	 * sibling groups are chained through fail, and a group of more than one remote gets a right
	 * subtree built on the next key. Remotes lacking the key are built into a tree from key i + 1,
	 * which hangs off the last sibling's fail. Example: A and B share a code, C differs and D
	 * lacks the key, giving {A,B} fail {C} fail tree(D), with {A,B}.right built over A and B.
	 */
	KeyMapNode buildSearchTree(ArrayList<STVRemote> list, KeyMapNode parent, int i) {

		if (i == this.beTestKey.length)
			return null;

		ArrayList<KeyMapNode> listForRet = new ArrayList<KeyMapNode>();
		HashMap<TVKeyValue, KeyMapNode> tmpMap = new HashMap<TVKeyValue, KeyMapNode>();
		String tmpTestKey = this.beTestKey[i];

		int htv_size = list.size();
		int matchCount = 0;
		KeyMapNode tmp;
		for (int ihtv = 0; ihtv < htv_size; ++ihtv) {

			STVRemote tvRemote = list.get(ihtv);
			TVKeyValue tmpkv = tvRemote.smKeys.get(tmpTestKey);
			if (tmpkv == null)
				continue;

			++matchCount;
			tmp = tmpMap.get(tmpkv);
			if (tmp != null)
				tmp.tvRemotes.add(tvRemote);
			else {

				tmp = new KeyMapNode(tmpTestKey);
				tmp.tvRemotes.add(tvRemote);
				listForRet.add(tmp);
				tmpMap.put(tmpkv, tmp);
			}

		}

		if (matchCount == 0)
			return buildSearchTree(list, parent, i + 1);

		// Below the root, a key on which every remote gives one value cannot split them, so it is
		// skipped. At the root, such a group is kept as a node.
		if (parent != null) {

			tmp = listForRet.get(0);
			if (listForRet.size() == 1 && tmp.tvRemotes.size() == htv_size)
				return buildSearchTree(list, parent, i + 1);
		}

		KeyMapNode tmpObj;
		if (matchCount != htv_size) {

			ArrayList<STVRemote> listRM = (ArrayList<STVRemote>) list.clone();

			for (int j = 0; j < listForRet.size(); ++j) {
				listRM.removeAll(listForRet.get(j).tvRemotes);
			}
			tmpObj = buildSearchTree(listRM, null, i + 1);
		} else
			tmpObj = null;

		int lSize = listForRet.size() - 1;
		for (int l = 0; l < lSize; ++l) {
			listForRet.get(l).fail = listForRet.get(l + 1);
		}

		if (tmpObj != null)
			listForRet.get(listForRet.size() - 1).fail = tmpObj;

		// On the last key no right subtree is built, so a group of several remotes stays a leaf.
		if (i + 1 != this.beTestKey.length) {

			lSize = listForRet.size();
			for (int l = 0; l < lSize; ++l) {

				tmp = listForRet.get(l);
				if (tmp.tvRemotes.size() > 1)
					tmp.right = buildSearchTree(tmp.tvRemotes, tmp, i + 1);

			}
		}

		return listForRet.size() != 0 ? listForRet.get(0) : null;
	}

	public String getNextKey() {

		return currentWork != null ? currentWork.keyId : null;
	}

	public RemoteUID[] getPickerResult() {

		// Results are given only after a match at a leaf (status 0). The leaf may hold several
		// remotes.
		if (currentWork == null || this.status != 0)
			return null;

		RemoteUID[] ret = new RemoteUID[currentWork.tvRemotes.size()];

		int i = 0;
		for (STVRemote stvr : currentWork.tvRemotes) {

			ret[i] = new RemoteUID(this.typeId, this.brandId, stvr.tvRemote.getModelId());
			++i;
		}

		return ret;
	}

	public int keyResult(boolean match) {

		// Also returned unchanged, with status untouched, when there is no current node.
		int ret = 2;
		if (currentWork != null) {
			if (match == true) {

				if (currentWork.right != null) {

					currentWork = currentWork.right;
					ret = 1;
					this.status = 1;

				} else {
					ret = 0;
					this.status = 0;
				}

			} else {

				if (currentWork.fail != null) {
					ret = 1;
					currentWork = currentWork.fail;
					this.status = 1;
				} else
					this.status = 2;

			}
		}

		return ret;
	}

	boolean setupMe(IRTVRemote[] hewTV) {

		return setupMe(hewTV, tvKeyList);
	}

	boolean setupMe(IRTVRemote[] hewTV, String[] testAry) {

		this.beTestKey = testAry;

		ArrayList<STVRemote> tmpList = new ArrayList<STVRemote>();
		for (IRTVRemote tmp : hewTV)
			tmpList.add(new STVRemote(tmp));

		keyMapRoot = buildSearchTree(tmpList, null, 0);
		currentWork = keyMapRoot;

		return this.keyMapRoot != null ? true : false;
	}

	public int transmitIR() {

		if (currentWork != null) {
			// All remotes in a node compare equal under TVKeyValue for its key, so the first one
			// sends for the whole group, through a temporary TVRemote with repeat count 1.
			STVRemote temp = currentWork.tvRemotes.get(0);
			TVRemote tvRemote = new TVRemote("TVPicker", "TVPicker", temp.tvRemote);
			return tvRemote.transmitIR(currentWork.keyId, null);

		}

		return 1;
	}

}
