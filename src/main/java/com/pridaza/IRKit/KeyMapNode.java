/*
 * Linked node for one key id, with a next node, a fallback node on failure and the TV remotes that
 * match.
 */
package com.pridaza.IRKit;

import java.util.ArrayList;

 class KeyMapNode {
	 String keyId;
	 KeyMapNode right;
	 KeyMapNode fail;
	 ArrayList<STVRemote> tvRemotes;
	
	 KeyMapNode(String keyId) {

		// 此節點代表的按鍵
		this.keyId = keyId;
		// 下一個按鍵節點
		this.right = null;
		// 失敗時的按鍵節點
		 this.fail = null;
		// 這坨按鍵所有的電視
		 tvRemotes = new ArrayList<STVRemote>();

	}
}
