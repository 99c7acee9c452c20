/*
 * Sends playback, volume and power commands to one foobar2000 server and reads back player state.
 * Each command method fills the shared mRequest with a FoobarCommand and a "param3" value, sends
 * it through FoobarServer.Request, then replaces mRequest with a new FoobarRequest so no parameter
 * carries into the next call. Calls that need state set "param3" to "info.json" and pass the text
 * reply to Fb2kAPI for parsing, while commands whose reply is ignored send "NoResponse".
 * ServerNotConnectedException is caught inside each method, so callers get null, 0, a status
 * constant or nothing instead of an exception. Because every method reuses mRequest, one call's
 * setup and send must finish before another starts.
 */
package com.jalrerix.foobar2000controller.common.control;

import android.content.Context;

import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.comms.BaseResponse;
import com.jalrerix.foobar2000controller.common.comms.IBaseRequest;
import com.jalrerix.foobar2000controller.common.comms.exceptions.ServerNotConnectedException;
import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarCommand;
import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarRequest;
import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarResponse;
import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarServer;
import com.jalrerix.foobar2000controller.common.holder.Song;

public class FoobarBackground implements IPlayControl {

    /**
     * Connection to the single server chosen at construction; every request in this class goes
     * through it.
     */
    private FoobarServer mFoobarServer;
    /**
     * Reusable request that each method fills, sends and then replaces with a new instance.
     */
    FoobarRequest mRequest;

    public FoobarBackground(Context ctx, int serverID) {
        mFoobarServer=new FoobarServer(serverID, ctx);
        mRequest=new FoobarRequest();
    }

    public FoobarBackground(Context ctx) {
        // Uses the server ID saved under the "selectedServerId" preference, read as a long and
        // narrowed to int for the main constructor.
        this(ctx, (int)Preferences.getLongPreference("selectedServerId", ctx));
    }

    @Override
    public Song PlayPause() {
        Song song = null;
        BaseResponse response;
        mRequest.setCommand(new FoobarCommand(FoobarCommand.Foobar2000Commands.PLAY_PAUSE));
        // "info.json" asks the server for a state reply, so the song after the toggle can be
        // parsed from the same round trip.
        mRequest.setParameter("param3", "info.json");
        String response_string;
        try {
            response = mFoobarServer.Request(mRequest);
            // With no response or no text, song stays null and null is returned.
            if(response != null && response.getTextResponse() != null) {
                response_string = response.getTextResponse();
                song = Fb2kAPI.getSongInfo(response_string, mFoobarServer);
            }
        } catch (ServerNotConnectedException e) {
        }
        // Reset runs after both success and a swallowed disconnect, so the next call always starts
        // from an empty request.
        mRequest=new FoobarRequest();
        return song;
    }

    @Override
    public void Stop() {
        mRequest.setCommand(new FoobarCommand(FoobarCommand.Foobar2000Commands.STOP));
        // The reply is not needed, so "NoResponse" is sent and the result of Request is discarded.
        mRequest.setParameter("param3", "NoResponse");
        try {
            mFoobarServer.Request(mRequest);
        } catch (ServerNotConnectedException e1) {
        }
        mRequest=new FoobarRequest();
    }

    @Override
    public void Next() {
        mRequest.setCommand(new FoobarCommand(FoobarCommand.Foobar2000Commands.NEXT_SONG));
        mRequest.setParameter("param3", "NoResponse");
        try {
            mFoobarServer.Request(mRequest);
        } catch (ServerNotConnectedException e1) {
        }
        mRequest=new FoobarRequest();
    }

    @Override
    public void NextRandom() {
        mRequest.setCommand(new FoobarCommand(FoobarCommand.Foobar2000Commands.NEXT_RANDOM_SONG));
        mRequest.setParameter("param3", "NoResponse");
        try {
            mFoobarServer.Request(mRequest);
        } catch (ServerNotConnectedException e1) {
        }
        mRequest=new FoobarRequest();
    }

    @Override
    public void Previous() {
        mRequest.setCommand(new FoobarCommand(FoobarCommand.Foobar2000Commands.PREVIOUS_SONG));
        mRequest.setParameter("param3", "NoResponse");
        try {
            mFoobarServer.Request(mRequest);
        } catch (ServerNotConnectedException e1) {
        }
        mRequest=new FoobarRequest();
    }

    @Override
    public void StartSong(int position, int playlistID) {
    }

    @Override
    public void ChangePlaybackOrder(int order) {
    }

    @Override
    public void SAC(boolean on) {
    }

    @Override
    public void JumpTo(int position_percent) {
    }

    @Override
    public void FastForward(int amount) {
    }

    @Override
    public void Rewind(int amount) {
    }

    @Override
    public void RateSong(int rate, int position) {
    }

    @Override
    public void ChangePlaylist(int position) {
    }

    @Override
    public void ChangePage(int pageNumber) {
    }

    @Override
    public void RemoveSongFromPlaylist(int position) {
    }

    @Override
    public void ChangePlaylistItemsPerPage(int count) {
    }

    @Override
    public void EnqueueSong(int position) {
    }

    @Override
    public void DequeueSong(int position) {
    }

    @Override
    public void EnqueueAlbum() {
    }

    @Override
    public void FlushQueue() {
    }

    @Override
    public void QueryMediaLibrary(String text) {
    }

    @Override
    public void Search(String search) {
    }

    @Override
    public void MediaLibraryStep(String node) {
    }

    @Override
    public void MediaLibraryStepAndQueue(String node) {
    }

    @Override
    public void MediaLibraryBack() {
    }

    @Override
    public void MediaLibraryBack(int position) {
    }

    @Override
    public Song ToggleMute() {
        Song song = null;
        BaseResponse response;
        // Same round trip as PlayPause: the mute toggle and the state read share one request.
        mRequest.setCommand(new FoobarCommand(FoobarCommand.Foobar2000Commands.MUTE));
        mRequest.setParameter("param3", "info.json");
        String response_string;
        try {
            response = mFoobarServer.Request(mRequest);
            if(response != null && response.getTextResponse() != null) {
                response_string = response.getTextResponse();
                song = Fb2kAPI.getSongInfo(response_string, mFoobarServer);
            }
        } catch (ServerNotConnectedException e) {
        }
        mRequest=new FoobarRequest();
        return song;
    }

    @Override
    public void VolumeUp(int amount) {
        // The sign passed by the caller is dropped, so only the method chosen sets the direction:
        // VolumeUp(-5) and VolumeUp(5) both send +5.
        amount = Math.abs(amount);
        SetVolumeDelta(amount);
    }

    @Override
    public void VolumeDown(int amount) {
        amount = Math.abs(amount);
        // Negates the magnitude, so VolumeDown(5) and VolumeDown(-5) both send a delta of -5.
        SetVolumeDelta(amount*-1);
    }

    private void SetVolumeDelta(int delta) {
        mRequest.setCommand(new FoobarCommand(FoobarCommand.Foobar2000Commands.VOLUME_DELTA));
        // The signed delta goes in "param1", alongside the usual "param3".
        mRequest.setParameter("param1", delta);
        mRequest.setParameter("param3", "NoResponse");
        try {
            mFoobarServer.Request(mRequest);
        } catch (ServerNotConnectedException e1) {
        }
        mRequest=new FoobarRequest();
    }

    @Override
    public void SetVolume(int value) {
    }

    @Override
    public void onIncomingCall() {
    }

    @Override
    public void onOutgoingCall() {
        // Outgoing calls take the same path as an answered call, so handling put in onCallAnswered
        // covers both.
        onCallAnswered();
    }

    @Override
    public void onCallAnswered() {
    }

    @Override
    public void onCallEnded() {
    }

    @Override
    public Song getPlayingSong() {
        BaseResponse response;
        String response_string;
        Song song = null;
        // No command is set, so this request only fetches the current state.
        mRequest.setParameter("param3", "info.json");
        try {
            response=mFoobarServer.Request(mRequest);
            // A null response leaves song null without reaching the catch block.
            if(response != null) {
                response_string = response.getTextResponse();
                // A response without text is handled as a lost connection, so it is logged by the
                // same catch block.
                if(response_string==null)  throw new ServerNotConnectedException();
                song = Fb2kAPI.getSongInfo(response_string, mFoobarServer);
            }
        } catch (ServerNotConnectedException e) {
            e.printStackTrace();
        }
        mRequest=new FoobarRequest();
        return song;
    }

    @Override
    public int getVolume() {
        BaseResponse response;
        mRequest.setParameter("param3", "info.json");
        try {
            response = mFoobarServer.Request(mRequest);
            // A null or empty reply text falls through to the default return value of 0.
            if(response.getTextResponse()!=null && !"".equals(response.getTextResponse())) {
                // Reset here because this return skips the reset further down.
                mRequest=new FoobarRequest();
                return Fb2kAPI.getVolume(response.getTextResponse());
            }
        } catch (ServerNotConnectedException e1) {
        }

        mRequest=new FoobarRequest();
        return 0;
    }

    @Override
    public int getPlayingStatus() {
        return getPlayingStatus(null);
    }

    /**
     * Takes a reply that was already fetched so it can be parsed without a second request; null
     * means the state is fetched here first.
     */
    private int getPlayingStatus(FoobarResponse response) {
        if(response==null) {
            mRequest.setParameter("param3", "info.json");
            try {
                response = mFoobarServer.Request(mRequest);
            } catch (ServerNotConnectedException e) {
                mRequest=new FoobarRequest();
                // A failed send gives DISCONNECTED, unlike an empty reply, which gives STOPED
                // below.
                return PlayControl.DISCONNECTED;
            }
        }
        // Text that is null or empty is reported as STOPED; any other text is parsed by Fb2kAPI.
        if(response !=null && response.getTextResponse()!=null && !"".equals(response.getTextResponse())) {
            mRequest=new FoobarRequest();
            return Fb2kAPI.getPlayingStatus(response.getTextResponse());
        } else {
            mRequest=new FoobarRequest();
            return PlayControl.STOPED;
        }
    }

    @Override
    public BaseResponse GenericRequest(IBaseRequest request) {
        BaseResponse response=null;
        try {
            response = mFoobarServer.Request(request);
        } catch (ServerNotConnectedException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Power command, not part of IPlayControl, so callers need a FoobarBackground reference; it
     * follows the same send-and-reset pattern as Stop.
     */
    public void Shutdown() {
        mRequest.setCommand(new FoobarCommand(FoobarCommand.Foobar2000Commands.POWER_SHUTDOWN));
        mRequest.setParameter("param3", "NoResponse");
        try {
            mFoobarServer.Request(mRequest);
        } catch (ServerNotConnectedException e) {
        }
        mRequest=new FoobarRequest();
    }

    /**
     * Sends the reboot power command with "NoResponse" and resets mRequest after.
     */
    public void Reboot() {
        mRequest.setCommand(new FoobarCommand(FoobarCommand.Foobar2000Commands.POWER_REBOOT));
        mRequest.setParameter("param3", "NoResponse");
        try {
            mFoobarServer.Request(mRequest);
        } catch (ServerNotConnectedException e) {
        }
        mRequest=new FoobarRequest();
    }

    /**
     * Sends the suspend power command with "NoResponse" and resets mRequest after.
     */
    public void Sleep() {
        mRequest.setCommand(new FoobarCommand(FoobarCommand.Foobar2000Commands.POWER_SUSPEND));
        mRequest.setParameter("param3", "NoResponse");
        try {
            mFoobarServer.Request(mRequest);
        } catch (ServerNotConnectedException e) {
        }
        mRequest=new FoobarRequest();
    }
}
