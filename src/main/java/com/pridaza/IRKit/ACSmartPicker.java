/*
 * Works through a list of candidate air-conditioner models to find one that works. For each model
 * it creates a remote, then tests up to three keys in a fixed order: power, mode, temperature. A
 * passed key moves on to the next key, and a failed key moves on to the next model. begin resets
 * to the first model, the createRemote callback fills remotedata, and transmitIR sends the current
 * key only once that remote is present. mResults names the model currently under test.
 */
package com.pridaza.IRKit;

import java.util.List;

public class ACSmartPicker implements BIRACPicker,ConstValue {


	private List<ModelItem> RemoteList = null;
	private ModelItem RemoteInfo;
	private ACSmartInfo ACSmartInfo;
	/**
	 * num indexes the current model in RemoteList, keynum is the 1-based position of the key under
	 * test, maxnum caps how many keys must pass, and status holds the last answer from keyResult.
	 */
	private int num = 0,keynum = 1,errornum,status,maxnum = 3;
	private String typeId,brandId,remoteId;
	private Boolean mCompleted = false,getNewdata;
	/**
	 * Keys are tried in this order, and getNextKey maps keynum 1 to 3 onto it.
	 */
	String [] keylist = {"IR_ACKEY_POWER","IR_ACKEY_MODE","IR_ACKEY_TEMP"};
	private String mCurrentKey = null;
	private BIRRemote remotedata;
	
	RemoteUID mResults = null;

	public ACSmartPicker(String type,String brand, Boolean getNew, List<ModelItem> modellist){
		RemoteList = modellist;
		typeId = type;
		brandId = brand;
		getNewdata = getNew;
		
	}
	
	@Override
	public ACSmartInfo begin() {
		// setBegin runs first because it loads model 0 and starts creating its remote.
		setBegin();	
		keynum = 1;
		getNextKey();
		ACSmartInfo = new ACSmartInfo(this.mCurrentKey, RemoteInfo);
		return ACSmartInfo;
	}

	@Override
	public String getNextKey() {
		// keynum 1, 2 or 3 selects keylist[keynum-1]; any other value leaves mCurrentKey as it
		// was.
		if(keynum == 1){
			mCurrentKey = keylist[keynum-1];
		}else if(keynum == 2){
			mCurrentKey = keylist[keynum-1];
		}else if(keynum == 3){
			mCurrentKey = keylist[keynum-1];
		}

		
		return mCurrentKey;
	}

	@Override
	public ModelItem getNextModel() {

		return RemoteInfo;
	}

	@Override
	public RemoteUID getPickerResult() {

		return mResults;
	}


	@Override
	public int keyResult(boolean b) {
		// A pass on the last key (keynum equal to maxnum) finishes with 0; otherwise the next key
		// is chosen and 1 is returned. Example with maxnum 2: a pass on power gives 1, then a pass
		// on mode gives 0.
		if(b){
			if(keynum == maxnum ){
				status = 0;		
				mCompleted = true;
			}else if(keynum != maxnum){
				keynum += 1;
				status = 1;
				getNextKey();		
			}
		}else{
            // A failure moves to the next model and restarts at the first key while a model
            // remains; at the last model it returns 2. With 3 models, failures at num 0 and 1
            // return 1, and a failure at num 2 returns 2.
            if(num < RemoteList.size()-1){
				status = 1;	
				keynum = 1;
				getNextKey();
				setNextModel();
			}else{
				// no models left to try
				return 2;
			}
			
		}
		return status;	
	}

	void setBegin(){
		
		
		num = 0;
		mCompleted = false;
		// Clearing remotedata first makes transmitIR send nothing until the new remote arrives.
		remotedata = null;
		// RemoteList must not be empty, because get(0) throws IndexOutOfBoundsException on an
		// empty list.
		RemoteInfo = RemoteList.get(0);
		this.remoteId = RemoteList.get(0).model;	
		// The callback stores its result in remotedata whenever it runs; the cast throws
		// ClassCastException if rs is not a BIRRemote.
		IRKit.createRemote(this.typeId, this.brandId, this.remoteId, this.getNewdata, new IRemoteCreateCallBack() {

			@Override
			public void onPreCreate() {
			}

			@Override
			public void onProgressUpdate(Integer... obj) {
			}

			@Override
			public void onCreateResult(Object rs, int resultcode) {
				remotedata = (BIRRemote)rs;	
			}
		});
  
		mResults = new RemoteUID(this.typeId, this.brandId, this.remoteId);
	
	}
	
	void setNextModel(){
		
		// num is advanced before the bounds check; past the end, only errornum is set to 14 and
		// the model stays the same.
		num+=1;
		if(num < RemoteList.size()){

				
			remotedata = null;
			RemoteInfo = RemoteList.get(num);
			this.remoteId = RemoteList.get(num).model;	
			IRKit.createRemote(this.typeId, this.brandId, this.remoteId, this.getNewdata, new IRemoteCreateCallBack() {

				@Override
				public void onPreCreate() {
				}

				@Override
				public void onProgressUpdate(Integer... obj) {
				}

				@Override
				public void onCreateResult(Object rs, int resultcode) {
					remotedata = (BIRRemote)rs;
				
				}
			});
			
			mResults = new RemoteUID(this.typeId, this.brandId, this.remoteId);
					
		}else{
			errornum = 14;
			mResults = new RemoteUID(this.typeId, this.brandId, this.remoteId);
		}
			
			
	}

	@Override
	public void setTryKeyNum(int num) {
		boolean temp;
		// temp is true only for 1, 2 or 3, so those values set maxnum directly and any other value
		// resets it to 3.
		temp =(num != 3)? false:true;
		temp |=(num == 2)? true:false;
		temp |=(num == 1)? true:false;
		if(temp){
			maxnum = num;
		}else{
			maxnum = 3;
		}
	}

	@Override
	public int transmitIR() {
		// Nothing is sent while the current model's remote is null, and 1 is returned either way.
		// The power key goes out with the IR_ACOPT_POWER_ON option and the others with no option.
		if( remotedata != null){
			if(mCurrentKey == "IR_ACKEY_POWER")
                this.remotedata.transmitIR(this.mCurrentKey, "IR_ACOPT_POWER_ON");
            else
                this.remotedata.transmitIR(this.mCurrentKey, null);
		}
		return 1;
	}
}
