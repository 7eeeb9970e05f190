/*
 * Background task that ignores its parameters and always succeeds with a new TestRemote.
 */
package com.pridaza.IRKit;

class TestRemoteCreater extends FileDownLoadTask implements ConstValue, ConstValueInt {

	public TestRemoteCreater(IRemoteCreateCallBack callback) {
		super(callback);
	}

	@Override
	protected CreateResult doInBackground(String... params) {
		return new CreateResult(new TestRemote());
	}

}
