/*
 * Timer action that sends a bare command, with no parameters, to one server. The command and
 * server id are parcelled so the action survives the trip through the alarm intent to
 * TimerReceiverService.
 */
package com.jalrerix.foobar2000controller.common.timer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarRequest;
import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarStringCommand;
import com.jalrerix.foobar2000controller.common.control.FoobarBackground;
import com.jalrerix.foobar2000controller.common.control.IPlayControl;

public class ServerTimerAction extends BaseTimerAction {

	private String mCommand;
	private int mServerId;
	
	public ServerTimerAction(String cmd, int serverId) {
		mCommand = cmd;
		mServerId = serverId;
	}
	
	@Override
	public void execute(Context context) {
		
		IPlayControl foobar = new FoobarBackground(context, mServerId);
		FoobarRequest req = new FoobarRequest();
		// Only the command is set, unlike MediaTimerAction, which also adds param1 to param3.
		req.setCommand(new FoobarStringCommand(mCommand));
		foobar.GenericRequest(req);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in the same order as the reads in ServerTimerAction(Parcel).
		dest.writeString(mCommand);
		dest.writeInt(mServerId);
	}
	
	public ServerTimerAction (Parcel in) {
		mCommand = in.readString();
		mServerId = in.readInt();
	}
	
	public static final Parcelable.Creator<ServerTimerAction> CREATOR
		= new Parcelable.Creator<ServerTimerAction>() {
		
    	@Override
        public ServerTimerAction createFromParcel(Parcel in) {
            return new ServerTimerAction(in);
        }

    	@Override
        public ServerTimerAction[] newArray(int size) {
            return new ServerTimerAction[size];
        }
    	
    };

}
