/*
 * Timer action that sends a player command with three parameters to one server when executed. The
 * values are kept as strings so they can be written to a Parcel, stored in the alarm intent, and
 * rebuilt through CREATOR before TimerReceiverService calls execute.
 */
package com.jalrerix.foobar2000controller.common.timer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarRequest;
import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarStringCommand;
import com.jalrerix.foobar2000controller.common.control.FoobarBackground;
import com.jalrerix.foobar2000controller.common.control.IPlayControl;

public class MediaTimerAction extends BaseTimerAction {
	private String mCommand;
	private String mParam1; 
	private String mParam2;
	private String mParam3;
	private int mServerId;
	
	public MediaTimerAction(String cmd, Object par1, Object par2, Object par3, int serverId) {
		mCommand = cmd;
		// String.valueOf turns each argument into text: 5 becomes "5", and null becomes "null"
		// rather than staying null.
		mParam1 = String.valueOf(par1);
		mParam2 = String.valueOf(par2);
		mParam3 = String.valueOf(par3);
		mServerId = serverId;
	}
	
	@Override
	public void execute(Context context) {	
		// Each run builds its own FoobarBackground for the stored server id, with no connection
		// kept between runs.
		IPlayControl foobar = new FoobarBackground(context, mServerId);
		FoobarRequest req = new FoobarRequest();
		req.setCommand(new FoobarStringCommand(mCommand));
		req.setParameter("param1",  mParam1);
		req.setParameter("param2", mParam2);
		req.setParameter("param3",  mParam3);
		foobar.GenericRequest(req);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor, or the fields come
		// back shifted.
		dest.writeString(mCommand);
		dest.writeString(mParam1);
		dest.writeString(mParam2);
		dest.writeString(mParam3);
		dest.writeInt(mServerId);
		
	}
	
	public MediaTimerAction(Parcel in) {
        mCommand = in.readString();
        mParam1 = in.readString();
        mParam2 = in.readString();
        mParam3 = in.readString();
        mServerId = in.readInt();
    }
	
	public static final Parcelable.Creator<MediaTimerAction> CREATOR 
			= new Parcelable.Creator<MediaTimerAction>() {

    	@Override
        public MediaTimerAction createFromParcel(Parcel in) {
            return new MediaTimerAction(in);
        }

    	@Override
        public MediaTimerAction[] newArray(int size) {
            return new MediaTimerAction[size];
        }
    	
    };
}
